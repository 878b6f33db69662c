/*
 * Holds one block's prologue, header and length values plus a 255-byte payload.
 */
package com.alverio.t1;

final class Frame {

    public int prologue;

    public int header;

    public int dataLength;

    public byte[] payload;

    public Frame() {
        payload = new byte[255];
    }
}
