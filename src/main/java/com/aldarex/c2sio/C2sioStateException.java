/*
 * Unchecked exception holding a message only; nothing forces callers to catch it.
 */
package com.aldarex.c2sio;

public class C2sioStateException extends RuntimeException {

    public C2sioStateException(String message) {
        super(message);
    }

}
