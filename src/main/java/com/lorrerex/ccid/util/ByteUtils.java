/*
 * Static byte helpers: one packs an int into a buffer, and the other formats bytes as hex text.
 */
package com.lorrerex.ccid.util;

public final class ByteUtils {

    /**
     * Writes val little-endian into indices 1 to 4, leaving index 0 untouched. For example,
     * 0x12345678 gives 78 56 34 12, and the buffer needs at least 5 bytes.
     */
    public static void putIntLe(int val, byte[] buffer) {
        buffer[1] = (byte) (val & 0xff);
        buffer[2] = (byte) (val >> 8 & 0xff);
        buffer[3] = (byte) (val >> 16 & 0xff);
        buffer[4] = (byte) (val >> 24 & 0xff);
    }

    public static String hexDump(byte[] buf, int cnt) {
        String res = "";
        String result = "";

        if(buf != null && buf.length > 0) {
            if (cnt > buf.length) {
                cnt = buf.length;
            }
            for (int i = 0; i < cnt; i++) {
                res = Integer.toHexString(buf[i] & 0xff);
                // Pads to two digits, so {0x0A, 0xFF} becomes "0a ff ".
                if (res.length() < 2) {
                    result += 0;
                }
                result += res + " ";
            }
        }
        else
            return null;
        return result;
    }
}
