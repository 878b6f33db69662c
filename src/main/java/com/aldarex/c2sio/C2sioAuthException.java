/*
 * Unchecked exception that carries only a message string, with no cause.
 */
package com.aldarex.c2sio;

public class C2sioAuthException extends RuntimeException {

    public C2sioAuthException(String message) {
        super(message);
    }

}
