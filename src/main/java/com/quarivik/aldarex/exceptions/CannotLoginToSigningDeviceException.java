/*
 * Checked exception with code 2008. All four constructors set the code after delegating to the
 * parent, whose matching constructors leave it at 0, so the inherited getExceptionCode returns
 * 2008.
 */
package com.quarivik.aldarex.exceptions;

import java.io.Serializable;

public class CannotLoginToSigningDeviceException
        extends AldaRexException
        implements Serializable {

    public CannotLoginToSigningDeviceException() {
        super();
        exceptionCode = 2008;
    }

    public CannotLoginToSigningDeviceException(String exceptionMessage) {
        super(exceptionMessage);
        exceptionCode = 2008;
    }

    public CannotLoginToSigningDeviceException(String exceptionMessage,
                                               Throwable rootThrowable) {
        super(exceptionMessage, rootThrowable);
        exceptionCode = 2008;
    }

    public CannotLoginToSigningDeviceException(Throwable rootThrowable) {
        super(rootThrowable);
        exceptionCode = 2008;
    }
}
