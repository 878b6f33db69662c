/*
 * Unchecked exception with only a message; no cause is passed on.
 */
package com.aldarex.c2sio;

public class C2sioProtocolException extends RuntimeException {

    public C2sioProtocolException(String message) {
        super(message);
    }

}
