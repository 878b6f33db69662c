/*
 * Wraps a UsbSmartCardReader behind the SmartCardReader contract. The constructor opens the device
 * and throws on a nonzero status, so an instance exists only once open succeeded. powerOn connects
 * and stores the ATR, and iccPowerOff powers off. The powered flag these two set gates sendAPDU,
 * which refuses every command until powerOn has succeeded.
 */
package com.quarivik.aldarex.android.cardReader;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.obvario.protocol.UsbSmartCardReader;
import com.quarivik.aldarex.android.struc.ArkResponseAPDU;
import com.quarivik.aldarex.exceptions.AldaRexException;
import com.quarivik.aldarex.utils.OctetString;

public final class FeitianSmartCardReader extends SmartCardReader {

	private UsbSmartCardReader device;
	/**
	 * Boxed and null until the first power call; sendAPDU compares it with Boolean.TRUE, so null
	 * counts as unpowered.
	 */
	private Boolean powered;
	
    public FeitianSmartCardReader(UsbManager manager, UsbDevice device) throws Exception {
        super();
        this.usbManager = manager;
        this.usbDevice = device;
        this.setCardType(SmartCardReader.ESIGNATURE_TOKEN);
        this.cardReaderTypeId = SmartCardReader.SMARTCARD_READER_TYPE_FEITIAN;
	    initialize();
	}

    private void initialize() throws Exception {
    	device = new UsbSmartCardReader(usbManager, usbDevice);
        int status = device.open();
        if (status != 0) {
        	throw new Exception("open device error");
        }
    }

    @Override
    public byte[] getAtr() {
		if (atr == null) {
			atr = device.getAtr();
		}
		return atr;
    }

	@Override
	public String getReaderName() {
		return device.getReaderName();
	}

	@Override
	public void iccPowerOff() throws Exception {
    	// A nonzero return throws before the flag is cleared, so a failed power-off leaves powered
    	// unchanged.
    	int iRet_ = device.powerOff();
    	if (0 != iRet_) {
    		throw new Exception("Power On Failed");
    	}
    	powered = false;
	}

	@Override
	public byte[] powerOn() throws Exception {
    	int iRet_ = device.connect();
    	if (0 != iRet_) {
    		throw new Exception("Power On Failed");
    	}
		atr = device.getAtr();
		OctetString.getHexString(atr, "utf-8");
		powered = true;
		
		return atr;
	}

	@Override
	public ArkResponseAPDU sendAPDU(byte[] send) throws AldaRexException {
		
		if (!Boolean.TRUE.equals(powered)) {
			throw new AldaRexException("Power Off already");
		}
		OctetString.getHexString(send, "utf-8");
		
		// Only rcvLen_[0] is read back as the reply length, and the reply must fit 1024 bytes.
		// Return codes 0xF002 and 0xF001 become exceptions, and any other code still yields a
		// response.
		int[] rcvLen_    = new int[2];
    	byte[] rcvBuffer = new byte[1024];

        int iRet_ = device.transmit(send.length, send, rcvLen_, rcvBuffer);
        if (iRet_ == 0xF002) {
        	throw new AldaRexException("receive buffer not enough");
        } else if (iRet_ == 0xF001) {
        	throw new AldaRexException("trans apdu error");
        }
        return new ArkResponseAPDU(rcvBuffer, rcvLen_[0]);
	}
}
