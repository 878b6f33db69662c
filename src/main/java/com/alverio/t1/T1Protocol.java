/*
 * Parses an answer-to-reset into timing and block parameters, then frames commands and runs a
 * block-exchange state machine over two 288-byte buffers. parseParams fills state, including the
 * reversed flag, edcType and ifsc, which stageSend, stageReceive, buildFrame and parseResponse
 * read afterwards. stageSend and buildFrame append outgoing bytes to outBuffer at writeOffset,
 * while replies are read from inBuffer up to receivedLength. buildFrame and parseResponse
 * alternate: buildFrame writes the block chosen by chainState.phase, and parseResponse checks the
 * reply and picks the next phase, returning 0xC0000016 while another round is needed. Status codes
 * are ints that throwForError turns into exceptions.
 */
package com.alverio.t1;

import java.util.Arrays;

/**
 * T1 transport protocol implementation.
 *
 * Provides ISO/IEC 7816-3 T1 protocol services including ATR parameter parsing,
 * block framing, error detection, and chaining.
 */
final class T1Protocol {

    /**
     * Looked up by a 4-bit rate code. A zero entry marks a code that parseParams rejects or steps
     * past, and nonzero values act as the divisor in the rate and etu computations.
     */
    private static int[] fiTable;
    /**
     * Looked up by the other 4-bit rate code. Zero entries are invalid, and nonzero values act as
     * the multiplier in the same computations.
     */
    private static int[] diTable;

    static {
        fiTable = new int[16];
        fiTable[0] = 372;
        fiTable[1] = 372;
        fiTable[2] = 558;
        fiTable[3] = 744;
        fiTable[4] = 1116;
        fiTable[5] = 1488;
        fiTable[6] = 1860;
        fiTable[9] = 512;
        fiTable[10] = 768;
        fiTable[11] = 1024;
        fiTable[12] = 1536;
        fiTable[13] = 2048;

        diTable = new int[16];
        diTable[1] = 1;
        diTable[2] = 2;
        diTable[3] = 4;
        diTable[4] = 8;
        diTable[5] = 16;
        diTable[6] = 32;
        diTable[7] = 64;
        diTable[8] = 12;
        diTable[9] = 20;
    }

    public int errorCode;
    public boolean chainingActive;

    public TPDU tpdu;
    public APDU apdu;

    /**
     * Supplies the default clock, default wait time and rate ceiling that parseParams reads, and
     * receives the variant it selects.
     */
    public ClockConfig clockConfig = new ClockConfig();
    /**
     * Filled by parseParams from the raw answer-to-reset. Its blockParams and reversed flag then
     * govern framing in the later calls.
     */
    public SessionState state = new SessionState();

    public byte[] outBuffer = new byte[288];
    /**
     * stageReceive and parseResponse both convert this buffer in place when reversed is set, so
     * running both on the same reply would undo the conversion.
     */
    public byte[] inBuffer = new byte[288];
    public int writeOffset;
    public int receivedLength;

    /**
     * Carries the caller's command in rxBuffer/rxLength and the reply capacity, and receives the
     * assembled reply in payload/payloadLength.
     */
    public FrameBuffer frame = new FrameBuffer();
    private BlockInfo blockInfo = new BlockInfo();
    /**
     * Holds the phase, sequence bits, retry counters and chunk cursor that persist between
     * buildFrame and parseResponse calls.
     */
    public ChainState chainState = new ChainState();

