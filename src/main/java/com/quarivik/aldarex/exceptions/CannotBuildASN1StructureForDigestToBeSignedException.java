/*
 * Thrown by ArkSigningDevice.buildASN1ForDataToBeSigned when DER encoding fails. Only the message
 * constructors store 2080 in the field.
 */
package com.quarivik.aldarex.exceptions;

import java.io.Serializable;

public class CannotBuildASN1StructureForDigestToBeSignedException
        extends AldaRexException
        implements Serializable {

    public CannotBuildASN1StructureForDigestToBeSignedException() {
        super();
    }

    public CannotBuildASN1StructureForDigestToBeSignedException(
            String exceptionMessage) {
        super(exceptionMessage);
        exceptionCode = 2080;
    }

    public CannotBuildASN1StructureForDigestToBeSignedException(
            String exceptionMessage,
            Throwable rootThrowable) {
        super(exceptionMessage, rootThrowable);
        exceptionCode = 2080;
    }

    public CannotBuildASN1StructureForDigestToBeSignedException(
            Throwable rootThrowable) {
        super(rootThrowable);
    }

    /**
     * The no-argument and Throwable constructors leave the field at 0, so code that reads
     * exceptionCode directly sees 0 for them, while this method always returns 2080.
     */
    public int getExceptionCode() {
        return 2080;
    }
}
