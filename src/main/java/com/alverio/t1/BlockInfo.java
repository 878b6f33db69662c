package com.alverio.t1;

/** The length byte (P3) of the TPDU being staged. */
final class BlockInfo {

    public int lengthByte;
}
