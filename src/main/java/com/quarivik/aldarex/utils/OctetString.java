/*
 * Converts between hex text and bytes: fromHexString reads pairs of hex digits, and getHexString
 * writes two lowercase digits and a space for each byte.
 */
package com.quarivik.aldarex.utils;

import android.util.Log;

public class OctetString {

    static final byte[] hexDigits = {'0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static byte[] fromHexString(String hexString) {
        // The integer division drops an odd trailing digit, so "abc" yields one byte, 0xab.
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++) {
            int high = Character.digit(hexString.charAt(2 * i), 16) << 4;
            result[i] = (byte) (Character.digit(hexString.charAt(2 * i + 1), 16) | high);
        }
        return result;
    }

    public static String getHexString(byte[] data, String string) {
        try {
            // generate hex string
            byte[] hexBytes = new byte[data.length * 3];
            int pos = 0;
            for (int b : data) {
                // Masks off sign extension, so byte 0xF0 becomes 240, not -16: 240 >>> 4 = 15
                // gives 'f', and 240 & 15 = 0 gives '0'.
                b &= 0xff;
                hexBytes[pos++] = hexDigits[b >>> 4];
                hexBytes[pos++] = hexDigits[b & 15];
                // Three slots per byte leave a trailing space, so {0x0a, 0xff} becomes "0a ff ".
                hexBytes[pos++] = (byte) ' ';
            }
            return string == null || string.isEmpty() ?
                    new String(hexBytes) :
                    new String(hexBytes, string);
        } catch (Exception ex) {
            Log.e("AldaRex", ex.getLocalizedMessage(), ex);
        }
        // Reached only after an exception, such as a null data array, so callers get an empty
        // string instead.
        return "";
    }
}
