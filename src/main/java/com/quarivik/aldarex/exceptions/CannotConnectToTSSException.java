/*
 * Checked exception with code 2081. Each constructor calls the parent first, which leaves the code
 * at 0 for these argument lists, then assigns 2081, so the inherited getExceptionCode returns it
 * in every case.
 */
package com.quarivik.aldarex.exceptions;

import java.io.Serializable;

public class CannotConnectToTSSException
        extends AldaRexException
        implements Serializable {

    public CannotConnectToTSSException() {
        super();
        exceptionCode = 2081;
    }

    public CannotConnectToTSSException(String exceptionMessage) {
        super(exceptionMessage);
        exceptionCode = 2081;
    }

    public CannotConnectToTSSException(String exceptionMessage,
                                             Throwable rootThrowable) {
        super(exceptionMessage, rootThrowable);
        exceptionCode = 2081;
    }

    public CannotConnectToTSSException(Throwable rootThrowable) {
        super(rootThrowable);
        exceptionCode = 2081;
    }
}
