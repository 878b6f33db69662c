package com.alverio.t1;

/** The block exchange with the card could not recover from an error in time. */
public class WaitTimeoutException extends ProtocolException {
}
