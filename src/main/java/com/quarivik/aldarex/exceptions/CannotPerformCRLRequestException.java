/*
 * Checked exception whose getExceptionCode override always returns 2032. Three of its constructors
 * also store 2032 in the field.
 */
package com.quarivik.aldarex.exceptions;

import java.io.Serializable;

public class CannotPerformCRLRequestException
        extends AldaRexException
        implements Serializable {

    public CannotPerformCRLRequestException() {
        // The field stays at 0 here, so code that reads exceptionCode directly gets 0, while
        // getExceptionCode still returns 2032.
        super();
    }

    public CannotPerformCRLRequestException(String exceptionMessage) {
        super(exceptionMessage);
        exceptionCode = 2032;
    }

    public CannotPerformCRLRequestException(String exceptionMessage,
                                          Throwable rootThrowable) {
        super(exceptionMessage, rootThrowable);
        exceptionCode = 2032;
    }

    public CannotPerformCRLRequestException(Throwable rootThrowable) {
        super(rootThrowable);
        exceptionCode = 2032;
    }

    public int getExceptionCode() {
        return 2032;
    }
}
