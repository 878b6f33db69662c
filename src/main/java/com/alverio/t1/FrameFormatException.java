package com.alverio.t1;

/** An ATR or a block is malformed. */
public class FrameFormatException extends ProtocolException {
}
