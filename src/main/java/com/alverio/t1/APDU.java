package com.alverio.t1;

/** An application protocol data unit in transit; T1Protocol keeps a slot for one. */
final class APDU {
}
