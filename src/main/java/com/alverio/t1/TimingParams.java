/*
 * Holds the rate-table indices, clock, wait time and mode that parseParams uses.
 */
package com.alverio.t1;

final class TimingParams {

    public int paramLength;

    public int mode;

    public int fiIndex;

    public int diIndex;

    public int waitTime;

    public int clockKhz;
}
