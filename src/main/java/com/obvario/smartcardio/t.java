package com.obvario.smartcardio;

import java.util.Locale;

final class t {

	// PTS type names, indexed by the PTS type of the parameter set
	private static final String m[] =
			{ "PTS_TYPE_DEFAULT", "PTS_TYPE_OPTIMAL", "PTS_TYPE_USER" };
	// Fi and Di lookup tables
	private static final int n[] = { 372, 372, 558, 744, 1116, 1488, 1860, 0, 0, 512, 768, 1024, 1536, 2048, 0, 0 };
	private static final int o[] = { 0, 1, 2, 4, 8, 16, 32, 64, 12, 20, 0, 0, 0, 0, 0, 0 };

	// T=0, T=1 and negotiated parameter sets
	private P j = new P();
	private Q k = new Q();
	private L l = new L();

	private M a;
	// inverse convention
	private boolean b;
	// elementary time unit, rounded up
	private int c;

	// ATR bytes
	private byte[] d;
	// Fi and Di indices taken from TA1
	private int e;
	private int f;
	// extra guard time taken from TC1
	private int g;
	// protocol flags
	private int h;
	// protocol mask from TA2 when present, else the protocol flags
	private int i;

	t(M a) {
		this.a = a;
	}

	final void a(byte[] d) {
		this.d = d;
	}

	final void b(int f) {
		this.f = f;
	}

	final void c(int e) {
		this.e = e;
	}

	final int d() {
		return h;
	}

	final P e() {
		return j;
	}

	final Q f() {
		return k;
	}

	final boolean g() {
		return b;
	}

	final void h() {
		b = false;
		c = 0;
		d = null;
		e = 0;
		f = 0;
		g = 0;
		h = 0;
		i = 0;
		j.c();
		k.g();
		l.h();
	}

