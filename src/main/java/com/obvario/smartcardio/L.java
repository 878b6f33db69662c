package com.obvario.smartcardio;

// Negotiated transmission parameters: PTS type, Fi and Di indices, the resulting baud rate, the
// card clock in kHz and the guard time mode (1 = minimum guard time, 2 = default)
final class L {

	private static final int DEFAULT_CLOCK_KHZ = 4000;

	private int ptsType;
	private int fi;
	private int di;
	private int baudRate;
	private int clockKhz = DEFAULT_CLOCK_KHZ;
	private int guardMode;

	final void a(int ptsType) {
		this.ptsType = ptsType;
	}

	final int g() {
		return ptsType;
	}

	final void d(int fi) {
		this.fi = fi;
	}

	final int f() {
		return fi;
	}

	final void c(int di) {
		this.di = di;
	}

	final int e() {
		return di;
	}

	final void b(int baudRate) {
		this.baudRate = baudRate;
	}

	final int d() {
		return baudRate;
	}

	final int c() {
		return clockKhz;
	}

	// next lower Di index
	final void a() {
		di--;
	}

	// next lower Fi index
	final void b() {
		fi--;
	}

	final void e(int guardMode) {
		this.guardMode = guardMode;
	}

	final void h() {
		ptsType = 0;
		fi = 0;
		di = 0;
		baudRate = 0;
		clockKhz = DEFAULT_CLOCK_KHZ;
		guardMode = 0;
	}
}
