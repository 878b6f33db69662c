package com.obvario.protocol;

final class ResponseParser {
    static byte[] lengthTable = new byte[]{0, 1, 1, 2, 1, 2, 2, 3, 1, 2, 2, 3, 2, 3, 3, 4};
    // Fi and Di of ISO/IEC 7816-3, indexed by the high and low nibble of TA1 (0 = RFU)
    static int[] divisors = new int[]{372, 372, 558, 744, 1116, 1488, 1860, 0, 0, 512, 768, 1024, 1536, 2048, 0, 0};
    static int[] multipliers = new int[]{0, 1, 2, 4, 8, 16, 32, 64, 12, 20, 0, 0, 0, 0, 0, 0};

    ResponseParser() {
    }

    private static byte selectBetter(byte value1, byte value2) {
        float ratio1 = (float)multipliers[value1 & 15] / (float)divisors[value1 >> 4 & 15];
        float ratio2 = (float)multipliers[value2 & 15] / (float)divisors[value2 >> 4 & 15];
        return ratio1 <= ratio2 ? value1 : value2;
    }

    public static int getProtocol(ParsedResponse response) {
        return response.protocol;
    }

    public static int parse(byte[] data, int length, ParsedResponse response) {
        if (data == null || length < 2 || length > data.length) {
            return -1;
        }

        byte[] header = new byte[length];
        System.arraycopy(data, 0, header, 0, length);
        response.raw = new byte[length];
        System.arraycopy(data, 0, response.raw, 0, length);
        response.length = length;
        response.typeByte = header[0];
        response.flags = header[1];
        response.paramLength = response.flags & 15;
        byte mask = (byte)((response.flags & 0xFF) >> 4);
        int pos = 1;

        int rows;
        for(rows = 0; pos < length; ++rows) {
            if (rows >= response.slots.length) {
                return -1;
            }

            byte lowNibble = (byte)(mask & 15);
            if (lengthTable[(mask & 240) >> 4] + pos >= length) {
                return -1;
            }

            if (lengthTable[lowNibble & 15] + pos >= length) {
                return -1;
            }

            if ((lowNibble & 1) != 0) {
                response.slots[rows][0].value = header[++pos];
                response.slots[rows][0].present = true;
            } else {
                response.slots[rows][0].present = false;
            }

            if ((lowNibble & 2) != 0) {
                response.slots[rows][1].value = header[++pos];
                response.slots[rows][1].present = true;
            } else {
                response.slots[rows][1].present = false;
            }

            if ((lowNibble & 4) != 0) {
                response.slots[rows][2].value = header[++pos];
                response.slots[rows][2].present = true;
            } else {
                response.slots[rows][2].present = false;
            }

            if ((lowNibble & 8) == 0) {
                response.slots[rows][3].present = false;
                break;
            }

            response.slots[rows][3].value = header[++pos];
            mask = (byte)((response.slots[rows][3].value & 0xFF) >> 4);
            response.slots[rows][3].present = true;
        }

        if (response.slots[0][3].present) {
            response.protocol = response.slots[0][3].value & 15;
        } else {
            response.protocol = 0;
        }

        int idx;
        for(idx = 1; idx <= rows && idx < response.slots.length; ++idx) {
            if (response.slots[idx][0].present) {
                response.ifsc = response.slots[idx][0].value & 255;
                break;
            }
        }

        if (idx > rows || idx >= response.slots.length) {
            response.ifsc = 32;
        }

        ++pos;
        if (response.paramLength > response.payload.length || pos + response.paramLength > length) {
            return -1;
        }
        System.arraycopy(header, pos, response.payload, 0, response.paramLength);
        pos += response.paramLength;
        if (pos < length) {
            response.tail = new byte[length - pos];
            System.arraycopy(header, pos, response.tail, 0, response.tail.length);
        } else {
            response.tail = null;
        }

        return 0;
    }

    public static byte[] buildProtocolData(ParsedResponse response) {
        byte[] header;
        if (1 == getProtocol(response)) {
            header = new byte[]{17, 16, 0, 77, 0, 32, 0};
            if (response.slots[0][0].present) {
                header[0] = selectBetter(header[0], response.slots[0][0].value);
            }

            if (response.slots[2][0].present) {
                header[5] = response.slots[2][0].value;
            }

            if (response.slots[2][1].present) {
                header[3] = response.slots[2][1].value;
            }

            if (response.slots[0][2].present) {
                header[2] = response.slots[0][2].value;
            }

            if ((header[0] & 0xFF) > 0x96) {
                header[0] = -106;
            }

            return header;
        } else if (getProtocol(response) == 0) {
            header = new byte[]{17, 0, 0, 10, 0};
            if (response.slots[0][0].present) {
                header[0] = selectBetter(header[0], response.slots[0][0].value);
            }

            return header;
        } else {
            return null;
        }
    }
}
