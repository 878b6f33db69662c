package com.alverio.t1;

/** A transmission protocol data unit in transit; T1Protocol keeps a slot for one. */
final class TPDU {
}
