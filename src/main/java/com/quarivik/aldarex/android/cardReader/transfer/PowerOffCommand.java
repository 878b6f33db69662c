/*
 * Builds the 10-byte CCID PC_to_RDR_IccPowerOff message with an empty payload and the next
 * sequence number. It writes the message to the bulk OUT endpoint, then reads one reply of up to
 * 255 bytes from bulk IN. A failed write ends the method early, and the reply's contents are not
 * examined.
 */
package com.quarivik.aldarex.android.cardReader.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.quarivik.aldarex.utils.OctetString;

public final class PowerOffCommand extends UsbCommand {

    public PowerOffCommand(UsbEndpoint bulkInEndpoint, UsbEndpoint bulkOutEndpoint,UsbDeviceConnection deviceConnection) {
        super( bulkInEndpoint, bulkOutEndpoint, deviceConnection);
    }

    /**
     * run sends power off the deviceConnection command.
     */
    public final void run()  {
        // build the Bulk-OUT PC_to_RDR_IccPowerOff message

        int bufferLength = 10;
        byte[] commandBlock = new byte[bufferLength];

        commandBlock[0] = 0x63; // bMessageType PC_to_RDR_IccPowerOff

        commandBlock[1] = 0x00; // dwLength
        commandBlock[2] = 0x00; // dwLength
        commandBlock[3] = 0x00; // dwLength
        commandBlock[4] = 0x00; // dwLength

        commandBlock[5] = 0x00; // bSlot

        // Taken from the static counter that all commands share, so consecutive messages carry
        // different bSeq values.
        commandBlock[6] = nextSequence(); // bSeq

        commandBlock[7] = 0x00; // reserved

        commandBlock[8] = 0x00; // reserved
        commandBlock[9] = 0x00; // reserved

        OctetString.getHexString(commandBlock, "utf-8");
        // Uses a 2000 ms timeout. A negative return means the write failed, and the reply read is
        // skipped.
        if (deviceConnection.bulkTransfer(bulkOutEndpoint, commandBlock, commandBlock.length, 2000) < 0) {
            return;

        }

        /**
         * Read the reader's response
         */
        int ATR_LENGTH = 255;
        byte[] atrbuf = new byte[ATR_LENGTH];
        deviceConnection.bulkTransfer(bulkInEndpoint, atrbuf, atrbuf.length, 2000);

    }
}
