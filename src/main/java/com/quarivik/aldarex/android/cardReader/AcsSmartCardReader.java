/*
 * Adapts a ReaderDriver opened on one USB device to the SmartCardReader contract, working on the
 * slot held in slotIndex. The constructor opens the driver and pauses briefly. powerOn then powers
 * the slot, reads the ATR, registers a listener that forwards every slot state change to the
 * signing context, and prepares the slot when an ATR came back. getAtr asks the driver only while
 * the inherited atr field is null. sendAPDU passes each command through the driver and wraps the
 * reply bytes in an ArkResponseAPDU.
 */
package com.quarivik.aldarex.android.cardReader;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.alverio.t1.ReaderDriver;
import com.quarivik.aldarex.android.context.AndroidSigningContext;
import com.quarivik.aldarex.android.struc.ArkResponseAPDU;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.utils.OctetString;

public final class AcsSmartCardReader extends SmartCardReader {

	public static final String[] READER_NAMES =
		{ "",
		  "CCID USB Reader" };
	
    private ReaderDriver acsReader;
    /**
     * Every driver call uses this slot except the ATR read in powerOn, which asks slot 0 directly,
     * so the two agree only while this stays 0.
     */
    private int slotIndex = 0;
    
    public AcsSmartCardReader(UsbManager manager, UsbDevice device) {
        super();
        this.usbManager = manager;
        this.usbDevice = device;
        this.setCardType(SmartCardReader.ESIGNATURE_TOKEN);
        this.cardReaderTypeId = SmartCardReader.SMARTCARD_READER_TYPE_ACS;
        initialize();
    }
    
    private void initialize() {
        acsReader = new ReaderDriver(usbManager);
        acsReader.open(usbDevice);
        String readerName = acsReader.getReaderName();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

	@Override
	public byte[] getAtr() {
		if (atr == null) {
			atr = acsReader.getAtr(slotIndex);
		}
		return atr;
	}
	
	@Override
	public String getReaderName() {
		if (acsReader != null) {
			return acsReader.getReaderName();
		}
		return "UNDEFINED";
	}

	@Override
	public void iccPowerOff() throws Exception {
		acsReader.power(slotIndex, 0);
	}

	public final byte[] powerOn () {
		final AcsSmartCardReader self = this;
		// Cleared first so that a failed power-up returns null rather than an old ATR, because
		// exceptions below are logged and swallowed.
		atr = null;
		try {
			atr = acsReader.power(slotIndex, 2);
			atr = acsReader.getAtr(0);
			acsReader.setOnStateChangeListener(new ReaderDriver.OnStateChangeListener() {

				@Override
				public void onStateChange(int slotNumber, int prevState, int currState) {
					AndroidSigningContext.getInstance().OnStatusChanged(self);
				}
			});
			if (atr != null) {
				OctetString.getHexString(atr, "utf-8");
				acsReader.prepareSlot(slotIndex);
			}
		} catch (Exception e) {
			Log.e("AldaRex - ACSSmartCardReader", "Undefined Exception", e);
		}
		return atr;
	}

	@Override
	public ArkResponseAPDU sendAPDU(byte[] apdu) throws AldaRexException {
		ArkResponseAPDU ret = null;
		// The reply lands in a fixed 600-byte buffer, and only the first dataReceived bytes go to
		// ArkResponseAPDU; any driver failure is logged and rethrown as AldaRexException.
		byte[] buff = new byte[600];
		try {
			int dataReceived;
			OctetString.getHexString(apdu, "utf-8");
			dataReceived = acsReader.transmit(slotIndex, apdu, apdu.length, buff);
			ret = new ArkResponseAPDU(buff, dataReceived);
			ret.getSW();
		} catch (Exception e) {
			Log.e("AldaRex - ACSSmartCardReader", "Cannot transmit data to reader", e);
			throw new AldaRexException("Cannot transmit data to reader", e);
		}
		return ret;
	}
}
