/*
 * Drives a generic USB CCID reader directly through the Android USB host API. The constructor
 * finds the smart-card class interface, picks its bulk IN and OUT endpoints, opens a connection
 * and force-claims the interface. Every later operation builds a short-lived command or transport
 * object from those three shared handles. powerOn reads the ATR and may reset the card, and
 * sendAPDU sends a command and wraps the reply. The device with vendor ID 0x072F and product ID
 * 0x90cc gets its own framing in both steps.
 */
package com.quarivik.aldarex.android.cardReader;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.util.Pair;

import com.quarivik.aldarex.android.cardReader.transfer.ApduCommand;
import com.quarivik.aldarex.android.cardReader.transfer.ApduTransport;
import com.quarivik.aldarex.android.cardReader.transfer.HandshakeCommand;
import com.quarivik.aldarex.android.cardReader.transfer.PowerOnCommand;
import com.quarivik.aldarex.android.struc.ArkResponseAPDU;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.utils.OctetString;

import java.io.ByteArrayOutputStream;

public final class CcidSmartCardReader extends SmartCardReader {

    private UsbEndpoint interruptEndpoint = null;
    private UsbEndpoint bulkInEndpoint = null;
    private UsbEndpoint bulkOutEndpoint = null;
    private UsbDeviceConnection deviceConnection = null;
    private String readerVendor = "";
    private String readerModel = "";

    public CcidSmartCardReader(UsbManager manager, UsbDevice device) {
        super();
        this.usbManager = manager;
        this.usbDevice = device;
        this.setCardType(SmartCardReader.ESIGNATURE_TOKEN);
        this.cardReaderTypeId = SmartCardReader.SMARTCARD_READER_TYPE_UNIVERSAL;
        initialize();
    }

