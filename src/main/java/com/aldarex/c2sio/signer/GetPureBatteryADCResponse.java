/*
 * Holds a battery ADC reading as a nullable Integer, unlike the int percentage response.
 */
package com.aldarex.c2sio.signer;

public class GetPureBatteryADCResponse {
  public Integer pureBatteryADC;

  public GetPureBatteryADCResponse(Integer pureBatteryADC){
    this.pureBatteryADC = pureBatteryADC;
  }

  public Integer getPureBatteryAdc() {
    return this.pureBatteryADC;
  }
}
