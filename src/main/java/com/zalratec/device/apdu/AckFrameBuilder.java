package com.zalratec.device.apdu;

import com.lorrerex.ccid.util.Checksum;

final class AckFrameBuilder {
    // Build an ack frame
    static void buildAckFrame(final int recvseq, byte[] out, int[] out_len)
    {
        out[0] = (byte)0;
        out[1] = (byte)( (0x80)| ((recvseq & 1) << 4 ) );
        out[2] = (byte)0; // a length of 0
        out[3] = Checksum.xorChecksum(out, 3);
        // Total length 3 + 1 bytes
        out_len[0] = 3 + 1;
    }
}
