/*
 * Holds a hardware revision string, exposed through both a public field and a getter.
 */
package com.aldarex.c2sio.signer;

public class GetHardwareRevisionResponse {
  public String hardwareRevision;

  public GetHardwareRevisionResponse(String hardwareRevision){
    this.hardwareRevision = hardwareRevision;
  }

  public String getHardwareRevision() {
    return this.hardwareRevision;
  }
}
