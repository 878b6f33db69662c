/*
 * Checked exception with code 2122. All four constructors assign the code after the parent call,
 * because the parent constructors they use leave it at 0. The inherited getExceptionCode then
 * reads 2122.
 */
package com.quarivik.aldarex.exceptions;

import java.io.Serializable;

public class CannotFinalizePAdESGenerationException
        extends AldaRexException
        implements Serializable {

    public CannotFinalizePAdESGenerationException() {
        super();
        exceptionCode = 2122;
    }

    public CannotFinalizePAdESGenerationException(String exceptionMessage) {
        super(exceptionMessage);
        exceptionCode = 2122;
    }

    public CannotFinalizePAdESGenerationException(String exceptionMessage,
                                                  Throwable rootThrowable) {
        super(exceptionMessage, rootThrowable);
        exceptionCode = 2122;
    }

    public CannotFinalizePAdESGenerationException(Throwable rootThrowable) {
        super(rootThrowable);
        exceptionCode = 2122;
    }
}