    /**
     * Writes (verify == false) or checks (verify == true) the epilogue of the block at offset:
     * CRC-16 when bit 0 of edcType is set, otherwise an XOR checksum.
     */
    private static boolean computeEdc(byte[] data, int offset, int edcType, boolean verify) {
        int pos;
        int ok = 1;
        // The length byte's value plus three header bytes is the span the check covers, and the
        // check bytes go right after it. For a length byte of 1, len is 4 and the check starts at
        // offset + 4.
        int len = (data[offset + 2] & 0xff) + 3;
        if ((edcType & 1) != 0) {
            int crc = 0;
            // Two 16-entry nibble tables, rebuilt on every call, stand in for a 256-entry table:
            // each byte is folded in through one low-nibble and one high-nibble lookup.
            int crcLow[] = new int[16];
            crcLow[1] = 49345;
            crcLow[2] = 49537;
            crcLow[3] = 320;
            crcLow[4] = 49921;
            crcLow[5] = 960;
            crcLow[6] = 640;
            crcLow[7] = 49729;
            crcLow[8] = 50689;
            crcLow[9] = 1728;
            crcLow[10] = 1920;
            crcLow[11] = 51009;
            crcLow[12] = 1280;
            crcLow[13] = 50625;
            crcLow[14] = 50305;
            crcLow[15] = 1088;

            int crcHigh[] = new int[16];
            crcHigh[1] = 52225;
            crcHigh[2] = 55297;
            crcHigh[3] = 5120;
            crcHigh[4] = 61441;
            crcHigh[5] = 15360;
            crcHigh[6] = 10240;
            crcHigh[7] = 58369;
            crcHigh[8] = 40961;
            crcHigh[9] = 27648;
            crcHigh[10] = 30720;
            crcHigh[11] = 46081;
            crcHigh[12] = 20480;
            crcHigh[13] = 39937;
            crcHigh[14] = 34817;
            crcHigh[15] = 17408;

            for (pos = 0; pos < len; pos++) {
                // The index mixes the low byte of the running CRC with the next data byte. The
                // CRC's high byte is then shifted down and both nibble entries are XORed in.
                int indexB = (crc ^ (data[offset + pos] & 0xff)) & 0xff;
                crc = (crcLow[(indexB & 0xf)] ^ (crc >> 8)) ^ crcHigh[(indexB >> 4)];
            }
            pos = offset + len;
            if (!verify) {
                // The CRC is stored high byte first, and the verify branch compares in that same
                // order.
                data[pos] = (byte) (crc >> 8);
                data[pos + 1] = (byte) crc;
            } else if (crc != ((data[pos + 1] & 0xff) | ((data[pos] & 0xff) << 8))) {
                ok = 0;
            }
        } else {
            // Longitudinal XOR of all len bytes, seeded with the first. Example: bytes 00 C1 01 20
            // fold to 0xE0, which is written as the single check byte.
            int crc = data[offset] & 0xff;
            for (pos = 1; pos < len; pos++) {
                crc = crc ^ (data[offset + pos] & 0xff);
            }
            pos = offset + len;
            if (!verify) {
                data[pos] = (byte) crc;
            } else if (crc != (data[pos] & 0xff)) {
                ok = 0;
            }
        }
        // When writing, the result is always true; only verification can return false.
        return ok == 1;
    }

    /** Converts bytes between direct and inverse convention: bit order reversed and inverted. */
    private static void reverseBits(byte[] data, int offset, int length) {
        // Converts in place, and applying it twice restores the original bytes. Example: 0x03
        // reverses to 0xC0 and inverts to 0x3F.
        for (int pos = 0; pos < length; pos++) {
            byte newData = 0;
            for (int bit = 0; bit < 8; bit++) {
                if ((data[offset + pos] & (1 << bit)) != 0) {
                    newData |= 1 << (7 - bit);
                }
            }
            data[offset + pos] = (byte) (~newData);
        }
    }

    /**
     * Maps a status code to its exception. Zero and any unlisted code, including the 0xC0000016
     * that parseResponse returns, return normally.
     */
    public static void throwForError(int value) throws ProtocolException {
        switch (value) {
            case 0x80000005:
                throw new InvalidLengthException();
            case 0xC000000D:
                throw new IllegalArgumentException();
            case 0xC0000014:
                throw new FrameFormatException();
            case 0xC0000023:
                throw new BufferTooSmallException();
            case 0xC000009E:
                throw new UnsupportedBlockException();
            case 0xC00000E5:
                throw new WaitTimeoutException();
            case 0xC0000184:
                throw new SequenceException();
            case 0xC0000186:
                throw new ParameterException();
        }
    }

    /**
     * Computed by repeated doubling: zero or negative exponents give 1, and 13 gives 8192. Callers
     * pass at most 15.
     */
    private static int powerOfTwo(int exponent) {
        int result = 1;
        while (exponent > 0) {
            result *= 2;
            exponent = exponent - 1;
        }
        return result;
    }

