/*
 * Checked exception with code 2126. Causes are typed as Exception, and each constructor sets the
 * code after the parent call leaves it at 0.
 */
package com.quarivik.aldarex.exceptions;

/**
 * Exception thrown when an invalid cell phone number is specified.
 */
public class InvalidCellPhoneNumberException extends AldaRexException {

    public InvalidCellPhoneNumberException() {
        super();
        exceptionCode = 2126;
    }

    public InvalidCellPhoneNumberException(Exception exception) {
        super(exception);
        exceptionCode = 2126;
    }

    public InvalidCellPhoneNumberException(String message) {
        super(message);
        exceptionCode = 2126;
    }

    public InvalidCellPhoneNumberException(String message, Exception excp) {
        super(message, excp);
        exceptionCode = 2126;
    }
}
