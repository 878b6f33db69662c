/*
 * Checked exception with code 2026. Each constructor calls the parent first, which leaves the code
 * at 0, then assigns 2026, so the inherited getExceptionCode returns 2026 whichever constructor
 * built the exception.
 */
package com.quarivik.aldarex.exceptions;

import java.io.Serializable;

public class CannotFinalizeCAdESSignatureGenerationException
        extends AldaRexException
        implements Serializable {

    public CannotFinalizeCAdESSignatureGenerationException() {
        super();
        exceptionCode = 2026;
    }

    public CannotFinalizeCAdESSignatureGenerationException(
            String exceptionMessage) {
        super(exceptionMessage);
        exceptionCode = 2026;
    }

    public CannotFinalizeCAdESSignatureGenerationException(
            String exceptionMessage,
            Throwable rootThrowable) {
        super(exceptionMessage, rootThrowable);
        exceptionCode = 2026;
    }

    public CannotFinalizeCAdESSignatureGenerationException(
            Throwable rootThrowable) {
        super(rootThrowable);
        exceptionCode = 2026;
    }
}
