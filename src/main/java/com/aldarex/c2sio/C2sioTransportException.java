/*
 * Unchecked exception carrying only a message; the cause is never set here.
 */
package com.aldarex.c2sio;

public class C2sioTransportException extends RuntimeException {

    public C2sioTransportException(String message) {
        super(message);
    }

}
