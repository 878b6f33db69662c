/*
 * Holds a model number string, exposed through a public field and a getter.
 */
package com.aldarex.c2sio.signer;

public class GetModelNumberResponse {
  public String modelNumber;

  public GetModelNumberResponse(String modelNumber){
    this.modelNumber = modelNumber;
  }

  public String getModelNumber() {
    return this.modelNumber;
  }
}
