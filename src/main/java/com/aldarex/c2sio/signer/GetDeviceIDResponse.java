/*
 * Holds a device ID string, exposed through a public field and a getter.
 */
package com.aldarex.c2sio.signer;

public class GetDeviceIDResponse {
  public String deviceID;

  public GetDeviceIDResponse(String deviceID){
    this.deviceID = deviceID;
  }

  public String getDeviceID() {
    return this.deviceID;
  }
}
