/*
 * Wraps one Android USB device as a ReaderTransport. open() checks the vendor ID, takes the bulk
 * in/out and interrupt-in endpoints from interface 0, opens and claims the interface, and reads
 * two string descriptors into the manufacturer and reader name. send and receive then move raw
 * bulk packets over the shared connection. readStatus reads interrupt reports, and the inner
 * StatusPoller thread turns them into handler messages. Every transfer method uses connection, so
 * open must succeed first; closeDevice releases it.
 */
package com.lorrerex.ccid.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.lorrerex.ccid.util.ByteUtils;

public final class UsbReader implements ReaderTransport {

    private UsbDevice device;

    private UsbInterface usbInterface;

    UsbEndpoint inEndpoint;

    UsbEndpoint outEndpoint;

    UsbEndpoint interruptEndpoint;

    public UsbDeviceConnection connection;

    Handler mHandler;

    private String readerName;

    private String manufacturer;

    boolean ready;

    StatusPoller poller;

    UsbReader current;

    private UsbManager usbManager;

    public UsbReader(UsbManager usbManager, UsbDevice usbDevice) {

        device = null;
        connection = null;
        readerName = "";
        manufacturer = "";
        ready = true;
        current = null;
        this.usbManager = usbManager;
        device = usbDevice;
        this.poller = new StatusPoller();
    }

    /**
     * Loops for as long as mHandler is non-null. Each readStatus result becomes a message with
     * what 57345 and arg2 -1: result 3 gives arg1 3, result 1 gives arg1 1, and any other result
     * gives 2. A result of 61441 ends the thread.
     */
    final class StatusPoller extends Thread {
        int status;

        @Override
        public final void run() {

            while (UsbReader.this.mHandler != null) {
                status = UsbReader.this.readStatus();

                if (status == 61441) {
                    break;
                }

                if (status == 3) {
                    UsbReader.this.mHandler.obtainMessage(57345, 3, -1).sendToTarget();
                } else if (status == 1) {
                    UsbReader.this.mHandler.obtainMessage(57345, 1, -1).sendToTarget();
                } else {
                    UsbReader.this.mHandler.obtainMessage(57345, 2, -1).sendToTarget();
                }
            }
        }
    }

