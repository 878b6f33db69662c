package com.alverio.t1;

/** The block exchange reached a state it does not know. */
public class SequenceException extends ProtocolException {
}
