package com.alverio.t1;

/**
 * Clock and rate settings of the reader slot. Rates are in bit/s: the default is the ISO/IEC
 * 7816-3 rate at a 4 MHz clock (Fi 372, Di 1), which is also the highest one used. variant
 * receives the mode the ATR leads to: 5 negotiable, 6 specific.
 */
final class ClockConfig {

    public int defaultClockKhz = 4000;

    public int defaultWaitTime = 10752;

    public int maxClockKhz = 10752;

    public int variant;
}
