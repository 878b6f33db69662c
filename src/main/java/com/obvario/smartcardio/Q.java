package com.obvario.smartcardio;

// T=1 parameters taken from the ATR: IFSC, character and block waiting integers and times, EDC type
final class Q {

	private int ifsc;
	private int cwi;
	private int bwi;
	private int edc;
	private int cwt;
	private int bwt;

	final void f(int ifsc) {
		this.ifsc = ifsc;
	}

	final void c(int cwi) {
		this.cwi = cwi;
	}

	final int c() {
		return cwi;
	}

	final void a(int bwi) {
		this.bwi = bwi;
	}

	final int a() {
		return bwi;
	}

	final void e(int edc) {
		this.edc = edc;
	}

	final void d(int cwt) {
		this.cwt = cwt;
	}

	final int d() {
		return cwt;
	}

	final void b(int bwt) {
		this.bwt = bwt;
	}

	final int b() {
		return bwt;
	}

	final void g() {
		ifsc = 0;
		cwi = 0;
		bwi = 0;
		edc = 0;
		cwt = 0;
		bwt = 0;
	}
}
