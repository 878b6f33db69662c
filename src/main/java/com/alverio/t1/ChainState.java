package com.alverio.t1;

/**
 * State of the T=1 block exchange, kept across APDUs: the phase of the exchange, the sequence
 * numbers of sent and received I-blocks, chaining counters, retries and the IFS of both sides
 * (limit = card, localLimit = host).
 */
final class ChainState {

    public boolean started;
    public boolean more;
    public int phase;
    public int retryCount;
    public int remaining;
    public int offset;
    public int received;
    public int limit;
    public int tries;
    public int savedPhase;
    public int localLimit;
    public int chunk;
    public int sendSequence;
    public int receiveSequence;
    public int errorState;
    public int ifsAck;
    public int window;
    public byte[] buffer;
}