	final void i()
			throws U {

		if (d == null) {
			throw new U("");
		}

		int atrLen = d.length;
		if (atrLen < 2) {
			throw new U(
					"ATR is too short (Min. length is 2)");
		}

		if ((d[0] != 0x3B) && (d[0] != 0x3F)) {
			throw new U(String.format(Locale.US,
					"Initial character %02X of ATR is invalid", d[0]));
		}

		b = d[0] == 0x3F;
		atrLen--;

		byte checkSum = 0;
		for (int index = 0; index < atrLen; index++) {
			checkSum ^= d[index + 1];
		}

		boolean tctlFound = false;
		int protocolType = 0;
		int numPcksPerATR = 0;
		int supportedProtocols = 0;

		h = 0;
		byte TAi[] = new byte[4];
		byte TBi[] = new byte[4];
		byte TCi[] = new byte[4];
		byte TDi[] = new byte[4];
		TAi[0] = 0x11;
		TBi[0] = 0x25;
		TCi[1] = 0x0A;

		int K = d[1] & 0x0F; // T0
		byte Y = (byte) (d[1] & 0xf0);
		atrLen--;

		int atrIndex = 2;
		for (int i = 0; i < 4; i++) {
			if ((Y & 0x10) != 0) {
				if (i == 1) {
					tctlFound = true;
				}
				if (atrIndex < d.length) {
					TAi[i] = d[atrIndex];
				}
				atrIndex++;
				atrLen--;
			}

			if ((Y & 0x20) != 0) {
				if (atrIndex < d.length) {
					TBi[i] = d[atrIndex];
				}
				atrIndex++;
				atrLen--;
			}

			if ((Y & 0x40) != 0) {
				if (atrIndex < d.length) {
					TCi[i] = d[atrIndex];
				}
				atrIndex++;
				atrLen--;
			}

			if ((Y & 0x80) != 0) {
				if (atrIndex < d.length) {
					Y = (byte) (d[atrIndex] & 0xf0);
					TDi[i] = (byte) (d[atrIndex] & 0x0f);
				}
				atrIndex++;
				atrLen--;
			} else {
				break;
			}

			if ((supportedProtocols & (1 << TDi[i])) == 0) {
				numPcksPerATR++;
            }
			supportedProtocols |= (1 << TDi[i]);
		}

		if ((supportedProtocols & ~(1 << 0)) != 0) {
			atrLen--;
			if (checkSum != 0) {
				throw new U("ATR checksum is invalid");
			}
		}

		if ((atrLen < 0) || (atrLen != K)) {
			throw new U("ATR length is inconsistent");
		}

		byte[] historicalBytes = new byte[K];
		System.arraycopy(d, atrIndex, historicalBytes, 0, historicalBytes.length);

		e = (TAi[0] & 0xF0) >> 4;
		f = TAi[0] & 0x0F;
		g = TCi[0] & 0xFF;

		if ((n[e] == 0) || (o[f] == 0)) {
			throw new U(String.format(Locale.US,
					"Fl = %02X or Dl = %02X invalid", e, f));
		}

		int paramSetFlags = z.a;
		l.a(a.b());
		if (l.g() == 0) {
			l.d(1);
			l.c(1);
			l.b(a.c());

		} else {
			if (l.g() == 1) {
				l.d(e);
			}
			if (l.f() < 0 ||
					l.f() > 15 ||
					n[l.f()] == 0) {
				throw new IllegalArgumentException(String.format(Locale.US,
						"Fl = %02X invalid", l.f()));
			}

			do {
				if (l.g() == 1) {
					l.c(f);
				}
				if (l.e() < 0 ||
						l.e() > 15 || o[l.e()] == 0) {
					throw new IllegalArgumentException(String.format(Locale.US,
							"Dl = %02X invalid", l.e()));
				}

				l.b(0);
				while (l.e() > 1) {
					if (n[l.f()] != 0 &&
							o[l.e()] != 0) {
						int baudRate = 1000 *
								l.c() *
								o[l.e()] /
								n[l.f()];
						if (baudRate <= a.d()) {
							l.b(baudRate);
							break;
						}
					}

					l.a();
				}

				if (l.f() == 1 && l.e() == 1) {
					l.b(a.c());
					break;
				}

				if (l.d() != 0) {
					break;
				}
				l.b();

			} while (l.d() == 0);
		}

		int etu = 1000000 * n[l.f()] / (o[l.e()] * l.c() * 1000);
		c = etu + 1;

		if (g == 0) {
			l.e(2);
		} else if (g == 255) {
			l.e(1);
		}

		String ptsType = m[l.g()];
		paramSetFlags = z.a;

		if ((!tctlFound) && ((numPcksPerATR > 1) || (e != 1) || (f != 1))) {
			a.a(5);
		} else {
			a.a(6);
		}

		if (TDi[0] == 0) {
			protocolType = 0;
			h |= (1 << protocolType);

			j.a(TCi[1] & 0xFF);
			if (l.e() > 0 && l.e() < 6) {
				int t = j.a() * 960 * c * a(l.e() - 1) + 1;
				j.b(t);
			} else {
				int t = j.a() * 960 * c / a(l.e() - 1) + 1;
				j.b(t);
			}

			int t0a = j.b() / 1000;
		}

		if ((supportedProtocols & (1 << 1)) != 0) {

			int index = 0;
			while ((index < 4) && (TDi[index] != 1)) {
				index++;
			}
			while ((index < 4) && (TDi[index] == 1)) {
				index++;
			}
			if (index >= 4) {
				throw new U("T=1 specific data not found");
			}

			h |= (1 << 1);
			k.f((TAi[index] & 0xFF) != 0 ? TAi[index] & 0xFF : 32);
			k.c((TBi[index] & 0x0F) != 0 ? TBi[index] & 0x0F : 13);
			k.a((TBi[index] & 0xF0) >> 4 != 0 ? (TBi[index] & 0xF0) >> 4 : 4);
			k.e(TCi[index] & 0x01);

			k.d((a(k.c()) + 11) * c + 1);
			int t = 1000000 * a(k.a()) / 10 + 1;
			k.b(t + 11 * c);

			int paramSet1Flags = z.a;

			int t1a = k.d() / 1000;
			int t1bwt = k.b() / 1000;
		}

		if (a.a() == 6) {
			if (tctlFound) {
				this.i = 1 << (TAi[1] & 0x0F);
			} else {
				this.i = h;
			}
		}

		h |= (1 << 16);
	}

	final int a() {
		return g;
	}

	final L b() {
		return l;
	}

	final int c() {
		return i;
	}

	final void d(int i) {
		this.i = i;
	}

	private static int a(int x) {
		int y = 1;
		for (int i = x; i > 0; i--) {
			y *= 2;
		}
		return y;
	}
}
