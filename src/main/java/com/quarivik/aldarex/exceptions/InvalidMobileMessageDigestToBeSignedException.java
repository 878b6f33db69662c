/*
 * Checked exception with code 2130. Causes are typed as Exception, and each of the four
 * constructors assigns the code after the parent call, which leaves it at 0.
 */
package com.quarivik.aldarex.exceptions;

public class InvalidMobileMessageDigestToBeSignedException extends AldaRexException {

    public InvalidMobileMessageDigestToBeSignedException() {
        super();
        exceptionCode = 2130;
    }

    public InvalidMobileMessageDigestToBeSignedException(Exception exception) {
        super(exception);
        exceptionCode = 2130;
    }

    public InvalidMobileMessageDigestToBeSignedException(String message) {
        super(message);
        exceptionCode = 2130;
    }

    public InvalidMobileMessageDigestToBeSignedException(String message,
                                                         Exception excp) {
        super(message, excp);
        exceptionCode = 2130;
    }
}
