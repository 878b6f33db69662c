/*
 * Adapts a javax.smartcardio CardTerminal, managed by a BluetoothTerminalManager, to the
 * SmartCardReader API. powerOn connects to the card once and caches its ATR, sendAPDU sends
 * commands over the card's basic channel and wraps each reply in an ArkResponseAPDU, and
 * disconnectBLE ends the session. The terminal and manager come from the constructor or the
 * setters and must be set before powerOn and disconnectBLE respectively.
 */
package com.aldarex.ext.devices;

import android.util.Log;

import com.obvario.smartcardio.BluetoothTerminalManager;
import com.quarivik.aldarex.android.cardReader.SmartCardReader;
import com.quarivik.aldarex.android.struc.ArkResponseAPDU;
import com.quarivik.aldarex.exceptions.AldaRexException;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

public class ACS_BLE_CardReader extends SmartCardReader
{
    private static final String LOG_TAG = "ACS BLE CardReader";
    private static final String CARD_READER_NAME = "ACS BLE Card Reader";
    private Card card;
    private CardTerminal terminal;
    private BluetoothTerminalManager mManager;
    /**
     * ATR from the last successful connect; null until powerOn succeeds and kept after
     * disconnectBLE.
     */
    private byte [] atr;

    public ACS_BLE_CardReader()
    {
        super();
        setConnectionType(2);
    }

    public ACS_BLE_CardReader(BluetoothTerminalManager btMgr, CardTerminal cardTerminal)
    {
        super();
        mManager = btMgr;
        terminal = cardTerminal;
        setConnectionType(2);
    }

    public void setBluetoothTerminalManager(BluetoothTerminalManager btMgr)
    {
        mManager = btMgr;
    }

    public void setCardTerminal(CardTerminal cardTerminal)
    {
        terminal = cardTerminal;
    }

    @Override
    public byte[] getAtr()
    {
        return atr;
    }

    @Override
    public byte[] powerOn() throws Exception
    {
        Log.i(LOG_TAG, "Powering on the card reader");

        // Connects only while no card is held, so repeated calls return the cached ATR without
        // touching the terminal; "*" lets javax.smartcardio use any protocol the card offers.
        if (card == null)
        {
            try
            {
                card = terminal.connect("*");
                atr = card.getATR().getBytes();
            }
            catch (Exception ex)
            {
                Log.e(LOG_TAG, "Cannot connect to the card in the card reader", ex);
                throw new AldaRexException("Cannot connect to the card in the card reader", ex);
            }
        }

        return atr;
    }

    /**
     * Does nothing, so the card stays connected until disconnectBLE.
     */
    @Override
    public void iccPowerOff() throws Exception
    {
    }

    public void disconnectBLE() throws AldaRexException
    {
        try
        {
            if (card != null)
            {
                // Resets the card on disconnect, then releases the terminal through the manager;
                // clearing card lets the next powerOn connect again.
                card.disconnect(true);
                mManager.disconnect(terminal);
                card = null;
            }
        }
        catch (Exception ex)
        {
            throw new AldaRexException(ex);
        }
    }

    @Override
    public ArkResponseAPDU sendAPDU(byte[] command) throws AldaRexException
    {
        ArkResponseAPDU resAPDU = null;
        try
        {
            // Needs a prior successful powerOn: with card still null the NullPointerException is
            // caught below and rethrown as AldaRexException like any transmit failure.
            ResponseAPDU resApdu = card.getBasicChannel().transmit(new CommandAPDU(command));
            resAPDU = new ArkResponseAPDU(resApdu.getBytes(), resApdu.getBytes().length);
        }
        catch (Exception ex)
        {
            Log.e(LOG_TAG, "Cannot send APDU command", ex);
            throw new AldaRexException("Cannot send APDU command", ex);
        }

        return resAPDU;
    }

    @Override
    public String getDeviceName()
    {
        return (terminal != null) ? terminal.getName() : CARD_READER_NAME;
    }

    @Override
    public String getReaderName()
    {
        return CARD_READER_NAME;
    }
}
