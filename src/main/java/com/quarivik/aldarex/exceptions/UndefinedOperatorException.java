/*
 * Checked exception with code 2127. Causes are typed as Exception, and each constructor assigns
 * the code after delegating to the parent.
 */
package com.quarivik.aldarex.exceptions;

/**
 * Exception thrown when the mobile user's operator is undefined.
 */
public class UndefinedOperatorException extends AldaRexException {

    public UndefinedOperatorException() {
        super();
        exceptionCode = 2127;
    }

    public UndefinedOperatorException(Exception excp) {
        super(excp);
        exceptionCode = 2127;
    }

    public UndefinedOperatorException(String message) {
        super(message);
        exceptionCode = 2127;
    }

    public UndefinedOperatorException(String message, Exception excp) {
        super(message, excp);
        exceptionCode = 2127;
    }
}
