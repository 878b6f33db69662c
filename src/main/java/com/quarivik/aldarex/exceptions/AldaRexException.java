/*
 * Root checked exception of the library, carrying an integer code alongside the message and cause.
 * Only the three-argument constructor sets the code. The others leave it at 0, and subclasses
 * assign their own value in their constructors.
 */
package com.quarivik.aldarex.exceptions;

public class AldaRexException extends Exception {

    protected int exceptionCode;

    public AldaRexException() {
        super();
    }

    public AldaRexException(int exceptionCode,
                              String exceptionMessage,
                              Throwable rootThrowable) {
        super(exceptionMessage, rootThrowable);
        this.exceptionCode = exceptionCode;
    }

    public AldaRexException(String exceptionMessage) {
        super(exceptionMessage);
    }

    public AldaRexException(String exceptionMessage,
                              Throwable rootThrowable) {
        super(exceptionMessage, rootThrowable);
    }

    public AldaRexException(Throwable rootThrowable) {
        super(rootThrowable);
    }

    public int getExceptionCode() {
        return exceptionCode;
    }
}
