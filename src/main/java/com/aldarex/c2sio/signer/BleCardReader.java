/*
 * Adapts a SignManager session to the SignerCardReader contract: powerOn, iccPowerOff and sendAPDU
 * each forward one call to the session, log it, and map the response's result value onto a return
 * value or an AldaRexException. The ATR from the last successful powerOn is cached in a field and
 * served by getAtr, and the device name also serves as the reader name. The constructor only
 * stores its arguments and initialize is empty, so the session is used exactly as passed in.
 */
package com.aldarex.c2sio.signer;

import android.util.Log;

import com.quarivik.aldarex.android.struc.ArkResponseAPDU;
import com.quarivik.aldarex.exceptions.AldaRexException;

/**
 * Card reader backed by a SignManager session. Every operation turns a non-Success result into an
 * AldaRexException.
 */
public class BleCardReader extends SignerCardReader
{
    private final static String TAG = "ExampleCo_BLE_CardReader";

    /**
     * ATR cached from the most recent successful powerOn; null until one succeeds, and left as it
     * was when a later powerOn fails.
     */
    private byte[] atr;
    public String macAddress, deviceName;
    public SignManager session;

    public BleCardReader(String macAddress, String deviceName, SignManager session)
    {
        this.macAddress = macAddress;
        this.deviceName = deviceName;
        this.session = session;
        this.setConnectionType(2);
    }

    @Override
    public void initialize() throws AldaRexException {

    }

    @Override
    public byte[] getAtr()
    {
        // Does not query the session; it only reports the cached value, so it returns null before
        // the first successful powerOn.
        Log.i(TAG,"getAtr called.");
        Log.i(TAG, atr == null ? "Current atr is null." : "Current atr is '" + ByteUtils.bytesToHex(atr) + "'");
        return this.atr;
    }

    @Override
    public String getDeviceName()
    {
        return this.deviceName;
    }

    @Override
    public String getReaderName()
    {
        // Same value as getDeviceName: the reader is identified by the device name given at
        // construction.
        return deviceName;
    }

    @Override
    public void iccPowerOff() throws AldaRexException
    {
        Log.i(TAG, "iccPowerOff called.");
        try
        {
            PowerOffResponse rsp = this.session.powerOff();
            if (rsp.getResult() != PowerOffResponse.Result.Success)
            {
                Log.e(TAG,"PowerOff failed.");
                throw new AldaRexException("PowerOff failed.");
            }
            Log.e(TAG, "Success.");
            Log.i(TAG, "Power off command success.'");
        }
        catch (Exception e)
        {
            // Failures raised inside the try, whether from the session call or the result check,
            // are logged and rethrown wrapped in a new AldaRexException.
            Log.i(TAG, "Error while powerOff smart card. Message : '"
                    + e.getMessage()
                    + "'");
            throw new AldaRexException(e);
        }
    }

    @Override
    public byte[] powerOn() throws AldaRexException
    {
        Log.i(TAG, "powerOn called.");
        try
        {
            PowerOnResponse rsp = this.session.powerOn();
            // A missing card and a general failure get distinct messages but the same exception
            // type, so callers can tell them apart only by message text.
            if (rsp.getResult() == PowerOnResponse.Result.SmartCardMissing)
            {
                Log.e(TAG,"SmartCard is missing.");
                throw new AldaRexException("SmartCard is missing.");
            }
            else if (rsp.getResult() == PowerOnResponse.Result.Failed)
            {
                Log.e(TAG,"PowerOn failed.");
                throw new AldaRexException("PowerOn failed.");
            }
            else if (rsp.getResult() == PowerOnResponse.Result.Success)
            {
                Log.e(TAG, "Success.");
                // atr changes only on Success. The failure branches throw first, so the earlier
                // ATR stays.
                atr = rsp.getATR();
                Log.i(TAG, "Get ATR command success. Atr : '"
                        + ByteUtils.bytesToHex(atr)
                        + "'");
            }
            // A result matching none of the three checked values skips every branch and returns
            // the previously cached ATR, which may still be null.
            return atr;
        }
        catch (Exception e)
        {
            Log.i(TAG, "Error while powerOn smart card. Message : '"
                    + e.getMessage()
                    + "'");
            // Any failure in the try, including the result checks above, leaves as a new
            // AldaRexException wrapping the original.
            throw new AldaRexException(e);
        }
    }

    @Override
    public ArkResponseAPDU sendAPDU(byte[] apdu) throws AldaRexException
    {
        Log.i(TAG, "sendAPDU called.");
        try
        {
            Log.i(TAG, "Raw APDU Contents : '" + ByteUtils.bytesToHex(apdu) + "'");
            SendApduResponse rsp = this.session.sendApdu(apdu);
            if (rsp.getResult() == SendApduResponse.Result.SmartCardMissing)
            {
                Log.e(TAG,"SmartCard is missing.");
                throw new AldaRexException("SmartCard is missing.");
            }
            else if (rsp.getResult() == SendApduResponse.Result.Failed)
            {
                Log.e(TAG,"sendAPDU failed.");
                throw new AldaRexException("sendAPDU failed.");
            }
            else if (rsp.getResult() == SendApduResponse.Result.Success)
            {
                Log.e(TAG, "Success.");
                Log.i(TAG, "SendAPdu smartCard command success. Response : '" + ByteUtils.bytesToHex(rsp.getApduResponse()) + "'");
                // The length handed to ArkResponseAPDU is the full length of the reply array, so
                // the whole reply becomes the APDU response.
                return new ArkResponseAPDU(rsp.getApduResponse(), rsp.getApduResponse().length);
            }
        }
        catch (Exception e)
        {
            Log.e(TAG,"Error while sendApdu command. Message : '"
                    + e.getMessage()
                    + "'");
            throw new AldaRexException(e);
        }
        // Reached only when the result matches none of the three checked values, for example a
        // null result, so sendAPDU never returns null.
        Log.e(TAG,"Something went bad.");
        throw new AldaRexException("Something went bad.");
    }
}
