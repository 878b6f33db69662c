package com.obvario.smartcardio;

// Parameter set flags read while the ATR is parsed
final class ParamSetFlags {

	static int flags;
}
