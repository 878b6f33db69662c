package com.obvario.smartcardio;

// ATR that cannot be parsed
final class AtrException extends Exception {

	AtrException(String message) {
		super(message);
	}
}
