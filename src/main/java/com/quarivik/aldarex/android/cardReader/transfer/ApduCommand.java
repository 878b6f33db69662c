package com.quarivik.aldarex.android.cardReader.transfer;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import com.quarivik.aldarex.exceptions.AldaRexException;

/**
 * ApduCommand exchanges one short APDU with the card: the command goes out in a
 * PC_to_RDR_XfrBlock and the response APDU, data and status word, comes back.
 */
public final class ApduCommand extends ApduTransport {

    public ApduCommand(UsbEndpoint bulkInEndpoint, UsbEndpoint bulkOutEndpoint, UsbDeviceConnection deviceConnection) {
        super(bulkInEndpoint, bulkOutEndpoint, deviceConnection);
    }

    public byte[] transmit(byte[] apdu) throws AldaRexException {
        return sendCommand(apdu);
    }
}
