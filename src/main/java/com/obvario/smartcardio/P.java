package com.obvario.smartcardio;

// T=0 parameters taken from the ATR: waiting integer WI and the work waiting time derived from it
final class P {

	private int wi;
	private int wwt;

	final void a(int wi) {
		this.wi = wi;
	}

	final int a() {
		return wi;
	}

	final void b(int wwt) {
		this.wwt = wwt;
	}

	final int b() {
		return wwt;
	}

	final void c() {
		wi = 0;
		wwt = 0;
	}
}
