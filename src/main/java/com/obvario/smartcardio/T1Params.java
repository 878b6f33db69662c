package com.obvario.smartcardio;

// T=1 parameters taken from the ATR: IFSC, character and block waiting integers and times, EDC type
final class T1Params {

	private int ifsc;
	private int cwi;
	private int bwi;
	private int edc;
	private int cwt;
	private int bwt;

	final void setIfsc(int ifsc) {
		this.ifsc = ifsc;
	}

	final void setCwi(int cwi) {
		this.cwi = cwi;
	}

	final int getCwi() {
		return cwi;
	}

	final void setBwi(int bwi) {
		this.bwi = bwi;
	}

	final int getBwi() {
		return bwi;
	}

	final void setEdc(int edc) {
		this.edc = edc;
	}

	final void setCwt(int cwt) {
		this.cwt = cwt;
	}

	final int getCwt() {
		return cwt;
	}

	final void setBwt(int bwt) {
		this.bwt = bwt;
	}

	final int getBwt() {
		return bwt;
	}

	final void reset() {
		ifsc = 0;
		cwi = 0;
		bwi = 0;
		edc = 0;
		cwt = 0;
		bwt = 0;
	}
}
