package com.obvario.protocol;

final class ParsedResponse
{
    public byte[] raw;
    public int length;
    public byte typeByte;
    public byte flags;
    public int paramLength;
    public int protocol;
    public ValueSlot[][] slots = new ValueSlot[7][];
    public byte[] payload;
    public byte[] tail;
    public int ifsc;

    public ParsedResponse()
    {
        for (int row = 0; row < 7; row++) {
            this.slots[row] = new ValueSlot[4];
            for (int col = 0; col < 4; col++) {
                this.slots[row][col] = new ValueSlot();
            }
        }

        this.payload = new byte[15];
    }

    final class ValueSlot {
        public byte value;
        public boolean present;

        ValueSlot() {}
    }
}
