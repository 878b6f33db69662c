/*
 * Holds a manufacturer name string, exposed through both a public field and a getter.
 */
package com.aldarex.c2sio.signer;

public class GetManufacturerNameResponse {
  public String manufacturerName;

  public GetManufacturerNameResponse(String manufacturerName){
    this.manufacturerName = manufacturerName;
  }

  public String getManufacturerName() {
    return this.manufacturerName;
  }
}
