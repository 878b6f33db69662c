package com.quarivik.aldarex.handlers;

import com.quarivik.aldarex.android.cardReader.SmartCardReader;
import com.quarivik.aldarex.android.struc.ArkResponseAPDU;
import com.quarivik.aldarex.exceptions.AldaRexException;

/**
 * Tells a national identity card (TCKK) from an e-signature card. Only the identity card holds
 * the DF KDU, so the card is a TCKK when it can select that DF under its master file. The card
 * must be powered on.
 */
public class TCKKHandler {

    public static TCKKHandler newInstance() {
        return new TCKKHandler();
    }

    public boolean isCardTypeTCKK(SmartCardReader reader) throws AldaRexException {
        // SELECT MF (3F00), then SELECT DF KDU, the same command as AndroidSigningDevice.selectDfKdu
        ArkResponseAPDU response = reader.sendAPDU(new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00, 0x00 });
        if (response == null || !response.isSuccessful()) {
            return false;
        }
        response = reader.sendAPDU(new byte[] { 0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3D, 0x02, 0x00 });
        return response != null && response.isSuccessful();
    }
}
