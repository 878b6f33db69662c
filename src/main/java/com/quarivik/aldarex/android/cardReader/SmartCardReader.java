package com.quarivik.aldarex.android.cardReader;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.quarivik.aldarex.android.struc.ArkResponseAPDU;
import com.quarivik.aldarex.exceptions.AldaRexException;

public abstract class SmartCardReader extends CardReader {

    public static final int SMARTCARD_READER_TYPE_NONE = 0;
    public static final int SMARTCARD_READER_TYPE_UNIVERSAL = 1;
    public static final int SMARTCARD_READER_TYPE_ACS = 2;
    public static final int SMARTCARD_READER_TYPE_FEITIAN = 3;
    public static final int SMARTCARD_READER_TYPE_OMNIKEY = 4;
    public static final int SMARTCARD_READER_TYPE_VASCO = 5;

    public static final int STATUS_NOT_CONNECTED = 5;
    public static final int STATUS_NO_SMARTCARD_IN_READER = 6;
    public static final int STATUS_INVALID_CERTIFICATE = 7;
    public static final int STATUS_CONNECTED = 8;

    public static final int CONNECTION_TYPE_USB = 1;
	public static final int CONNECTION_TYPE_BLE = 2;
    
    public static final String STATUS_TEXT_NO_SMARTCARD_IN_READER = "";
    public static final String STATUS_TEXT_CONNECTED = "";
    public static final String STATUS_TEXT_INVALID_CERTIFICATE = "AKIS Sertifikas\u0131 Okunamad\u0131";
    public static final String STATUS_TEXT_NOT_CONNECTED = "";
    
    protected int cardReaderTypeId = SMARTCARD_READER_TYPE_NONE;
    protected int connectionStatus = SmartCardReader.STATUS_NOT_CONNECTED;
    protected int connectionType = CONNECTION_TYPE_USB;

    protected boolean hasPinReader = false;
    protected UsbManager usbManager;
    protected UsbDevice usbDevice;

    public int getCardReaderTypeId() {
        return cardReaderTypeId;
    }

    public int getConnectionStatus() {
        return connectionStatus;
    }

    public int getConnectionType() {
        return connectionType;
    }

    /**
     * Gets the device name.
     *
     * @return the device name
     */
    public String getDeviceName() {
        return usbDevice.getDeviceName();
    }

    /**
     * Gets the reader name.
     *
     * @return the reader name
     */
    public abstract String getReaderName();

    /**
     * Gets the connection Status text
     * @return connection Status text
     */
    public String getStatusText() {
        String statusText;
        switch (connectionStatus) {
            case STATUS_NO_SMARTCARD_IN_READER:
                statusText = STATUS_TEXT_NO_SMARTCARD_IN_READER;
                break;
            case SmartCardReader.STATUS_CONNECTED:
                statusText = STATUS_TEXT_CONNECTED;
                break;
            case SmartCardReader.STATUS_INVALID_CERTIFICATE:
                statusText = STATUS_TEXT_INVALID_CERTIFICATE;
                break;
            case STATUS_NOT_CONNECTED:
                statusText = STATUS_TEXT_NOT_CONNECTED;
                break;
            default:
                statusText = "";
        }
        return statusText;
    }

    /**
     * Checks for pin reader.
     *
     * @return true, if the reader has a PIN reader
     */
    public boolean hasPINReader() {
        return hasPinReader;
    }

    /**
     * Powers off the card.
     *
     * @throws Exception
     *             the exception
     */
    public abstract void iccPowerOff() throws Exception;

    /**
     * Power on and set ATR.
     *
     * @return atr byte
     * @throws Exception
     *             the exception
     */
    public abstract byte[] powerOn() throws Exception;

    /**
     * Send APDU to Smart Card
     *
     * @param data byte data
     * @return the ark response apdu
     * @throws AldaRexException the ark signer exception
     */
    public abstract ArkResponseAPDU sendAPDU(byte[] data) throws AldaRexException;

    /**
     * Sets the card reader type id.
     *
     * @param cardReaderTypeId
     *             the new card reader type id
     */
    public void setCardReaderTypeId(int cardReaderTypeId) {
        this.cardReaderTypeId = cardReaderTypeId;
    }

    /**
     * Sets the connection status.
     *
     * @param connectionStatus
     *             the new connection status
     */
    public void setConnectionStatus(int connectionStatus) {
        this.connectionStatus = connectionStatus;
    }

    /**
     * Sets the connection type.
     *
     * @param connectionType
     *             the new connection type
     */
    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * Sets the checks for pin reader.
     *
     * @param hasPinReader
     *             the new checks for pin reader
     */
    public void setHasPINReader(boolean hasPinReader) {
        this.hasPinReader = hasPinReader;
    }
}
