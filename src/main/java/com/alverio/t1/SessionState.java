package com.alverio.t1;

/**
 * What parseParams reads from the ATR of the card in the slot: the ATR itself, the protocols it
 * offers (flags bit 0 T=0, bit 1 T=1), the historical bytes (params) and the protocol parameters.
 */
final class SessionState {

    public byte[] raw;
    public int rawLength;
    public boolean reversed;
    public int flags;
    public int paramLength;
    public byte[] params = new byte[15];
    public int fiCode;
    public int diCode;
    public int protocolMode;
    public int timeout;
    /** TC1, the extra guard time. */
    public int extraGuardTime;
    public int etu;
    public int guardTime;
    public int maxFrame;

    public TimingParams timing = new TimingParams();
    public DataRate dataRate = new DataRate();
    public BlockParams blockParams = new BlockParams();

    /** T=0: the waiting integer WI and the work waiting time in microseconds. */
    static final class DataRate {
        public int waitingInteger;
        public int delayMicros;
    }

    /** T=1: IFSC, waiting integers, EDC type and the waiting times in microseconds. */
    static final class BlockParams {
        public int ifsc;
        public int cwi;
        public int bwi;
        public int edcType;
        public int cwtEtu;
        public int bwtEtu;
    }
}
