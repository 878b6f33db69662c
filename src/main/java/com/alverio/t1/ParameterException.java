package com.alverio.t1;

/** The card answered in a way the protocol does not allow. */
public class ParameterException extends ProtocolException {
}
