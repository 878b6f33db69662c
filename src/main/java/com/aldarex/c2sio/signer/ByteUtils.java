/*
 * Static helpers that render bytes as uppercase hex and copy a slice of a byte array with an
 * inclusive end index, logging each call.
 */
package com.aldarex.c2sio.signer;

import android.util.Log;

import java.util.Arrays;

class ByteUtils
{
    private static final String logTag = "Helpers";

    private static final char[] hexDigits = "0123456789ABCDEF".toCharArray();

    public ByteUtils()
    {
    }

    public static String bytesToHex(byte[] bytes)
    {
        Log.d(logTag, "bytesToHexStr is called.");
        // Each byte becomes two characters, high nibble first; masking with 0xFF turns -1 into
        // 255, giving "FF".
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++)
        {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = hexDigits[v >>> 4];
            hexChars[i * 2 + 1] = hexDigits[v & 0x0F];
        }
        return new String(hexChars);
    }

    public static byte[] subArray(byte[] sourceByteArr, int firstIndex, int lastIndex)
    {
        Log.d(logTag, "subArray is called.");
        // lastIndex is inclusive while copyOfRange's end is exclusive, hence the +1; subArray(b,
        // 2, 4) returns the bytes at 2, 3 and 4.
        return Arrays.copyOfRange(sourceByteArr, firstIndex, lastIndex + 1);
    }
}
