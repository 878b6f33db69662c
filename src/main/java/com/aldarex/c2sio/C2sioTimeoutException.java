/*
 * Unchecked exception built from one message string, with no cause.
 */
package com.aldarex.c2sio;

public class C2sioTimeoutException extends RuntimeException {

    public C2sioTimeoutException(String message) {
        super(message);
    }

}
