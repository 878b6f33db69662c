package com.quarivik.aldarex.android.struc;

import android.util.Log;

import com.quarivik.aldarex.utils.OctetString;

/**
 * A response APDU is the data bytes followed by a two-byte status word, SW1 then SW2.
 */
public class ArkResponseAPDU {
    
    private byte[] apduBytes = null;

    /**
     * Constructor for ArkResponseAPDU.
     * @param array The array containing the bytes of the response APDU.
     * @param length The length of the response bytes.
     */
    public ArkResponseAPDU (byte[] array, int length) {
        // A null array or a zero length leaves apduBytes null. getSW1 and getSW2 then return 0,
        // getSW returns "", and getData and getNr need a stored response. The length must not
        // exceed array.length, or arraycopy throws.
        if (array != null) {
            if (length != 0) {
                apduBytes = new byte[length];
                System.arraycopy(array, 0, apduBytes, 0, length);
                
                try {
                    OctetString.getHexString(apduBytes, "utf-8");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Bytes of the response.
     * @return the bytes array.
     */
    public byte[] getBytes() {
        return this.apduBytes;
    }
    
    /**
     * The data of the response
     * @return The data of the response without the SW
     */
    public byte[] getData() {
        // For the response 01 02 03 90 00 this returns 01 02 03. The response must be at least two
        // bytes long.
        byte[] data = new byte[this.apduBytes.length - 2];
        System.arraycopy(this.apduBytes, 0, data, 0, data.length);
        return data;
    }
    
    /**
     * The number of bytes of the DATA of the response
     * @return The length of data excluding the SW
     */
    public int getNr() {
        return this.apduBytes.length - 2;
    }
    
    /**
     * The hex string representation of the SW of the response
     * @return the status word in hex string
     */
    public String getSW() {
        
        String sw = "";
        if (this.apduBytes != null) {
            // Get the last two bytes of APDU which is the SW
            byte[] swBytes = new byte[2];
            System.arraycopy(this.apduBytes, this.apduBytes.length - 2, swBytes, 0, swBytes.length);
            try {
                sw = OctetString.getHexString(swBytes, "utf-8");
            } catch (Exception e){
                sw = null;
            }
        }
        return sw;
    }
    
    /**
     * Get the SW1 of the response.
     * @return SW1 of the response
     */
    public int getSW1() {
        if (this.apduBytes == null)
            return 0;
        // The byte is sign-extended, so SW1 0x90 comes back as -112.
        return this.apduBytes[this.apduBytes.length - 2];
    }

    /**
     * Get the SW2 of the response.
     * @return SW2 of the response
     */
    public int getSW2() {
        if (this.apduBytes == null)
            return 0;
        return this.apduBytes[this.apduBytes.length - 1];
    }

    /**
     * Check if the APDU response is successful
     * @return True if the SW = 0x9000
     */
    public boolean isSuccessful() {
        // The cast makes 0x90 match the sign-extended SW1. Only 90 00 counts as success, so 61 xx
        // or 6A 82 give false.
        return (this.getSW1() == (byte) 0x90 && this.getSW2() == 0);
    }
    
    /**
     * Hex string representation of the whole Response Data
     * @return Hex string containing DATA and SW of the response
     */
    @Override
    public String toString() {
        
        String str = null;
        try {
            str = OctetString.getHexString(this.apduBytes, "utf-8");
        } catch (Exception e) {
            Log.e("ArkResponseAPDU", "Cannot provide HEX String of apdu");
            str = null;
        }
        return str;
    }
    
}