    /**
     * Parses state.raw as an answer-to-reset. It returns 0, or the code that throwForError maps to
     * FrameFormatException or IllegalArgumentException, and sets bit 0x10000 in state.flags only
     * on success.
     */
    public final int parseParams() {
        int status = 0;
        byte[] raw = state.raw;
        int totalLength = state.rawLength;
        // Bounds interface-byte reads when rawLength claims more bytes than the array holds.
        int rawEnd = Math.min(totalLength, raw.length);
        byte[] ta = new byte[4];
        byte[] tb = new byte[4];
        byte[] tc = new byte[4];
        byte[] td = new byte[4];
        // At least the leading byte and the format byte are needed.
        if (totalLength < 2) {
            return 0xC0000014;
        }
        // 0x3B and 0x3F are accepted as they are. 0x03 is taken as the inverse-convention form,
        // and the whole buffer is converted first, which turns that byte into 0x3F.
        if ((raw[0] == 0x3b) || (raw[0] == 0x3f) || (raw[0] == 0x03)) {
            if (raw[0] == 0x03) {
                state.reversed = true;
                reverseBits(state.raw, 0, state.rawLength);
            } else {
                state.reversed = false;
            }
            // totalLength now counts the bytes after the first. Each consumed byte is subtracted,
            // and whatever is left must match the declared trailing count.
            totalLength = totalLength - 1;
            byte tckValue = 0x00;
            // XOR over every byte after the first, including any final check byte; a valid check
            // byte makes this zero.
            for (int pos = 0; pos < totalLength; pos++) {
                tckValue = (byte) (tckValue ^ raw[pos + 1]);
            }
            state.flags = 0;
            Arrays.fill(ta, (byte) 0);
            Arrays.fill(tb, (byte) 0);
            Arrays.fill(tc, (byte) 0);
            Arrays.fill(td, (byte) 0);
            // Defaults for absent bytes: 0x11 splits into rate codes 1 and 1, and 0x25 gives
            // protocolMode 0 and a timeout of 5 × 10 = 50. The value 10 is the default for tc[1].
            ta[0] = 0x11;
            tb[0] = 0x25;
            tc[1] = 0x0a;
            // The low nibble is the number of trailing bytes copied into state.params. The high
            // nibble flags which of ta/tb/tc/td follow for the first group.
            state.paramLength = raw[1] & 0x0f;
            byte formatByte = (byte) (raw[1] & 0xf0);
            int rawIndex = 2;
            int didLength = 0;
            int protocolFlags = 0;
            int hasSecondFD = 0;
            totalLength = totalLength - 1;
            // At most four groups are read. Each present td supplies the next group's presence
            // bits and, in its low nibble, a protocol number.
            for (int i = 0; i < 4; i++) {
                // Checks that all bytes flagged for this group lie inside the array before any is
                // read. Example: presence nibble 0xD0 (three bits) at rawIndex 2 needs rawEnd of
                // at least 5.
                if (rawIndex + Integer.bitCount(formatByte & 0xf0) > rawEnd) {
                    status = 0xC0000014;
                    break;
                }
                if ((formatByte & 0x10) != 0) {
                    // A ta in the second group sets hasSecondFD, which later selects variant 6 and
                    // sizes maxFrame.
                    if (i == 1) {
                        hasSecondFD = 1;
                    }
                    ta[i] = raw[rawIndex];
                    rawIndex++;
                    totalLength = totalLength - 1;
                }
                if ((formatByte & 0x20) != 0) {
                    tb[i] = raw[rawIndex];
                    rawIndex++;
                    totalLength = totalLength - 1;
                }
                if ((formatByte & 0x40) != 0) {
                    tc[i] = raw[rawIndex];
                    rawIndex++;
                    totalLength = totalLength - 1;
                }
                if ((formatByte & 0x80) != 0) {
                    formatByte = (byte) (raw[rawIndex] & 0xf0);
                    td[i] = (byte) (raw[rawIndex] & 0x0f);
                    rawIndex++;
                    totalLength = totalLength - 1;
                    // protocolFlags keeps one bit per protocol number, so didLength counts each
                    // distinct protocol once.
                    if ((1 << td[i] & protocolFlags) == 0) {
                        didLength++;
                    }
                    protocolFlags = protocolFlags | (1 << td[i]);
                } else {
                    break;
                }
            }
            // A TCK byte is present only when a protocol other than T=0 is indicated
            if ((status == 0) && (protocolFlags & 0xfffffffe) != 0) {
                // The check byte is removed from the count, and the XOR over everything after the
                // first byte must then be zero.
                totalLength = totalLength - 1;
                if (tckValue != 0) {
                    status = 0xC0000014;
                }
            }
            // What remains must equal the declared trailing-byte count. Example: 3B 00 leaves 2 −
            // 1 − 1 = 0, which matches a count of 0.
            if (!((status != 0) || (totalLength >= 0 && totalLength == state.paramLength))) {
                status = 0xC0000014;
            }
            // On failure an inverse-convention buffer is converted back, leaving state.raw as it
            // was received.
            if (status != 0) {
                if (state.reversed) {
                    reverseBits(raw, 0, state.rawLength);
                    state.reversed = false;
                }
                return status;
            }
            System.arraycopy(raw, rawIndex, state.params, 0, state.paramLength);
            // The first group's ta, tb and tc, or their defaults, give the rate codes, mode bits,
            // timeout and extra guard time.
            state.fiCode = (ta[0] & 0xf0) >> 4;
            state.diCode = (ta[0] & 0x0f);
            state.protocolMode = (tb[0] & 0xc0) >> 6;
            // A nonzero tb from the second group overrides the timeout derived from the low five
            // bits of the first tb.
            state.timeout = ((tb[1] & 0xff) != 0) ? (tb[1] & 0xff) : (tb[0] & 0x1f) * 10;
            state.extraGuardTime = tc[0] & 0xff;
            // Codes whose table entry is zero are rejected, for example fi code 7 or di code 0.
            if ((fiTable[state.fiCode] == 0) || (diTable[state.diCode] == 0)) {
                status = 0xC0000014;
            }
            if (status == 0) {
                // Mode 0 ignores the card's codes and uses indices 1/1 with the default wait time.
                // Other modes pick indices and search for a rate no higher than maxClockKhz.
                state.timing.clockKhz = clockConfig.defaultClockKhz;
                if (state.timing.mode == 0) {
                    state.timing.fiIndex = 1;
                    state.timing.diIndex = 1;
                    state.timing.waitTime = clockConfig.defaultWaitTime;
                } else {
                    if (state.timing.mode == 1) {
                        // Mode 1 takes the card's codes. Other nonzero modes keep the indices
                        // already in state.timing, which are range-checked here.
                        state.timing.fiIndex = state.fiCode;
                    }
                    if ((state.timing.fiIndex < 0) || (state.timing.fiIndex > 15) || (fiTable[state.timing.fiIndex] == 0)) {
                        return 0xC000000D;
                    }
                    // The search lowers di until the rate fits. If nothing fits, it lowers fi and
                    // tries again, and reaching 1/1 falls back to the default wait time, which
                    // ends the loop.
                    do {
                        if (state.timing.mode == 1) {
                            state.timing.diIndex = state.diCode;
                        }
                        if ((state.timing.diIndex < 0) || (state.timing.diIndex > 15) || (diTable[state.timing.diIndex] == 0)) {
                            return 0xC000000D;
                        }
                        state.timing.waitTime = 0;
                        // di index 1 is never evaluated here; that case is covered by the 1/1
                        // fallback or by lowering fi.
                        while (state.timing.diIndex > 1) {
                            if ((fiTable[state.timing.fiIndex] != 0) && (diTable[state.timing.diIndex] != 0)) {
                                // Example: clockKhz 4000, di entry 4 and fi entry 372 give
                                // 4,000,000 × 4 / 372 = 43010, which is accepted only if it does
                                // not exceed maxClockKhz.
                                int timing = (state.timing.clockKhz * 1000) * diTable[state.timing.diIndex] / fiTable[state.timing.fiIndex];
                                if (timing <= clockConfig.maxClockKhz) {
                                    state.timing.waitTime = timing;
                                    break;
                                }
                            }
                            state.timing.diIndex = state.timing.diIndex - 1;
                        }
                        if ((state.timing.fiIndex == 1) && (state.timing.diIndex == 1)) {
                            state.timing.waitTime = clockConfig.defaultWaitTime;
                            break;
                        }
                        // No rate fitted for this fi, so fi steps down. In mode 1, di is reset to
                        // the card's code on the next pass.
                        if (state.timing.waitTime == 0) {
                            state.timing.fiIndex = state.timing.fiIndex - 1;
                        }
                    } while (state.timing.waitTime == 0);
                }
                // The quotient is rounded down and then incremented. Example: fi 372, di 1 and a
                // 4000 kHz clock give 372,000,000 / 4,000,000 = 93, plus 1 = 94.
                state.etu = (fiTable[state.timing.fiIndex] * 1000000 / (diTable[state.timing.diIndex] * state.timing.clockKhz * 1000)) + 1;
                state.guardTime = 0;
                // Values 0 and 255 leave guardTime at 0 and record 2 or 1 in timing.paramLength
                // instead. Other values are scaled by etu, for example 2 × 94 = 188.
                if (state.extraGuardTime == 0) {
                    state.timing.paramLength = 2;
                } else if (state.extraGuardTime == 255) {
                    state.timing.paramLength = 1;
                } else {
                    state.guardTime = state.extraGuardTime * state.etu;
                }
                // Variant 6 is chosen when the second group has a ta, or when at most one protocol
                // is listed and the rate codes are 1/1; otherwise variant 5.
                if ((hasSecondFD != 0) || (didLength <= 1 && state.fiCode == 1 && state.diCode == 1)) {
                    clockConfig.variant = 6;
                } else {
                    clockConfig.variant = 5;
                }
                // When the first td names protocol 0 or is absent, bit 0 is set and the delay
                // comes from tc[1]. Example: WI 10, etu 94 and di index 1 give 10 × 960 × 94 × 1 +
                // 1 = 902401.
                if (td[0] == 0) {
                    state.flags = state.flags | 1;
                    state.dataRate.waitingInteger = tc[1];
                    // For di indices 1 to 5 the multiplier is 2^(index−1), which matches the table
                    // entries. Outside that range the table value is used directly.
                    if ((state.timing.diIndex <= 0) || (state.timing.diIndex >= 6)) {
                        state.dataRate.delayMicros = (state.dataRate.waitingInteger * 960 * state.etu * diTable[state.timing.diIndex]) + 1;
                    } else {
                        state.dataRate.delayMicros = (state.dataRate.waitingInteger * 960 * state.etu * powerOfTwo(state.timing.diIndex - 1)) + 1;
                    }
                }
                // Bit 1 means some td named protocol 1. The block parameters come from the group
                // introduced by the last td in the first run of 1s.
                if ((protocolFlags & 2) != 0) {
                    int idx;
                    for (idx = 0; (idx < 4) && (td[idx] != 1); idx++) {
                    }
                    for (; (idx < 4) && (td[idx] == 1); idx++) {
                    }
                    // If that run reaches the fourth td, no following group exists and the answer
                    // is rejected.
                    if (idx == 4) {
                        status = 0xC0000014;
                    }
                    if (status == 0) {
                        state.flags = state.flags | 2;
                        // Absent or zero values fall back to 32, 13 and 4. Bit 0 of edcType
                        // selects CRC over XOR in computeEdc.
                        state.blockParams.ifsc = ((ta[idx] & 0xff) != 0) ? (ta[idx] & 0xff) : 32;
                        state.blockParams.cwi = ((tb[idx] & 0x0f) != 0) ? (tb[idx] & 0x0f) : 13;
                        state.blockParams.bwi = (((tb[idx] & 0xf0) >> 4) != 0) ? ((tb[idx] & 0xf0) >> 4) : 4;
                        state.blockParams.edcType = tc[idx] & 1;
                        // With the defaults and etu 94, cwt = (8192 + 11) × 94 + 1 = 771083 and
                        // bwt = 16 × 1,000,000 / 10 + 1 + 94 × 11 = 1601035.
                        state.blockParams.cwtEtu = (powerOfTwo(state.blockParams.cwi) + 11) * state.etu + 1;
                        state.blockParams.bwtEtu = ((powerOfTwo(state.blockParams.bwi) * 1000000) / 10) + 1 + state.etu * 11;
                    }
                }
                if (status == 0 && clockConfig.variant == 6) {
                    if (hasSecondFD != 0) {
                        state.maxFrame = 1 << (ta[1] & 15);
                    } else {
                        state.maxFrame = state.flags;
                    }
                }
            }
        } else {
            // Any other first byte is rejected without converting the buffer.
            status = 0xC0000014;
        }
        if (status == 0) {
            state.flags = state.flags | 0x10000;
        }
        return status;
    }

