/*
 * Unchecked exception carrying a message string only, without a wrapped cause.
 */
package com.aldarex.c2sio;

public class C2sioResponseException extends RuntimeException {

    public C2sioResponseException(String message) {
        super(message);
    }

}
