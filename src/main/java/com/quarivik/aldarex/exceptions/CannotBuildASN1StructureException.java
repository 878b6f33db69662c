/*
 * Checked exception with code 2082. Each of its four constructors assigns the code after calling
 * the parent, so the inherited getExceptionCode returns 2082 whichever constructor was used.
 */
package com.quarivik.aldarex.exceptions;

import java.io.Serializable;

public class CannotBuildASN1StructureException
        extends AldaRexException
        implements Serializable {

    public CannotBuildASN1StructureException() {
        super();
        // The code is assigned after super() because the matching parent constructor leaves it at
        // 0.
        exceptionCode = 2082;
    }

    public CannotBuildASN1StructureException(String exceptionMessage) {
        super(exceptionMessage);
        exceptionCode = 2082;
    }

    public CannotBuildASN1StructureException(String exceptionMessage,
                                             Throwable rootThrowable) {
        super(exceptionMessage, rootThrowable);
        exceptionCode = 2082;
    }

    public CannotBuildASN1StructureException(Throwable rootThrowable) {
        super(rootThrowable);
        exceptionCode = 2082;
    }
}