    /**
     * Appends the caller's command from frame.rxBuffer to outBuffer at writeOffset. A 4-byte
     * command is padded to 5 bytes, and the length byte of longer commands is checked.
     */
    public final int stageSend() {
        int status = 0;
        // Lengths must be 4 to 288: an oversize command returns the InvalidLengthException code
        // and an undersize one the IllegalArgumentException code.
        if (frame.rxLength > 288) {
            return 0x80000005;
        }
        if (frame.rxLength < 4) {
            return 0xC000000D;
        }
        System.arraycopy(frame.rxBuffer, 0, outBuffer, writeOffset, frame.rxLength);
        // startOffset records where this command began, for the length check and the conversion
        // below.
        int startOffset = writeOffset;
        writeOffset = writeOffset + frame.rxLength;
        if (frame.rxLength <= 5) {
            blockInfo.lengthByte = 0;
            // A bare 4-byte command gets a zero length byte appended, making 5 bytes; a 5-byte
            // command is kept as is with lengthByte 0.
            if (frame.rxLength == 4) {
                outBuffer[startOffset + 4] = 0;
                writeOffset = writeOffset + 1;
            }
        } else {
            // Byte 4 must equal the number of bytes after it, so a 7-byte command needs 2 there.
            blockInfo.lengthByte = outBuffer[startOffset + 4] & 0xff;
            if (blockInfo.lengthByte != frame.rxLength - 5) {
                return 0xC000000D;
            }
        }
        // Only the bytes just appended are converted, so earlier content in outBuffer is left
        // alone.
        if (state.reversed) {
            reverseBits(outBuffer, startOffset, writeOffset - startOffset);
        }
        return status;
    }

