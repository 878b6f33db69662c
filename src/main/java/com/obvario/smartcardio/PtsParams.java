package com.obvario.smartcardio;

// Negotiated transmission parameters: PTS type, Fi and Di indices, the resulting baud rate, the
// card clock in kHz and the guard time mode (1 = minimum guard time, 2 = default)
final class PtsParams {

	private static final int DEFAULT_CLOCK_KHZ = 4000;

	private int ptsType;
	private int fi;
	private int di;
	private int baudRate;
	private int clockKhz = DEFAULT_CLOCK_KHZ;
	private int guardMode;

	final void setPtsType(int ptsType) {
		this.ptsType = ptsType;
	}

	final int getPtsType() {
		return ptsType;
	}

	final void setFi(int fi) {
		this.fi = fi;
	}

	final int getFi() {
		return fi;
	}

	final void setDi(int di) {
		this.di = di;
	}

	final int getDi() {
		return di;
	}

	final void setBaudRate(int baudRate) {
		this.baudRate = baudRate;
	}

	final int getBaudRate() {
		return baudRate;
	}

	final int getClockKhz() {
		return clockKhz;
	}

	// next lower Di index
	final void lowerDi() {
		di--;
	}

	// next lower Fi index
	final void lowerFi() {
		fi--;
	}

	final void setGuardMode(int guardMode) {
		this.guardMode = guardMode;
	}

	final void reset() {
		ptsType = 0;
		fi = 0;
		di = 0;
		baudRate = 0;
		clockKhz = DEFAULT_CLOCK_KHZ;
		guardMode = 0;
	}
}
