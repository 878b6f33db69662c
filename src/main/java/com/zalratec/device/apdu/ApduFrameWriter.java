/*
 * Builds an information frame: a zero byte, a header with the send-sequence parity at bit 6 and
 * the chain flag at bit 5, the payload length, the payload, then an XOR checksum of every earlier
 * byte.
 */
package com.zalratec.device.apdu;

import com.lorrerex.ccid.util.Checksum;

final class ApduFrameWriter {
    static void writeChainedFrame(final int sendSeq, final int chainBit, final byte[] prolog, final int plen, byte[] out,
            int[] out_len) {

        // The frame is assembled in a separate buffer because callers may pass the same array as
        // both prolog and out.
        final byte[] tempOut = new byte[259];
        tempOut[0] = 0;
        tempOut[1] = (byte)((sendSeq % 2 << 6) | ((chainBit & 1) << 5));
        tempOut[2] = (byte)(plen & 0xff);
        System.arraycopy(prolog, 0, tempOut, 3, plen);
        final byte lrc = Checksum.xorChecksum(tempOut, (3 + plen));
        tempOut[3 + plen] = lrc;
        /*
         * Copy this APDU frame to the output.
         */
        System.arraycopy(tempOut, 0, out, 0, plen + 4);
        out_len[0] = plen + 4;
    }
}
