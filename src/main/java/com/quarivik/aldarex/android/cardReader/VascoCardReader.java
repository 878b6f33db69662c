/*
 * Drives a USB smart-card reader of the VASCO type with the same flow as the universal CCID
 * reader. Initialization finds the first interface of the CCID class and its bulk endpoints, opens
 * the device and claims the interface. Every card operation builds a new transfer command from
 * those shared fields. Devices with product id 2336 are also flagged as having a PIN reader, and
 * sendAPDU checks that flag when it looks at the command header. powerOn caches the ATR in the
 * inherited atr field for getAtr.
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
import com.quarivik.aldarex.android.cardReader.transfer.HandshakeCommand;
import com.quarivik.aldarex.android.cardReader.transfer.PowerOffCommand;
import com.quarivik.aldarex.android.cardReader.transfer.PowerOnCommand;
import com.quarivik.aldarex.android.struc.ArkResponseAPDU;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.utils.OctetString;

public final class VascoCardReader extends SmartCardReader {
    private UsbEndpoint interruptEndpoint = null;
    /**
     * Set only by initialize, and left null if it returns early or throws. Every command below is
     * built from these fields.
     */
    private UsbEndpoint bulkInEndpoint = null;
    private UsbEndpoint bulkOutEndpoint = null;
    private UsbDeviceConnection deviceConnection = null;
    private String vendorName = "";
    private String productName = "";

    public VascoCardReader(UsbManager usbManager, UsbDevice usbDevice) {
        this.usbManager = usbManager;
        this.usbDevice = usbDevice;
        this.setCardType(SmartCardReader.ESIGNATURE_TOKEN);
        this.cardReaderTypeId = SmartCardReader.SMARTCARD_READER_TYPE_VASCO;

        // The product id is compared as a plain int, and any other id leaves the PIN-reader flag
        // untouched.
        if (this.usbDevice.getProductId() == 2336)
            this.setHasPINReader(true);


        // Runs last in the constructor, after the reader type and PIN flag are set. Its failures
        // are logged rather than thrown.
        initialize();
    }

    // select UsbEndpoint ep to do bulk transfer
    private static Pair<UsbEndpoint, UsbEndpoint> findBulkEndpoints(UsbInterface usbInterface) {
        UsbEndpoint reader = null; // bulk IN EP
        UsbEndpoint writer = null; // bulk OUT EP

        // Scans every endpoint, keeping the last bulk IN and the last bulk OUT. Non-bulk endpoints
        // such as interrupt endpoints are ignored.
        for (int i = 0; i < usbInterface.getEndpointCount(); ++i) {
            UsbEndpoint ep = usbInterface.getEndpoint(i);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
                    reader = ep;
                } else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                    writer = ep;
                }
            }
        }

        // first is the IN endpoint and second the OUT endpoint. Either may be null.
        return new Pair<>(reader, writer);
    }

    /**
     * Initialize the USB deviceConnection for communication.
     * Locates the first CCID interface and its bulk endpoints, opens the device
     * and claims the interface.
     */
    private void initialize() {

        try {
            int interfaceCount = usbDevice.getInterfaceCount();
            // Returns the first interface whose class is USB_CLASS_CSCID, or null if the device
            // has none.
            UsbInterface ccidInterface = findCcidInterface();
            int endpointCount = ccidInterface.getEndpointCount();

            Pair<UsbEndpoint, UsbEndpoint> bulkEndpoints = findBulkEndpoints(ccidInterface);
            bulkInEndpoint = bulkEndpoints.first;
            bulkOutEndpoint = bulkEndpoints.second;
            bulkOutEndpoint.getMaxPacketSize();
            bulkInEndpoint.getMaxPacketSize();

            if (bulkInEndpoint == null || bulkOutEndpoint == null) {
                Log.e("AldaRex - Vasco_APDU_SmartCardReader", "---- no bulk USB endpoint");
                return;
            }

            deviceConnection = null;
            // Opens the device, retrying every second while permission is granted. It gives up
            // when permission is lost or the sleep is interrupted.
            while (deviceConnection == null && usbManager.hasPermission(usbDevice)) {
                deviceConnection = usbManager.openDevice(usbDevice);
                if (deviceConnection == null) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {
                        // Re-sets the interrupt flag so code up the stack still sees the
                        // interruption.
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }

            // true forces Android to detach any kernel driver bound to the interface before
            // claiming it.
            deviceConnection.claimInterface(ccidInterface, true);

        } catch (Exception e) {
            // Every setup exception ends here and is only logged.
            Log.e("AldaRex - Vasco_APDU_SmartCardReader", "Cannot initialize CCID Smartcard Reader", e);
        }
    }

    private UsbInterface findCcidInterface() {
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface iface = usbDevice.getInterface(i);
            if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) {
                return iface;
            }
        }
        return null;
    }

    private void resetCard() {
        // Sends the handshake over the same connection. Nothing is returned, and failures inside
        // it are not reported.
        HandshakeCommand handshake = new HandshakeCommand(bulkInEndpoint, bulkOutEndpoint, deviceConnection);
        handshake.sendHandshake();
    }

    /**
     * Returns the ATR read by the last power on.
     */
    @Override
    public final byte[] getAtr() {
        // Holds the result of the latest powerOn: null before the first call and after a failed
        // one.
        return atr;
    }


    /**
     * Returns the reader name.
     */
    @Override
    public final String getReaderName() {
        // Joins vendorName and productName, which both start empty, with a space.
        if (usbDevice != null) {
            return vendorName + " " + productName;
        } else {
            return "UNDEFINED";
        }
    }


    @Override
    public final void iccPowerOff() throws Exception {
        // A fresh command per call, numbered from the sequence counter shared with every other
        // command.
        PowerOffCommand powerOff = new PowerOffCommand(bulkInEndpoint, bulkOutEndpoint, deviceConnection);
        powerOff.run();

    }

    /**
     * Powers the card off and on again and returns its ATR.
     * In case of error, returns null.
     */
    @Override
    public final byte[] powerOn() {
        try {
            // Power-off errors are logged and do not stop the power-on.
            iccPowerOff();
        } catch (Exception e) {
            Log.e("AldaRex - Vasco_APDU_SmartCardReader", "Cannot power off the card reader");
        }

        PowerOnCommand powerOn = new PowerOnCommand(bulkInEndpoint, bulkOutEndpoint, deviceConnection);

            // Holds the ATR data without the 10-byte CCID header, or null on any failure.
            atr = powerOn.readAtr();
            if (atr != null) {
                OctetString.getHexString(atr, "utf-8");

                // Only reached for a non-null ATR. A third byte of 0x97 (signed -105, masked to
                // 151) triggers a handshake before the ATR is returned.
                if ((atr[2] & 0xFF) == 0x97) {
                    resetCard();
                }

                return atr;
            } else {

            // A failed power-on leaves atr null and returns null.
            return null;

        }

    }


    /**
     * Sends an APDU to the ICC and return the response.
     *
     * @param apdu APDU Command
     * @return APDU Response
     * @throws AldaRexException
     */
    @Override
    public final ArkResponseAPDU sendAPDU(byte[] apdu) throws AldaRexException {
        ArkResponseAPDU arkResponseAPDU ;

        // Tests the inherited hasPinReader flag and a header of CLA 0x00, INS 0x20, P1 0x00, the
        // ISO 7816-4 VERIFY command. With the flag set, {0x00, 0x20, 0x00, 0x81, ...} takes this
        // branch.
        if (apdu != null && hasPinReader && apdu[0] == 0x00 && apdu[1] == 0x20 && apdu[2] == 0x00) {
            ApduCommand apduTransmit = new ApduCommand(bulkInEndpoint, bulkOutEndpoint, deviceConnection);
            byte[] res = apduTransmit.transmit(apdu);
            arkResponseAPDU = new ArkResponseAPDU(res, res.length);

        } else {
            // In both branches the APDU is sent unchanged through a new ApduCommand, and the raw
            // response with its length becomes the ArkResponseAPDU.
            ApduCommand apduTransmit = new ApduCommand(bulkInEndpoint, bulkOutEndpoint, deviceConnection);
            byte[] res = apduTransmit.transmit(apdu);
            arkResponseAPDU = new ArkResponseAPDU(res, res.length);
        }

        String SW = arkResponseAPDU.getSW();
        boolean isSuccess = arkResponseAPDU.isSuccessful();

        return arkResponseAPDU;
    }
}