    /**
     * Replies shorter than 2 bytes get the ParameterException code, and those larger than
     * frame.capacity get the BufferTooSmallException code.
     */
    public final int stageReceive() {
        int status = 0;
        if (receivedLength < 2) {
            status = 0xC0000186;
        }
        if (status == 0 && frame.capacity < receivedLength) {
            status = 0xC0000023;
        }
        if (status == 0) {
            // The conversion is in place, so inBuffer holds direct-convention bytes afterwards.
            if (state.reversed) {
                reverseBits(inBuffer, 0, receivedLength);
            }
            System.arraycopy(inBuffer, 0, frame.payload, 0, receivedLength);
            frame.payloadLength = receivedLength;
        }
        return status;
    }

    /**
     * Emits one block for chainState.phase at outBuffer[writeOffset], appends its check bytes and
     * advances writeOffset. parseResponse then reads the reply and sets the phase for the next
     * call.
     */
    public final int buildFrame() {
        Frame response = new Frame();
        int status = 0;
        // started is cleared only by parseResponse, so a second buildFrame without a parseResponse
        // in between restarts from phase 0.
        if (chainState.started) {
            chainState.phase = 0;
        }
        chainState.started = true;
        // Cases without break fall through. Phase 0 marks 0xC1 and runs the setup of phases 1 and
        // 4 before building the 0xC1 block, while phase 1 or 4 continues into case 0x02 and sends
        // the first data chunk.
        switch (chainState.phase) {
            case 0x00:
                chainState.phase = 0xC1;
            case 0x01:
                chainState.retryCount = 0;
                if (chainState.buffer != null) {
                    chainState.buffer = null;
                }
                if (frame.capacity < 2) {
                    return 0xC0000023;
                }
                // The reply accumulation buffer is sized to frame.capacity, and parseResponse
                // drops it when an exchange ends.
                chainState.buffer = new byte[frame.capacity];
            case 0x04:
                // Sending restarts at offset 0 of rxBuffer, with chunks limited by the card's
                // ifsc.
                chainState.remaining = frame.rxLength;
                chainState.offset = 0;
                chainState.received = 0;
                chainState.limit = state.blockParams.ifsc;
                chainState.tries = 0;
                chainState.savedPhase = 0;
                chainState.more = false;
            case 0xC1:
                // Only the initial exchange sends this one-byte request carrying localLimit. A
                // fall-through from phase 1 or 4 skips ahead to the data block.
                if (chainState.phase == 0xC1) {
                    response.prologue = 0;
                    response.header = 0xc1;
                    response.dataLength = 1;
                    response.payload[0] = (byte) chainState.localLimit;
                    break;
                }
            case 0x02:
                chainState.phase = 0x02;
                // The chunk is the smaller of limit and localLimit. Example: limit 32, localLimit
                // 254 and remaining 40 give a 32-byte chunk with the more bit set, then 8 bytes
                // without it.
                chainState.chunk = chainState.limit;
                if (chainState.chunk > chainState.localLimit) {
                    chainState.chunk = chainState.localLimit;
                }
                if (chainState.remaining > chainState.chunk) {
                    chainState.more = true;
                    response.dataLength = chainState.chunk;
                } else {
                    chainState.more = false;
                    response.dataLength = chainState.remaining;
                }
                response.prologue = 0;
                // Bit 0x20 flags that more chunks follow, and bit 6 carries the send sequence
                // number.
                response.header = ((chainState.more ? 0x20 : 0x00) | (chainState.sendSequence << 6));
                // offset advances only when parseResponse sees an acknowledgement, so a rebuild
                // after an error resends the same chunk.
                System.arraycopy(frame.rxBuffer, chainState.offset, response.payload, 0, response.dataLength);
                break;
            case 0x03:
                response.prologue = 0;
                // Acknowledgement block: the receive sequence goes in bit 4 and the error kind (1
                // for a check-byte failure, 2 otherwise) in the low bits.
                response.header = (0x80 | (chainState.receiveSequence << 4) | (chainState.errorState));
                if (chainState.errorState != 0) {
                    chainState.errorState = 0;
                    // With no saved phase, the exchange ends with the WaitTimeoutException code
                    // and no block is written. Otherwise the saved phase resumes on the next call.
                    if (chainState.savedPhase == 0) {
                        chainState.phase = 0x01;
                        return 0xC00000E5;
                    }
                    chainState.phase = chainState.savedPhase;
                }
                break;
            // Resynchronisation request: the send sequence restarts at 0, and parseResponse
            // expects 0xE0 in reply.
            case 0xC0:
                response.prologue = 0;
                response.header = 0xc0;
                response.dataLength = 0;
                chainState.sendSequence = 0;
                break;
            case 0xC2:
                response.prologue = 0;
                response.header = 0xc2;
                response.dataLength = 0;
                break;
            // Answers a card's 0xC1 by echoing the limit parseResponse stored, and resumes the
            // saved phase when one is recorded.
            case 0xE1:
                if (chainState.savedPhase != 0) {
                    chainState.phase = chainState.savedPhase;
                }
                response.prologue = 0;
                response.header = 0xe1;
                response.dataLength = 1;
                response.payload[0] = (byte) chainState.limit;
                break;
            // Answers a card's 0xC2 and sets phase 1, so the next call starts a fresh exchange.
            case 0xE2:
                chainState.phase = 0x01;
                response.prologue = 0;
                response.header = 0xe2;
                response.dataLength = 0;
                break;
            // Answers a card's 0xC3 by echoing its byte, then resumes the saved phase.
            case 0xE3:
                chainState.phase = chainState.savedPhase;
                response.prologue = 0;
                response.header = 0xe3;
                response.dataLength = 1;
                response.payload[0] = (byte) chainState.ifsAck;
                break;
            default:
                return 0xC0000184;
        }
        // Layout: prologue, header and length at writeOffset, payload from +3, then 1 XOR or 2 CRC
        // bytes.
        outBuffer[writeOffset] = (byte) response.prologue;
        outBuffer[writeOffset + 1] = (byte) response.header;
        outBuffer[writeOffset + 2] = (byte) response.dataLength;
        if (response.dataLength > 0) {
            System.arraycopy(response.payload, 0, outBuffer, writeOffset + 3, response.dataLength);
        }
        computeEdc(outBuffer, writeOffset, state.blockParams.edcType, false);
        if (state.reversed) {
            // Covers the header, data and check bytes; a 20-byte block with CRC spans 3 + 20 + 2 =
            // 25 bytes.
            reverseBits(outBuffer, writeOffset, ((state.blockParams.edcType & 1) != 0 ? (1 + response.dataLength + 4) : (4 + response.dataLength)));
        }
        writeOffset = writeOffset + (((state.blockParams.edcType & 1) != 0 ? (response.dataLength + 5) : (response.dataLength + 4)));
        return status;
    }

