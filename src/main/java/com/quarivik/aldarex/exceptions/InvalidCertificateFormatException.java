/*
 * Checked exception whose getExceptionCode override always returns 2077. The message and Throwable
 * constructors also store 2077 in the field.
 */
package com.quarivik.aldarex.exceptions;

public class InvalidCertificateFormatException
        extends AldaRexException {

    public InvalidCertificateFormatException() {
        // The field stays at 0 for this constructor. Only the override reports 2077.
        super();
    }

    public InvalidCertificateFormatException(String exceptionMessage) {
        super(exceptionMessage);
        exceptionCode = 2077;
    }

    public InvalidCertificateFormatException(String exceptionMessage,
                                             Throwable rootThrowable) {
        super(exceptionMessage, rootThrowable);
        exceptionCode = 2077;
    }

    public InvalidCertificateFormatException(Throwable rootThrowable) {
        super(rootThrowable);
        exceptionCode = 2077;
    }

    public int getExceptionCode() {
        return 2077;
    }
}
