/*
 * Unchecked exception built from a message alone, with no cause attached.
 */
package com.aldarex.c2sio;

public class C2sioDeviceException extends RuntimeException {

    public C2sioDeviceException(String message) {
        super(message);
    }

}
