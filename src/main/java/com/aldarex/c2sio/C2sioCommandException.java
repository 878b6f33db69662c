/*
 * Unchecked exception holding just a message; callers need not declare it.
 */
package com.aldarex.c2sio;

public class C2sioCommandException extends RuntimeException {

    public C2sioCommandException(String message) {
        super(message);
    }

}
