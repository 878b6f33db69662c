package com.obvario.smartcardio;

// ATR that cannot be parsed
final class U extends Exception {

	U(String message) {
		super(message);
	}
}
