/*
 * Builds a frame echoing a payload: a 0xE0 header plus the low five bits of sendSeq, the length,
 * the payload, and an XOR checksum.
 */
package com.zalratec.device.apdu;

import com.lorrerex.ccid.util.Checksum;

final class DataFrameBuilder {
    static void buildDataFrame(final int sendSeq, final byte[] data, final int plen, byte[] out,int[] out_len)
    {   
        byte lrc;
        byte s_block;
        // The secure-channel decoder passes the received header here, so a received 0xC1 becomes
        // 0xE1.
        s_block = (byte)(( (0xE0)| ((sendSeq & 0x1f) << 0 ) ));

        out[0] = (byte)(0);
        out[1] = s_block;
        out[2] = (byte)(plen);
        if (plen != 0)
        {
            System.arraycopy(data, 0, out, 3, plen);
        }
        lrc = Checksum.xorChecksum(out, 3 + plen);
        out[3 + plen] = lrc;
        out_len[0] = 3 + plen + 1; // the LRC has to be in here
    }
}
