/*
 * Parses an ATR as laid out in ISO/IEC 7816-3 into a ParsedResponse and derives from it the
 * parameter block for T=0 or T=1. parse walks the interface bytes level by level, each indicator
 * nibble telling which of TA, TB, TC and TD follow, then takes the protocol from TD1, an IFSC, the
 * historical bytes and any trailing bytes. buildProtocolData reads that result, so parse must run
 * first, and selectBetter decides between the default speed byte and the card's TA1.
 */
package com.obvario.protocol;

final class ResponseParser {
    static byte[] lengthTable = new byte[]{0, 1, 1, 2, 1, 2, 2, 3, 1, 2, 2, 3, 2, 3, 3, 4};
    // Fi and Di of ISO/IEC 7816-3, indexed by the high and low nibble of TA1 (0 = RFU)
    static int[] divisors = new int[]{372, 372, 558, 744, 1116, 1488, 1860, 0, 0, 512, 768, 1024, 1536, 2048, 0, 0};
    static int[] multipliers = new int[]{0, 1, 2, 4, 8, 16, 32, 64, 12, 20, 0, 0, 0, 0, 0, 0};

    ResponseParser() {
    }

    /**
     * Compares Di/Fi for the two bytes and keeps the smaller, the first on a tie: 0x11 gives 1/372
     * and 0x96 gives 32/512, so 0x11 wins; an RFU Fi nibble makes a zero divisor and an infinite
     * ratio, so a finite other byte wins.
     */
    private static byte selectBetter(byte value1, byte value2) {
        float ratio1 = (float)multipliers[value1 & 15] / (float)divisors[value1 >> 4 & 15];
        float ratio2 = (float)multipliers[value2 & 15] / (float)divisors[value2 >> 4 & 15];
        return ratio1 <= ratio2 ? value1 : value2;
    }

    public static int getProtocol(ParsedResponse response) {
        return response.protocol;
    }

