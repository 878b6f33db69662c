/*
 * Checked exception whose getExceptionCode override always returns 2057. There is no cause-only
 * constructor.
 */
package com.quarivik.aldarex.exceptions;

import java.io.Serializable;

public class UndefinedDigestAlgorithmException
        extends AldaRexException implements Serializable {

    public UndefinedDigestAlgorithmException() {
        // Leaves the field at 0, so only the override reports 2057.
        super();
    }

    public UndefinedDigestAlgorithmException(String exceptionMessage) {
        super(exceptionMessage);
        exceptionCode = 2057;
    }

    public UndefinedDigestAlgorithmException(String exceptionMessage,
                                             Throwable rootThrowable) {
        super(exceptionMessage, rootThrowable);
        exceptionCode = 2057;
    }

    public int getExceptionCode() {
        return 2057;
    }
}
