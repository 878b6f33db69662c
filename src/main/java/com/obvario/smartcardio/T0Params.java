package com.obvario.smartcardio;

// T=0 parameters taken from the ATR: waiting integer WI and the work waiting time derived from it
final class T0Params {

	private int wi;
	private int wwt;

	final void setWi(int wi) {
		this.wi = wi;
	}

	final int getWi() {
		return wi;
	}

	final void setWwt(int wwt) {
		this.wwt = wwt;
	}

	final int getWwt() {
		return wwt;
	}

	final void reset() {
		wi = 0;
		wwt = 0;
	}
}
