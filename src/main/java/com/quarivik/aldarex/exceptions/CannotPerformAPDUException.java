/*
 * Checked exception whose getExceptionCode override always returns 2028. The message and Throwable
 * constructors also store 2028 in the field.
 */
package com.quarivik.aldarex.exceptions;

import java.io.Serializable;

public class CannotPerformAPDUException
        extends AldaRexException
        implements Serializable {

    public CannotPerformAPDUException() {
        // Leaves the field at 0, so only the override yields 2028 for an instance built here.
        super();
    }

    public CannotPerformAPDUException(String exceptionMessage) {
        super(exceptionMessage);
        exceptionCode = 2028;
    }

    public CannotPerformAPDUException(String exceptionMessage,
                                      Throwable rootThrowable) {
        super(exceptionMessage, rootThrowable);
        exceptionCode = 2028;
    }

    public CannotPerformAPDUException(Throwable rootThrowable) {
        super(rootThrowable);
        exceptionCode = 2028;
    }

    public int getExceptionCode() {
        return 2028;
    }
}
