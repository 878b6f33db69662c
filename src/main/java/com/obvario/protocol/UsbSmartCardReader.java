/*
 * Drives a USB smart-card reader. The constructor wraps the device in a UsbReader and a
 * CommandTransport, open opens the USB link, and connect powers the card on, keeps and parses its
 * ATR, negotiates parameters where needed and picks the ApduTransform that transmit then uses. The
 * calls must come in the order open, connect, transmit, since transmit calls the transform that
 * only connect sets; connect returns 0 on success.
 */
package com.obvario.protocol;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.zalratec.device.apdu.ApduTransform;
import com.zalratec.device.apdu.ResponseChainReader;
import com.zalratec.device.apdu.SecureChannelDecoder;
import com.zalratec.device.apdu.SingleResponseReader;
import com.lorrerex.ccid.usb.UsbReader;

public final class UsbSmartCardReader
{
    private UsbReader usbDevice;
    byte[] atr;
    private boolean specialModel = false;
    private boolean closed;
    private String apiVersion = "2.0.8";
    private String driverVersion = "2.0.8";
    private CommandTransport transport;
    private ApduTransform protocol;

    public UsbSmartCardReader(UsbManager manager, UsbDevice device)
    {
        this.usbDevice = new UsbReader(manager, device);
        this.transport = new CommandTransport(usbDevice);
        this.closed = false;
    }

    private int getSlotStatus() {
        return transport.getSlotStatus();
    }

    public final int open()
    {
        return closed ? -1 : usbDevice.open();
    }

    public final int connect()
    {
        int[] responseLength = new int[1];
        byte[] atrBuffer = new byte[128];

        // The ATR comes back with its reply header already removed; an empty ATR is rejected with
        // 65281.
        int result = transport.powerOn(atrBuffer, responseLength);
        if (result != 0)
        {
            return result;
        }

        if(responseLength[0] == 0)
        {
            return 65281;
        }

        atr = new byte[responseLength[0]];
        System.arraycopy(atrBuffer, 0, atr, 0, responseLength[0]);
        // The parse result is ignored; negotiateParameters and the getProtocol checks below read
        // whatever parse stored.
        transport.parseResponse(atrBuffer, responseLength[0]);

        // Selected product IDs use the chained response protocol
        int id;
        if(!closed && (id = usbDevice.getProductId()) != 1562 && id != 1564 && id != 1561)
        {
            specialModel = false;
        }
        else
        {
            specialModel = true;
        }

        // Parameter negotiation runs only for models that are not special, and its result is
        // ignored.
        if( !specialModel )
        {
            transport.negotiateParameters();
        }

        // The first match wins: special models use ResponseChainReader, a card state of 2 or
        // protocol T=0 uses SingleResponseReader, and T=1 uses SecureChannelDecoder; any other
        // protocol returns 65281 and assigns no transform.
        if(specialModel)
        {
            protocol = new ResponseChainReader(transport);
        }
        else if(usbDevice.queryCardState() == 2)
        {
            protocol = new SingleResponseReader(transport);
        }
        else if(transport.getProtocol() == 0)
        {
            protocol = new SingleResponseReader(transport);
        }
        else if(transport.getProtocol() == 1)
        {
            protocol = new SecureChannelDecoder(transport);
        }
        else
        {
            return 65281;
        }

        return result;
    }

    public final int powerOff()
    {
        return transport.powerOff();
    }

    public final int transmit(int commandLength, byte[] command, int[] responseLength, byte[] response)
    {
        // Arguments are reordered for transceive; a result of 61445 is refined by slot status,
        // becoming 3 when getSlotStatus reports 3 and 61441 otherwise.
        int access = protocol.transceive(command, commandLength, response, responseLength);
        if (61445 == access)
        {
            if (3 != getSlotStatus())
            {
                access = 61441;
            }
            else
            {
                access = 3;
            }
        }

        return access;
    }

    public final byte[] getAtr()
    {
        return atr;
    }

    public final String getReaderName()
    {
        return closed ? null : usbDevice.getReaderName();
    }
}
