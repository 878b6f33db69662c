/*
 * Checked exception with code 2133. Its constructors take an Exception rather than a Throwable as
 * the cause, and each assigns the code after the parent call, which leaves it at 0.
 */
package com.quarivik.aldarex.exceptions;

/**
 * Exception thrown when we cannot perform the sign method on the AldaRex
 * Mobile Gateway.
 */
public class CannotSignViaAldaRexMobileGatewayException
        extends AldaRexException {

    public CannotSignViaAldaRexMobileGatewayException() {
        super();
        exceptionCode = 2133;
    }

    public CannotSignViaAldaRexMobileGatewayException(Exception exception) {
        super(exception);
        exceptionCode = 2133;
    }

    public CannotSignViaAldaRexMobileGatewayException(String message) {
        super(message);
        exceptionCode = 2133;
    }

    public CannotSignViaAldaRexMobileGatewayException(String message,
                                                        Exception exception) {
        super(message, exception);
        exceptionCode = 2133;
    }
}
