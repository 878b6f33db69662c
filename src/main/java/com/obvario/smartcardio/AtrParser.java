/*
 * Parses an ATR into the card's conventions, its protocols and the T=0 and T=1 timing parameters,
 * and picks the rate for the slot. setAtr must come before parse, and reset clears all parsed
 * state so the parser can be used again. parse checks the initial character, the checksum and the
 * length. It then walks the interface-byte groups and derives the Fi and Di indices and a rate
 * that stays within the slot's maximum. From these it computes the ETU and the waiting times, and
 * it sets the slot state and the protocol mask on the shared SlotSettings.
 */
package com.obvario.smartcardio;

import java.util.Locale;

final class AtrParser {

	// PTS type names, indexed by the PTS type of the parameter set
	private static final String PTS_TYPE_NAMES[] =
			{ "PTS_TYPE_DEFAULT", "PTS_TYPE_OPTIMAL", "PTS_TYPE_USER" };
	// Fi and Di lookup tables
	private static final int FI_TABLE[] = { 372, 372, 558, 744, 1116, 1488, 1860, 0, 0, 512, 768, 1024, 1536, 2048, 0, 0 };
	/**
	 * Both tables are indexed by a 4-bit nibble of TA1; an entry of 0 marks an index that parse
	 * rejects.
	 */
	private static final int DI_TABLE[] = { 0, 1, 2, 4, 8, 16, 32, 64, 12, 20, 0, 0, 0, 0, 0, 0 };

	// T=0, T=1 and negotiated parameter sets
	private T0Params t0Params = new T0Params();
	private T1Params t1Params = new T1Params();
	private PtsParams ptsParams = new PtsParams();

	private SlotSettings slotSettings;
	// inverse convention
	private boolean inverseConvention;
	// elementary time unit, rounded up
	private int etu;

	// ATR bytes
	private byte[] atr;
	// Fi and Di indices taken from TA1
	private int fiIndex;
	private int diIndex;
	// extra guard time taken from TC1
	private int extraGuardTime;
	// protocol flags
	private int protocolFlags;
	// protocol mask from TA2 when present, else the protocol flags
	private int protocolMask;

	AtrParser(SlotSettings slotSettings) {
		this.slotSettings = slotSettings;
	}

	final void setAtr(byte[] atr) {
		this.atr = atr;
	}

	final void setDiIndex(int diIndex) {
		this.diIndex = diIndex;
	}

	final void setFiIndex(int fiIndex) {
		this.fiIndex = fiIndex;
	}

	final int getProtocolFlags() {
		return protocolFlags;
	}

	final T0Params getT0Params() {
		return t0Params;
	}

	final T1Params getT1Params() {
		return t1Params;
	}

	final boolean isInverseConvention() {
		return inverseConvention;
	}

	final void reset() {
		inverseConvention = false;
		etu = 0;
		atr = null;
		fiIndex = 0;
		diIndex = 0;
		extraGuardTime = 0;
		protocolFlags = 0;
		protocolMask = 0;
		t0Params.reset();
		t1Params.reset();
		ptsParams.reset();
	}

