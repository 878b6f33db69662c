/*
 * Callbacks a scanner client implements: each reader found, timeout expiry, and failures with a
 * status code.
 */
package com.aldarex.c2sio.scanner;

import com.aldarex.c2sio.structs.C2SReader;

public interface AldaRexC2SReaderScanListener {
  public void onDeviceFound (C2SReader reader);
  public void onScanTimeout ();
  public void onScanFailed (int statusCode);
}
