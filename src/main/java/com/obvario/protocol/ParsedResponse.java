/*
 * Holds what ResponseParser extracts from an ATR: the raw bytes, TS, T0, protocol, IFSC, the
 * historical and trailing bytes, and per-level interface bytes.
 */
package com.obvario.protocol;

final class ParsedResponse
{
    public byte[] raw;
    public int length;
    public byte ts;
    public byte flags;
    public int historicalLength;
    public int protocol;
    /**
     * Seven levels of TA, TB, TC and TD, each slot allocated in the constructor so parse can write
     * any slot without null checks.
     */
    public ValueSlot[][] interfaceBytes = new ValueSlot[7][];
    public byte[] historicalBytes;
    public byte[] tail;
    public int ifsc;

    public ParsedResponse()
    {
        for (int row = 0; row < 7; row++) {
            this.interfaceBytes[row] = new ValueSlot[4];
            for (int col = 0; col < 4; col++) {
                this.interfaceBytes[row][col] = new ValueSlot();
            }
        }

        this.historicalBytes = new byte[15];
    }

    final class ValueSlot {
        public byte value;
        public boolean present;

        ValueSlot() {}
    }
}
