package com.alverio.t1;

/** The response does not fit the buffer given for it. */
public class BufferTooSmallException extends ProtocolException {
}