	final void parse()
			throws AtrException {

		if (atr == null) {
			throw new AtrException("");
		}

		int atrLen = atr.length;
		if (atrLen < 2) {
			throw new AtrException(
					"ATR is too short (Min. length is 2)");
		}

		// 3F selects the inverse convention.
		if ((atr[0] != 0x3B) && (atr[0] != 0x3F)) {
			throw new AtrException(String.format(Locale.US,
					"Initial character %02X of ATR is invalid", atr[0]));
		}

		inverseConvention = atr[0] == 0x3F;
		atrLen--;

		// XOR of every byte after TS, including TCK; it must come to 0 whenever a protocol other
		// than T=0 is indicated.
		byte checkSum = 0;
		for (int index = 0; index < atrLen; index++) {
			checkSum ^= atr[index + 1];
		}

		boolean tctlFound = false;
		int protocolType = 0;
		int numPcksPerATR = 0;
		int supportedProtocols = 0;

		protocolFlags = 0;
		byte TAi[] = new byte[4];
		byte TBi[] = new byte[4];
		byte TCi[] = new byte[4];
		byte TDi[] = new byte[4];
		// With TA1 absent, the default gives Fi index 1 and Di index 1; the TC2 default gives T=0
		// a WI of 10.
		TAi[0] = 0x11;
		TBi[0] = 0x25;
		TCi[1] = 0x0A;

		int K = atr[1] & 0x0F; // T0
		byte Y = (byte) (atr[1] & 0xf0);
		atrLen--;

		int atrIndex = 2;
		// Y holds the presence bits of the current group. Every byte it announces is counted even
		// when it lies beyond the array, so atrLen turns negative and the length check rejects the
		// ATR.
		for (int i = 0; i < 4; i++) {
			if ((Y & 0x10) != 0) {
				if (i == 1) {
					// The presence of TA2 is what the slot state and the protocol mask test later.
					tctlFound = true;
				}
				if (atrIndex < atr.length) {
					TAi[i] = atr[atrIndex];
				}
				atrIndex++;
				atrLen--;
			}

			if ((Y & 0x20) != 0) {
				if (atrIndex < atr.length) {
					TBi[i] = atr[atrIndex];
				}
				atrIndex++;
				atrLen--;
			}

			if ((Y & 0x40) != 0) {
				if (atrIndex < atr.length) {
					TCi[i] = atr[atrIndex];
				}
				atrIndex++;
				atrLen--;
			}

			if ((Y & 0x80) != 0) {
				if (atrIndex < atr.length) {
					Y = (byte) (atr[atrIndex] & 0xf0);
					TDi[i] = (byte) (atr[atrIndex] & 0x0f);
				}
				atrIndex++;
				atrLen--;
			} else {
				break;
			}

			// Counts distinct protocols named by TD bytes; for example, TD1 naming T=0 and TD2
			// naming T=1 give 2.
			if ((supportedProtocols & (1 << TDi[i])) == 0) {
				numPcksPerATR++;
            }
			supportedProtocols |= (1 << TDi[i]);
		}

		if ((supportedProtocols & ~(1 << 0)) != 0) {
			atrLen--;
			if (checkSum != 0) {
				throw new AtrException("ATR checksum is invalid");
			}
		}

		// Every byte except the K historical bytes has been subtracted by now. For example, 3B 00
		// gives 2, minus 1, minus 1, which is 0 and equals K.
		if ((atrLen < 0) || (atrLen != K)) {
			throw new AtrException("ATR length is inconsistent");
		}

		byte[] historicalBytes = new byte[K];
		System.arraycopy(atr, atrIndex, historicalBytes, 0, historicalBytes.length);

		fiIndex = (TAi[0] & 0xF0) >> 4;
		diIndex = TAi[0] & 0x0F;
		extraGuardTime = TCi[0] & 0xFF;

		if ((FI_TABLE[fiIndex] == 0) || (DI_TABLE[diIndex] == 0)) {
			throw new AtrException(String.format(Locale.US,
					"Fl = %02X or Dl = %02X invalid", fiIndex, diIndex));
		}

		int paramSetFlags = ParamSetFlags.flags;
		ptsParams.setPtsType(slotSettings.getPtsType());
		if (ptsParams.getPtsType() == 0) {
			ptsParams.setFi(1);
			ptsParams.setDi(1);
			ptsParams.setBaudRate(slotSettings.getDefaultBaudRate());

		} else {
			if (ptsParams.getPtsType() == 1) {
				ptsParams.setFi(fiIndex);
			}
			if (ptsParams.getFi() < 0 ||
					ptsParams.getFi() > 15 ||
					FI_TABLE[ptsParams.getFi()] == 0) {
				throw new IllegalArgumentException(String.format(Locale.US,
						"Fl = %02X invalid", ptsParams.getFi()));
			}

			// Fi stays fixed while Di is stepped down until 1000 × clock kHz × D / F fits the
			// maximum. At 4000 kHz, F 372 and D 4, the rate is 16,000,000 / 372 = 43010. If no Di
			// fits, Fi is lowered and Di is taken from the ATR again on the next pass.
			do {
				if (ptsParams.getPtsType() == 1) {
					ptsParams.setDi(diIndex);
				}
				if (ptsParams.getDi() < 0 ||
						ptsParams.getDi() > 15 || DI_TABLE[ptsParams.getDi()] == 0) {
					throw new IllegalArgumentException(String.format(Locale.US,
							"Dl = %02X invalid", ptsParams.getDi()));
				}

				ptsParams.setBaudRate(0);
				while (ptsParams.getDi() > 1) {
					if (FI_TABLE[ptsParams.getFi()] != 0 &&
							DI_TABLE[ptsParams.getDi()] != 0) {
						int baudRate = 1000 *
								ptsParams.getClockKhz() *
								DI_TABLE[ptsParams.getDi()] /
								FI_TABLE[ptsParams.getFi()];
						if (baudRate <= slotSettings.getMaxBaudRate()) {
							ptsParams.setBaudRate(baudRate);
							break;
						}
					}

					ptsParams.lowerDi();
				}

				// Indices 1 and 1 fall back to the slot's default rate instead of a computed one.
				if (ptsParams.getFi() == 1 && ptsParams.getDi() == 1) {
					ptsParams.setBaudRate(slotSettings.getDefaultBaudRate());
					break;
				}

				if (ptsParams.getBaudRate() != 0) {
					break;
				}
				ptsParams.lowerFi();

			} while (ptsParams.getBaudRate() == 0);
		}

		// ETU in microseconds, truncated and then plus one. F 372, D 1 and 4000 kHz give
		// 372,000,000 / 4,000,000 = 93, so etu is 94.
		int truncatedEtu = 1000000 * FI_TABLE[ptsParams.getFi()] / (DI_TABLE[ptsParams.getDi()] * ptsParams.getClockKhz() * 1000);
		etu = truncatedEtu + 1;

		// Only an N of 0 or 255 changes the guard mode; other values leave it as it was.
		if (extraGuardTime == 0) {
			ptsParams.setGuardMode(2);
		} else if (extraGuardTime == 255) {
			ptsParams.setGuardMode(1);
		}

		String ptsType = PTS_TYPE_NAMES[ptsParams.getPtsType()];
		paramSetFlags = ParamSetFlags.flags;

		// Without TA2, state 5 is chosen when the card names more than one protocol or TA1 is not
		// index 1 for both Fi and Di; every other case gives state 6.
		if ((!tctlFound) && ((numPcksPerATR > 1) || (fiIndex != 1) || (diIndex != 1))) {
			slotSettings.setState(5);
		} else {
			slotSettings.setState(6);
		}

		if (TDi[0] == 0) {
			protocolType = 0;
			protocolFlags |= (1 << protocolType);

			t0Params.setWi(TCi[1] & 0xFF);
			if (ptsParams.getDi() > 0 && ptsParams.getDi() < 6) {
				// Work waiting time: WI 10, etu 94 and Di 1 give 10 × 960 × 94 × 1 + 1 = 902401.
				int t = t0Params.getWi() * 960 * etu * powerOfTwo(ptsParams.getDi() - 1) + 1;
				t0Params.setWwt(t);
			} else {
				int t = t0Params.getWi() * 960 * etu / powerOfTwo(ptsParams.getDi() - 1) + 1;
				t0Params.setWwt(t);
			}
		}

		if ((supportedProtocols & (1 << 1)) != 0) {

			int index = 0;
			// The index moves past the run of TD bytes that name T=1 and so points at the group
			// after them. With TD1 naming T=0 and TD2 naming T=1, it ends at 2, and the bytes of
			// group 3 are used.
			while ((index < 4) && (TDi[index] != 1)) {
				index++;
			}
			while ((index < 4) && (TDi[index] == 1)) {
				index++;
			}
			if (index >= 4) {
				throw new AtrException("T=1 specific data not found");
			}

			protocolFlags |= (1 << 1);
			// Missing bytes give IFSC 32, CWI 13 and BWI 4; the EDC type comes from bit 0 of the
			// TC byte.
			t1Params.setIfsc((TAi[index] & 0xFF) != 0 ? TAi[index] & 0xFF : 32);
			t1Params.setCwi((TBi[index] & 0x0F) != 0 ? TBi[index] & 0x0F : 13);
			t1Params.setBwi((TBi[index] & 0xF0) >> 4 != 0 ? (TBi[index] & 0xF0) >> 4 : 4);
			t1Params.setEdc(TCi[index] & 0x01);

			// CWI 13 and etu 94 give (8192 + 11) × 94 + 1 = 771083; BWI 4 gives 1,600,000 + 1 + 11
			// × 94 = 1601035.
			t1Params.setCwt((powerOfTwo(t1Params.getCwi()) + 11) * etu + 1);
			int t = 1000000 * powerOfTwo(t1Params.getBwi()) / 10 + 1;
			t1Params.setBwt(t + 11 * etu);

			int paramSet1Flags = ParamSetFlags.flags;
		}

		if (slotSettings.getState() == 6) {
			if (tctlFound) {
				// In state 6, TA2 names the single protocol allowed; otherwise every protocol the
				// ATR offers stays allowed.
				this.protocolMask = 1 << (TAi[1] & 0x0F);
			} else {
				this.protocolMask = protocolFlags;
			}
		}

		// Bit 16 is set after every parse that gets this far.
		protocolFlags |= (1 << 16);
	}

	final int getExtraGuardTime() {
		return extraGuardTime;
	}

	final PtsParams getPtsParams() {
		return ptsParams;
	}

	final int getProtocolMask() {
		return protocolMask;
	}

	final void setProtocolMask(int protocolMask) {
		this.protocolMask = protocolMask;
	}

	/**
	 * Returns 1 for any x of 0 or below.
	 */
	private static int powerOfTwo(int x) {
		int y = 1;
		for (int i = x; i > 0; i--) {
			y *= 2;
		}
		return y;
	}
}
