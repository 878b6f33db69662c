/*
 * Checked exception with code 2132. All four constructors set the code after delegating to the
 * parent, whose matching constructors leave it at 0, so the inherited getExceptionCode returns
 * 2132 for every instance.
 */
package com.quarivik.aldarex.exceptions;

import java.io.Serializable;

/**
 * Exception thrown when a response could not be retrieved from the AldaRex
 * Mobile Gateway.
 */
public class CannotRetrieveResponseFromAldaRexMobileGatewayException
        extends AldaRexException implements Serializable {

    public CannotRetrieveResponseFromAldaRexMobileGatewayException() {
        super();
        exceptionCode = 2132;
    }

    public CannotRetrieveResponseFromAldaRexMobileGatewayException(
            String message) {
        super(message);
        exceptionCode = 2132;
    }

    public CannotRetrieveResponseFromAldaRexMobileGatewayException(
            String message, Throwable cause) {
        super(message, cause);
        exceptionCode = 2132;
    }

    public CannotRetrieveResponseFromAldaRexMobileGatewayException(
            Throwable cause) {
        super(cause);
        exceptionCode = 2132;
    }
}
