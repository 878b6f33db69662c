/*
 * Holds a firmware revision string, exposed through both a public field and a getter.
 */
package com.aldarex.c2sio.signer;

public class GetFirmwareRevisionResponse {
  public String firmwareRevision;

  public GetFirmwareRevisionResponse(String firmwareRevision){
    this.firmwareRevision = firmwareRevision;
  }

  public String getFirmwareRevision() {
    return this.firmwareRevision;
  }
}