    /**
     * Scans every endpoint and keeps the last bulk endpoint seen in each direction; a side of the
     * pair is null when the interface has no bulk endpoint that way.
     */
    private static Pair<UsbEndpoint, UsbEndpoint> findBulkEndpoints(final UsbInterface iff) {
        UsbEndpoint bulkInEndpoint = null;
        UsbEndpoint bulkOutEndpoint = null;
        for (int j = 0; j < iff.getEndpointCount(); j++) {
            final UsbEndpoint ep = iff.getEndpoint(j);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    bulkInEndpoint = ep;
                } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    bulkOutEndpoint = ep;
                }
            }
        }
        return new Pair<>(bulkInEndpoint, bulkOutEndpoint);
    }

    private void initialize() {
        // Any exception during setup is logged and swallowed, so the constructor always returns,
        // and later calls run with whatever handles were set before the failure.
        try {
            int interfaceCount = usbDevice.getInterfaceCount();
            UsbInterface iccInterface = findCcidInterface();
            int endpointCount = iccInterface.getEndpointCount();
            Pair<UsbEndpoint, UsbEndpoint> bulkEndpoints = findBulkEndpoints(iccInterface);
            bulkInEndpoint = bulkEndpoints.first;
            bulkOutEndpoint = bulkEndpoints.second;
            int outPacketSize = bulkOutEndpoint.getMaxPacketSize();
            int inPacketSize = bulkInEndpoint.getMaxPacketSize();
            if (bulkInEndpoint != null && bulkOutEndpoint != null) {
                deviceConnection = null;
                // Runs only while permission is held; without it the loop is skipped and
                // deviceConnection stays null. Each failed open waits one second, and an interrupt
                // restores the thread's flag and stops retrying.
                while (deviceConnection == null && usbManager.hasPermission(usbDevice)) {
                    deviceConnection = usbManager.openDevice(usbDevice);
                    if (deviceConnection == null) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
                // The true argument forces the claim, so Android detaches a kernel driver bound to
                // the interface.
                deviceConnection.claimInterface(iccInterface, true);
            } else {
                Log.e("AldaRex - CCIDSmartCardReader", "---- no bulk USB endpoint");
            }
        } catch (Exception e) {
            Log.e("AldaRex - CCIDSmartCardReader", "Cannot initialize CCID Smartcard Reader", e);
        }
    }

    /**
     * Returns the first interface of the smart-card class, or null when the device has none.
     */
    private UsbInterface findCcidInterface() {
        for (int j = 0; j < usbDevice.getInterfaceCount(); j++) {
            UsbInterface iff = usbDevice.getInterface(j);
            if (iff.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID)
                return iff;
        }

        return null;
    }

    private void resetCard() {
        HandshakeCommand command = new HandshakeCommand(bulkInEndpoint, bulkOutEndpoint, deviceConnection);
        command.sendHandshake();
    }

    @Override
    public final String getReaderName() {
        if (usbDevice != null) {
            return readerVendor + " " + readerModel;
        }
        return "UNDEFINED";
    }

    @Override
    public final byte[] getAtr() {
        return atr;
    }

    @Override
    public final void iccPowerOff() throws Exception {
    }

    public final byte[] powerOn() {
        PowerOnCommand command = new PowerOnCommand(bulkInEndpoint, bulkOutEndpoint, deviceConnection);
        atr = command.readAtr();
        if (atr != null) {
            OctetString.getHexString(atr, "utf-8");
        }
        if (atr != null && atr[2] == (byte)0x97) { // third response byte 0x97: the card has to be reset
            // For this device the handshake sits between two empty raw transfers; a failed
            // transfer is only logged, so the handshake and the second transfer still run. Other
            // devices get the handshake alone, and in both cases the ATR returned is the one read
            // before the reset.
            if (usbDevice.getVendorId() == 0x072F && usbDevice.getProductId() == 0x90cc) {
                try {
                    ApduTransport apduTransport = new ApduTransport(bulkInEndpoint, bulkOutEndpoint, deviceConnection);
                    apduTransport.transmitRaw(new byte[]{});
                } catch (Exception e) {
                    Log.e("AldaRex - CCIDSmartCardReader", "Cannot send Xfr Block", e);
                }
                resetCard();
                try {
                    ApduTransport apduTransport = new ApduTransport(bulkInEndpoint, bulkOutEndpoint, deviceConnection);
                    apduTransport.transmitRaw(new byte[]{});
                } catch (Exception e) {
                    Log.e("AldaRex - CCIDSmartCardReader", "Cannot send Xfr Block", e);
                }
            } else {
                resetCard();
            }

        }

        return atr;
    }

    public final ArkResponseAPDU sendAPDU(byte[] apdu) throws AldaRexException {
        byte[] response;
        ArkResponseAPDU ret = null;

        // This device gets a three-byte prefix: two zero bytes, then the length. Example: the
        // 5-byte APDU 00 A4 04 00 00 goes out as 00 00 05 00 A4 04 00 00. The cast keeps only the
        // low eight bits, so the length byte is exact only for APDUs of at most 255 bytes.
        if (usbDevice.getVendorId() == 0x072F && usbDevice.getProductId() == 0x90cc) {
            try {
                ByteArrayOutputStream lc = new ByteArrayOutputStream();
                lc.write(new byte[]{(byte) 0x00, (byte) 0x00, (byte) (apdu.length)});
                lc.write(apdu);
                byte[] data = lc.toByteArray();
                ApduTransport apduTransport = new ApduTransport(bulkInEndpoint, bulkOutEndpoint, deviceConnection);
                response = apduTransport.transmitWithChecksum(data);
                ret = new ArkResponseAPDU(response, response.length);
                // When the status pair is -2 and 62, an empty data transfer is sent and its reply
                // replaces the first one; this check only picks that extra transfer.
                if (ret.getSW1() == -2 && ret.getSW2() == 62) {
                    response = new ApduTransport(bulkInEndpoint, bulkOutEndpoint, deviceConnection).transmitData(new byte[0]);
                }
                // drop the trailing byte of the response
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // An empty response gives a length of -1, so this write throws, and the catch
                // rethrows it as AldaRexException.
                baos.write(response, 0, response.length - 1);
                byte[] finalResponse = baos.toByteArray();
                ret = new ArkResponseAPDU(finalResponse, finalResponse.length);
                ret.getSW();
                ret.isSuccessful();
            } catch (Exception e) {
                Log.e("AldaRex - CCIDSmartCardReader", "Cannot process data", e);
                throw new AldaRexException("Cannot process data", e);
            }
        } else {
            // Other devices send the APDU unchanged through ApduCommand, and its exceptions are
            // not wrapped here.
            ApduCommand command = new ApduCommand(bulkInEndpoint, bulkOutEndpoint, deviceConnection);
            response = command.transmit(apdu);
            ret = new ArkResponseAPDU(response, response.length);
            ret.getSW();
            ret.isSuccessful();
        }
        return ret;
    }
}