    /**
     * Releases the claimed interface before closing. It returns 61441 when nothing is open, and 0
     * otherwise.
     */
    public int closeDevice() {
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        } else {
            return 61441;
        }
        return 0;
    }

    public int getProductId() {
        if (device == null) {
            return 65281;
        }

        return device.getProductId();
    }

    public String getReaderName() {
        return readerName;
    }

    public int open() {
        // Only a device whose vendor ID equals 2414 is accepted; any other device returns 61443
        // before anything is opened.
        if (device.getVendorId() != 2414)
            return 61443;

        // Any earlier connection is released first, so calling open twice does not leak a claimed
        // interface.
        closeDevice();

        usbInterface = device.getInterface(0);
        for (int i = 0;i < usbInterface.getEndpointCount();i ++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            int direction = endpoint.getDirection();
            int type = endpoint.getType();

            if (UsbConstants.USB_ENDPOINT_XFER_BULK == type) {
                // A direction of 0 equals UsbConstants.USB_DIR_OUT.
                if ( direction == 0) {
                    outEndpoint = endpoint;
                } else if ( UsbConstants.USB_DIR_IN == direction) {
                    inEndpoint = endpoint;
                }
            } else if (UsbConstants.USB_ENDPOINT_XFER_INT == type) {
                if (UsbConstants.USB_DIR_IN == direction) {
                    interruptEndpoint = endpoint;
                }
            }
        }

        // Both bulk endpoints are required, while the interrupt endpoint is optional at this
        // point.
        if ((inEndpoint == null) || (outEndpoint == null)) {
            return 65281;
        }

        connection = usbManager.openDevice(device);

        if (connection == null) {
            return 65281;
        }
        // Passing true for force lets Android detach a kernel driver that holds the interface.
        connection.claimInterface(usbInterface, true);

        // GET_DESCRIPTOR requests for string descriptors 1 and 2; the UTF-16LE text is read as ASCII
        int maxLen = 256;
        byte[] descriptors = new byte[maxLen];
        int ret = connection.controlTransfer(128, 6, 0x0301, 0, descriptors, maxLen, 2000);
        manufacturer = "";
        if ( ret < 2 ) {
            manufacturer += "FT CCID Card";
        } else {
            if ( ( descriptors[1] & 0xFF ) == 3 ){
                // Takes every second byte, starting at index 2, up to bLength in byte 0. For
                // example, bLength 8 reads indices 2, 4 and 6 and gives three characters.
                for (int uindex = 2; uindex < ( descriptors[0] & 0xFF ); uindex = uindex + 2) {
                    manufacturer += (char)descriptors[uindex];
                }
            } else {
                manufacturer += "FT CCID Card";
            }
        }

        // The buffer is reused, so this request overwrites the first descriptor.
        ret = connection.controlTransfer(128, 6, 0x0302, 0, descriptors, maxLen, 2000);
        readerName = "";
        if ( ret < 2 ) {
            readerName += "unknown";
        } else {
            if ( ( descriptors[1] & 0xFF ) == 3 ){
                for (int uindex = 2; uindex < ( descriptors[0] & 0xFF ); uindex = uindex + 2) {
                    readerName += (char)descriptors[uindex];
                }
            } else {
                readerName += "unknown";
            }
        }

        return 0;
    }

    @Override
    public int receive(byte[] buffer, int[] len) {
        int res = 0;

        try {
            // keep reading while the device reports a time extension request
            do
            {
                res = connection.bulkTransfer(inEndpoint, buffer, buffer.length, 6000);
                // len[0] gets the raw transfer result even when it is negative or short, before
                // the failure check.
                len[0] = res;
                ByteUtils.hexDump(buffer, res);

                // A reply shorter than 10 bytes, or a failed transfer, ends the call with 65281.
                if (res < 10){
                    return 65281;
                }
            }while ((buffer[7] & 0x80) != 0);

            // Even after the time-extension loop ends, bit 0x40 of byte 8 marks the reply as
            // failed.
            if( (buffer[8] & 0x40) != 0){
                return 65281;
            }
        } catch (Exception e) {
            len[0] = 0;
            return 65281;
        }
        return 0;
    }

    public int readStatus() {
        int status;

        byte[] buffer = new byte[16];

        try {
            // A timeout of 0 makes this wait without limit, so the poller thread blocks here
            // between reports.
            int res = connection.bulkTransfer(interruptEndpoint, buffer, 16, 0);

            // Only a 2-byte report counts. Second byte 2 maps to 3, byte 3 maps to 1, and any
            // other value maps to 2; any other length or an exception gives 61441.
            if (res == 2) {
                status = buffer[1] & 0xFF;
                if (status == 2)
                    return 3;
                else if (status == 3){
                    return 1;
                }
                return 2;
            } else {
                return 61441;
            }
        } catch (Exception e) {

        }
        return 61441;
    }

    public int queryCardState() {
        byte[] buffer = new byte[256];

        // Reads the configuration descriptor (type 2, index 0) and decides only by byte 60. The
        // transfer result is not checked.
        connection.controlTransfer(128, 6, 0x0200, 0, buffer, 256, 2000);
        if (buffer[60] == 1) {
            return 1;
        } else {
            return 2;
        }
    }

    @Override
    public int send(byte[] data, int len) {
        try {
            ByteUtils.hexDump(data, len);
            // A short write that is not negative still counts as success.
            if (connection.bulkTransfer(outEndpoint, data, len, 2000) < 0) {
                return 65281;
            }
        } catch (Exception e) {
            return 65281;
        }
        return 0;
    }
}
