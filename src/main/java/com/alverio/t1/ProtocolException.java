package com.alverio.t1;

/** A failure of the reader or of the protocol exchange with the card. */
public class ProtocolException extends Exception {

    public ProtocolException() {
        super();
    }

    public ProtocolException(String message) {
        super(message);
    }
}