    /**
     * Returns 0xC0000016 when buildFrame must send another block. It returns 0 once a complete
     * reply is in frame.payload, and another code otherwise.
     */
    public final int parseResponse() {
        Frame response = new Frame();
        int status = 0;
        boolean validLength = false;
        boolean validEdc = false;
        // Clearing started lets the next buildFrame continue from the phase chosen here.
        chainState.started = false;
        if (state.reversed) {
            reverseBits(inBuffer, 0, receivedLength);
        }
        chainState.ifsAck = 0;
        // The expected size is three header bytes, the length byte's value and 1 or 2 check bytes.
        // Example: length 5 with CRC expects 10 bytes.
        int expectedLength = 3 + (inBuffer[2] & 0xff) + ((state.blockParams.edcType & 1) != 0 ? 2 : 1);
        if (receivedLength >= 4 && receivedLength == expectedLength) {
            validEdc = computeEdc(inBuffer, 0, state.blockParams.edcType, true);
            validLength = true;
        } else {
            // A size mismatch skips the check-byte test, so it is reported as error kind 2 rather
            // than 1.
            validLength = false;
            validEdc = true;
        }
        if (!((validEdc) && (validLength))) {
            chainState.errorState = validEdc ? 2 : 1;
            // Only the first failure records the phase to resume, so repeated errors keep the
            // original one.
            if (chainState.savedPhase == 0) {
                chainState.savedPhase = chainState.phase;
            }
            chainState.tries = chainState.tries + 1;
            // The third consecutive failure switches to resynchronisation, and earlier ones ask
            // for a retransmit through phase 3.
            if (chainState.tries == 3) {
                chainState.tries = 0;
                chainState.phase = 0xC0;
            } else if (chainState.phase != 0xC0) {
                chainState.phase = 3;
            }
            status = 0xC0000016;
        } else {
            chainState.errorState = 0;
            response.prologue = inBuffer[0] & 0xff;
            response.header = inBuffer[1] & 0xff;
            response.dataLength = inBuffer[2] & 0xff;
            System.arraycopy(inBuffer, 3, response.payload, 0, response.dataLength);
            // In the initial phase, a 0xE1 reply or a header with both bits of 0x82 set moves on
            // to sending data. Anything else ends with the ParameterException code.
            if (chainState.phase == 0xC1) {
                if ((((response.header != 0xe1) && (response.header & 0x82) != 130))) {
                    status = 0xC0000186;
                } else {
                    status = 0xC0000016;
                    chainState.phase = 2;
                }
            } else if (chainState.phase == 0xC0) {
                // Only 0xE0 completes resynchronisation. Both sequence numbers reset, and phase 4
                // restarts the transfer from the first chunk.
                if (response.header == 0xe0) {
                    status = 0xC0000016;
                    chainState.tries = 0;
                    chainState.receiveSequence = 0;
                    chainState.sendSequence = 0;
                    chainState.phase = 4;
                } else {
                    status = 0xC0000186;
                }
            } else if ((response.header & 0x80) == 0) {
                if (chainState.receiveSequence == ((response.header & 0x40) >> 6)) {
                    chainState.tries = 0;
                    chainState.savedPhase = 0;
                    chainState.receiveSequence = chainState.receiveSequence ^ 1;
                    // A data reply while sending also acknowledges the last chunk, so the send
                    // sequence advances.
                    if (chainState.phase == 2) {
                        chainState.sendSequence = chainState.sendSequence ^ 1;
                    }
                    // Accumulated data may not exceed frame.capacity; overflow returns the
                    // BufferTooSmallException code.
                    if (frame.capacity < chainState.received + response.dataLength) {
                        status = 0xC0000023;
                    } else {
                        System.arraycopy(response.payload, 0, chainState.buffer, chainState.received, response.dataLength);
                        chainState.received = chainState.received + response.dataLength;
                        // With the more bit set, phase 3 acknowledges and waits for the next
                        // chunk. With it clear, the assembled reply is copied out and status stays
                        // 0.
                        if ((response.header & 0x20) != 0) {
                            status = 0xC0000016;
                            chainState.phase = 3;
                        } else {
                            frame.payloadLength = chainState.received;
                            System.arraycopy(chainState.buffer, 0, frame.payload, 0, chainState.received);
                        }
                    }
                } else {
                    // Out-of-sequence data counts as error kind 2 and follows the same three-try
                    // rule as check failures.
                    chainState.errorState = 2;
                    if (chainState.savedPhase == 0) {
                        chainState.savedPhase = chainState.phase;
                    }
                    chainState.tries = chainState.tries + 1;
                    if (chainState.tries == 3) {
                        chainState.tries = 0;
                        chainState.phase = 0xC0;
                    } else {
                        chainState.phase = 3;
                    }
                    status = 0xC0000016;
                }
            } else if ((response.header & 0xc0) == 0x80) {
                // An acknowledgement whose sequence bit differs from ours while chunks remain
                // confirms the last chunk. The cursor then advances by chunk and the next one is
                // sent.
                if (((response.header & 0x10) >> 4 != chainState.sendSequence) && chainState.more) {
                    status = 0xC0000016;
                    chainState.tries = 0;
                    chainState.offset = chainState.offset + chainState.chunk;
                    chainState.remaining = chainState.remaining - chainState.chunk;
                    chainState.sendSequence = chainState.sendSequence ^ 1;
                    chainState.phase = 2;
                } else if (((response.header & 0x02) != 0) && chainState.phase == 0xC1) {
                    status = 0xC0000016;
                    chainState.phase = 2;
                } else {
                    status = 0xC0000016;
                    chainState.tries = chainState.tries + 1;
                    if (chainState.tries == 3) {
                        chainState.tries = 0;
                        if (chainState.savedPhase == 0) {
                            chainState.savedPhase = chainState.phase;
                        }
                        chainState.phase = 0xC0;
                    }
                }
            } else if (response.header == 0xe4) {
                status = 0xC000009E;
            } else {
                // A card request sets the phase whose block buildFrame sends next. 0xC1 and 0xC3
                // also read the byte after the header and save the current phase.
                switch (response.header) {
                    case 0xC1:
                        status = 0xC0000016;
                        chainState.limit = inBuffer[3] & 0xff;
                        chainState.savedPhase = chainState.phase;
                        chainState.phase = 0xE1;
                        break;
                    case 0xC2:
                        status = 0xC0000016;
                        chainState.phase = 0xE2;
                        break;
                    case 0xC3:
                        status = 0xC0000016;
                        chainState.ifsAck = inBuffer[3] & 0xff;
                        chainState.savedPhase = chainState.phase;
                        chainState.phase = 0xE3;
                        break;
                    default:
                        status = 0xC0000186;
                        break;
                }
            }
        }
        // Give up after the resynchronisation request has been retried too often
        if (chainState.phase == 0xC0) {
            // retryCount is reset only in buildFrame's phase 1 setup, so it counts
            // resynchronisation rounds across the whole exchange.
            chainState.retryCount = chainState.retryCount + 1;
            if (chainState.retryCount == 3) {
                status = 0xC0000186;
            }
        }
        // Any status other than 0xC0000016, including 0, ends the exchange. The phase returns to
        // 1, or to 0xC1 if that was saved, and the accumulation buffer is dropped after its data
        // has been copied out.
        if (status != 0xC0000016) {
            if (chainState.savedPhase == 0xC1) {
                chainState.phase = 0xC1;
            } else {
                chainState.phase = 0x01;
            }
            if (chainState.buffer != null) {
                chainState.buffer = null;
            }
            chainState.savedPhase = 0;
            chainState.window = 0;
        }
        return status;
    }
}
