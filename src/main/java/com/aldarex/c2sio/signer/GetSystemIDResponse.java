/*
 * Holds a system ID string, exposed through a public field and a getter.
 */
package com.aldarex.c2sio.signer;

public class GetSystemIDResponse {
  public String systemID;

  public GetSystemIDResponse(String systemID){
    this.systemID = systemID;
  }

  public String getSystemID() {
    return this.systemID;
  }
}
