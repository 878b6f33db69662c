package com.quarivik.aldarex.exceptions;

/**
 * Exception thrown when an attempt to sign on the MSSP was not successful.
 */
public class CannotSignOnMSSPException
        extends AldaRexException {

    /**
     * Every constructor sets code 2125. Causes are typed Exception, so an Error cannot be passed
     * as the cause.
     */
    public CannotSignOnMSSPException() {
        super();
        exceptionCode = 2125;
    }

    public CannotSignOnMSSPException(Exception excp) {
        super(excp);
        exceptionCode = 2125;
    }

    public CannotSignOnMSSPException(String message) {
        super(message);
        exceptionCode = 2125;
    }

    public CannotSignOnMSSPException(String message, Exception excp) {
        super(message, excp);
        exceptionCode = 2125;
    }
}
