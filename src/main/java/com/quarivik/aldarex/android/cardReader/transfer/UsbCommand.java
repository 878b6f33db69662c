/*
 * Base for the reader commands. It holds the bulk IN and OUT endpoints and the connection they
 * share, and hands out CCID sequence numbers from one static counter common to every command.
 */
package com.quarivik.aldarex.android.cardReader.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

public abstract class UsbCommand {

    private static byte SEQUENCE_NUMBER = 74;
    final protected UsbEndpoint bulkInEndpoint;
    final protected UsbEndpoint bulkOutEndpoint;
    final protected UsbDeviceConnection deviceConnection;

    public UsbCommand(UsbEndpoint bulkInEndpoint, UsbEndpoint bulkOutEndpoint, UsbDeviceConnection deviceConnection) {
        this.bulkInEndpoint = bulkInEndpoint;
        this.bulkOutEndpoint = bulkOutEndpoint;
        this.deviceConnection = deviceConnection;
    }

    /**
     * nextSequence is the next ccid command sequence number.
     */
    public static byte nextSequence() {
        // Byte arithmetic wraps around. Starting from 74, the first call returns 75, and the call
        // after 127 returns -128 (0x80).
        SEQUENCE_NUMBER += 1;
        return SEQUENCE_NUMBER;
    }
}
