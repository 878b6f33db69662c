package com.alverio.t1;

/** The card sent a block type that is not supported. */
public class UnsupportedBlockException extends ProtocolException {
}
