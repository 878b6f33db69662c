/*
 * Checked exception with code 2025. Each constructor calls the parent first, which leaves the code
 * at 0 for these argument lists, then assigns 2025, so the inherited getExceptionCode returns 2025
 * in every case.
 */
package com.quarivik.aldarex.exceptions;

import java.io.Serializable;

public class CannotInitializeCAdESSignatureGenerationException
        extends AldaRexException
        implements Serializable {

    public CannotInitializeCAdESSignatureGenerationException() {
        super();
        exceptionCode = 2025;
    }

    public CannotInitializeCAdESSignatureGenerationException(
            String exceptionMessage) {
        super(exceptionMessage);
        exceptionCode = 2025;
    }

    public CannotInitializeCAdESSignatureGenerationException(
            String exceptionMessage,
            Throwable rootThrowable) {
        super(exceptionMessage, rootThrowable);
        exceptionCode = 2025;
    }

    public CannotInitializeCAdESSignatureGenerationException(
            Throwable rootThrowable) {
        super(rootThrowable);
        exceptionCode = 2025;
    }
}