    public static int parse(byte[] data, int length, ParsedResponse response) {
        // Fails with -1 on null, fewer than two bytes (TS and T0 are required) or a length past
        // the array end; the same -1 marks a truncated ATR or more than seven levels below.
        if (data == null || length < 2 || length > data.length) {
            return -1;
        }

        byte[] atr = new byte[length];
        System.arraycopy(data, 0, atr, 0, length);
        response.raw = new byte[length];
        System.arraycopy(data, 0, response.raw, 0, length);
        response.length = length;
        response.ts = atr[0];
        response.flags = atr[1];
        // The low nibble of T0 is the historical byte count and the high nibble the first
        // indicator mask; pos always points at the last byte read, starting at T0.
        response.historicalLength = response.flags & 15;
        byte mask = (byte)((response.flags & 0xFF) >> 4);
        int pos = 1;

        int rows;
        for(rows = 0; pos < length; ++rows) {
            if (rows >= response.interfaceBytes.length) {
                return -1;
            }

            byte lowNibble = (byte)(mask & 15);
            // Both checks reject a mask whose indicated bytes would run to or past the end of the
            // ATR.
            if (lengthTable[(mask & 240) >> 4] + pos >= length) {
                return -1;
            }

            if (lengthTable[lowNibble & 15] + pos >= length) {
                return -1;
            }

            // Bits 1, 2, 4 and 8 of the mask mark TA, TB, TC and TD of this level; each byte
            // present is read at ++pos.
            if ((lowNibble & 1) != 0) {
                response.interfaceBytes[rows][0].value = atr[++pos];
                response.interfaceBytes[rows][0].present = true;
            } else {
                response.interfaceBytes[rows][0].present = false;
            }

            if ((lowNibble & 2) != 0) {
                response.interfaceBytes[rows][1].value = atr[++pos];
                response.interfaceBytes[rows][1].present = true;
            } else {
                response.interfaceBytes[rows][1].present = false;
            }

            if ((lowNibble & 4) != 0) {
                response.interfaceBytes[rows][2].value = atr[++pos];
                response.interfaceBytes[rows][2].present = true;
            } else {
                response.interfaceBytes[rows][2].present = false;
            }

            // Without TD the walk ends with rows left at this level's index; with TD its high
            // nibble becomes the next level's mask.
            if ((lowNibble & 8) == 0) {
                response.interfaceBytes[rows][3].present = false;
                break;
            }

            response.interfaceBytes[rows][3].value = atr[++pos];
            mask = (byte)((response.interfaceBytes[rows][3].value & 0xFF) >> 4);
            response.interfaceBytes[rows][3].present = true;
        }

        // The protocol is the low nibble of TD1, else 0; for 3B 80 01 00, TD1 is 01, so T=1 with
        // no historical bytes and a one-byte tail of 00.
        if (response.interfaceBytes[0][3].present) {
            response.protocol = response.interfaceBytes[0][3].value & 15;
        } else {
            response.protocol = 0;
        }

        int idx;
        // IFSC is the first TA present from level 2 on, read unsigned; it is 32 when none is
        // found.
        for(idx = 1; idx <= rows && idx < response.interfaceBytes.length; ++idx) {
            if (response.interfaceBytes[idx][0].present) {
                response.ifsc = response.interfaceBytes[idx][0].value & 255;
                break;
            }
        }

        if (idx > rows || idx >= response.interfaceBytes.length) {
            response.ifsc = 32;
        }

        // Steps past the last interface byte to the first historical byte; for 3B 02 14 50 that is
        // index 2, the historical bytes are 14 50 and there is no tail.
        ++pos;
        if (response.historicalLength > response.historicalBytes.length || pos + response.historicalLength > length) {
            return -1;
        }
        System.arraycopy(atr, pos, response.historicalBytes, 0, response.historicalLength);
        pos += response.historicalLength;
        // Bytes after the historical ones, such as a check byte, go to tail, which is null when
        // there are none.
        if (pos < length) {
            response.tail = new byte[length - pos];
            System.arraycopy(atr, pos, response.tail, 0, response.tail.length);
        } else {
            response.tail = null;
        }

        return 0;
    }

    /**
     * T=1 starts from a seven-byte default and T=0 from a five-byte one, both with 0x11 as the
     * first byte; any other protocol returns null.
     */
    public static byte[] buildProtocolData(ParsedResponse response) {
        byte[] protocolData;
        if (1 == getProtocol(response)) {
            protocolData = new byte[]{17, 16, 0, 77, 0, 32, 0};
            // The card's TA1 replaces 0x11 only if selectBetter prefers it, TC1 fills byte 2, and
            // TB3 and TA3 fill bytes 3 and 5.
            if (response.interfaceBytes[0][0].present) {
                protocolData[0] = selectBetter(protocolData[0], response.interfaceBytes[0][0].value);
            }

            if (response.interfaceBytes[2][0].present) {
                protocolData[5] = response.interfaceBytes[2][0].value;
            }

            if (response.interfaceBytes[2][1].present) {
                protocolData[3] = response.interfaceBytes[2][1].value;
            }

            if (response.interfaceBytes[0][2].present) {
                protocolData[2] = response.interfaceBytes[0][2].value;
            }

            // Caps the first byte at 0x96 unsigned: TA1 0xA0 has Di nibble 0 and so ratio 0,
            // selectBetter picks it, and the cap turns it into 0x96, which is -106 as a signed
            // byte.
            if ((protocolData[0] & 0xFF) > 0x96) {
                protocolData[0] = -106;
            }

            return protocolData;
        } else if (getProtocol(response) == 0) {
            protocolData = new byte[]{17, 0, 0, 10, 0};
            if (response.interfaceBytes[0][0].present) {
                protocolData[0] = selectBetter(protocolData[0], response.interfaceBytes[0][0].value);
            }

            return protocolData;
        } else {
            return null;
        }
    }
}
