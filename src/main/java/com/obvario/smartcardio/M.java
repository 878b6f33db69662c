package com.obvario.smartcardio;

// Settings of the reader slot the ATR is parsed for: the PTS type to use, the default and the
// highest baud rate, and the slot state the ATR leads to (5 = negotiable, 6 = specific mode)
final class M {

	private int ptsType;
	// 4 MHz clock with Fi 372 and Di 1, the ISO/IEC 7816-3 default
	private int defaultBaudRate = 10752;
	private int maxBaudRate = 10752;
	private int state;

	final int b() {
		return ptsType;
	}

	final int c() {
		return defaultBaudRate;
	}

	final int d() {
		return maxBaudRate;
	}

	final void a(int state) {
		this.state = state;
	}

	final int a() {
		return state;
	}
}
