/*
 * Checked exception with code 2014. Each constructor assigns the code after calling the parent,
 * which leaves it at 0 for these argument lists, so the inherited getExceptionCode returns 2014.
 */
package com.quarivik.aldarex.exceptions;

import java.io.Serializable;

public class CannotSignCAdESException
        extends AldaRexException
        implements Serializable {

    public CannotSignCAdESException() {
        super();
        exceptionCode = 2014;
    }

    public CannotSignCAdESException(String exceptionMessage) {
        super(exceptionMessage);
        exceptionCode = 2014;
    }

    public CannotSignCAdESException(String exceptionMessage,
                                    Throwable rootThrowable) {
        super(exceptionMessage, rootThrowable);
        exceptionCode = 2014;
    }

    public CannotSignCAdESException(Throwable rootThrowable) {
        super(rootThrowable);
        exceptionCode = 2014;
    }
}
