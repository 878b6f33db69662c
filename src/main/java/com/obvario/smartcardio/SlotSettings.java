package com.obvario.smartcardio;

// Settings of the reader slot the ATR is parsed for: the PTS type to use, the default and the
// highest baud rate, and the slot state the ATR leads to (5 = negotiable, 6 = specific mode)
final class SlotSettings {

	private int ptsType;
	// 4 MHz clock with Fi 372 and Di 1, the ISO/IEC 7816-3 default
	private int defaultBaudRate = 10752;
	private int maxBaudRate = 10752;
	private int state;

	final int getPtsType() {
		return ptsType;
	}

	final int getDefaultBaudRate() {
		return defaultBaudRate;
	}

	final int getMaxBaudRate() {
		return maxBaudRate;
	}

	final void setState(int state) {
		this.state = state;
	}

	final int getState() {
		return state;
	}
}
