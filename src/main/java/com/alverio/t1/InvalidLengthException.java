package com.alverio.t1;

/** The data does not fit the block buffer. */
public class InvalidLengthException extends ProtocolException {
}
