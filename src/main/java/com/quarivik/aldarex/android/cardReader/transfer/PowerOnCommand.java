package com.quarivik.aldarex.android.cardReader.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.quarivik.aldarex.utils.OctetString;

public final class PowerOnCommand extends UsbCommand {

    public PowerOnCommand(UsbEndpoint bulkInEndpoint, UsbEndpoint bulkOutEndpoint, UsbDeviceConnection deviceConnection) {
        super(bulkInEndpoint, bulkOutEndpoint, deviceConnection);
    }

    /**
     * readAtr sends power to the deviceConnection and reads ATR from it.
     */
    public final byte[] readAtr() {
        // build the Bulk-OUT PC_to_RDR_IccPowerOn message

        int bufferLength = 10;
        byte[] commandBlock = new byte[bufferLength];

        commandBlock[0] = 0x62; // bMessageType PC_to_RDR_IccPowerOn

        commandBlock[1] = 0x00; // dwLength
        commandBlock[2] = 0x00; // dwLength
        commandBlock[3] = 0x00; // dwLength
        commandBlock[4] = 0x00; // dwLength

        commandBlock[5] = 0x00; // bSlot

        commandBlock[6] = nextSequence(); // bSeq

        commandBlock[7] = 0x00; // bPowerSelect: 0x00=automatic voltage selection

        commandBlock[8] = 0x00; // abRFU(3)
        commandBlock[9] = 0x00; // abRFU(2)

        OctetString.getHexString(commandBlock, "utf-8");
        if (deviceConnection.bulkTransfer(bulkOutEndpoint, commandBlock, commandBlock.length, 2000) < 0) {
            return null;

        }

        /**
         * Let's read ATR
         */
        int ATR_LENGTH = 255;
        byte[] atrbuf = new byte[ATR_LENGTH];
        int received = deviceConnection.bulkTransfer(bulkInEndpoint, atrbuf, atrbuf.length, 2000);

        if (received < 10) {
            return null;
        }
        /**
         * parse received data: RDR_to_PC_DataBlock
         */

        // Copy buffer to lenght 'received'

        byte[] responseblock = new byte[received];
        System.arraycopy(atrbuf, 0, responseblock, 0, received);
        OctetString.getHexString(responseblock, "utf-8");

        byte RDR_to_PC_DataBlock = (byte) 0x80;
        if ((RDR_to_PC_DataBlock & 0xFF) != (responseblock[0] & 0xFF)) {
            return null;
        }

        byte bSeq = (byte) 0x00;
        if (bSeq != responseblock[7]) {
            return null;
        }

        // up to now, we have a proper RDR_to_PC_DataBlock response
        // parse the ATR: dwLength: [1..4], abData: [10..]
        // offset 1: dwLength (little endian)
        // offset 5: bSlot, bSeq
        // offset 7: bStatus, bError, bClockStatus
        // offset 10: abData -> ATR
        int offset = 10;
        int responseLength = received - offset;

        byte[] response = new byte[responseLength];
        System.arraycopy(responseblock, offset, response, 0, responseLength);

        return response;
    }
}
