package com.alverio.t1;

/**
 * The exchange at APDU level: the command to send (rxBuffer, rxLength) and the response received
 * (payload, payloadLength), which may take at most capacity bytes.
 */
final class FrameBuffer {

    public byte[] rxBuffer;
    public int rxLength;
    public int capacity;
    public byte[] payload;
    public int payloadLength;
}
