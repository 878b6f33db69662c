/*
 * Sends a zero-length bulk OUT transfer on the shared connection, then reads up to 512 bytes from
 * bulk IN and copies out the data after the 10-byte CCID header. Each failure simply ends the
 * method, and nothing is returned to the caller.
 */
package com.quarivik.aldarex.android.cardReader.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.quarivik.aldarex.utils.OctetString;

/**
 * HandshakeCommand sends a handshake to the reader and reads its reply.
 */
public final class HandshakeCommand extends ApduTransport {

    public HandshakeCommand(UsbEndpoint bulkInEndpoint, UsbEndpoint bulkOutEndpoint, UsbDeviceConnection deviceConnection) {
        super(bulkInEndpoint, bulkOutEndpoint, deviceConnection);
    }

    /**
     * send handshake command
     */
    public final void sendHandshake() {

        int HANDSAHKE_LENGTH = 17;
        byte[] buffer = new byte[]{};

        OctetString.getHexString(buffer, "utf8");

        // Uses a 2000 ms timeout. A negative count means the write failed, so no read is tried.
        int sent = deviceConnection.bulkTransfer(bulkOutEndpoint, buffer, buffer.length, 2000);
        if (sent < 0) {
            return;
        }

        int MAX_HANDSHAKE_BUFFER = 512;
        byte[] receivedHandshake = new byte[MAX_HANDSHAKE_BUFFER];
        int received = deviceConnection.bulkTransfer(bulkInEndpoint, receivedHandshake, receivedHandshake.length, 2000);

        // A reply shorter than 10 bytes cannot hold a CCID header, so processing stops.
        if (received < 10)
        {
            return;
        }

        /*
         * process receivedHandshake
         */
        byte[] responseBlock = new byte[received];
        System.arraycopy(receivedHandshake, 0, responseBlock, 0, received);

        OctetString.getHexString(responseBlock, "utf8");

        // strip CCID header (first 10 bytes)
        byte[] buf = new byte[received - 10];
        // Copies received minus 10 bytes starting at offset 10. A 12-byte reply yields 2 bytes.
        System.arraycopy(receivedHandshake, 10, buf, 0, buf.length);

    }
}
