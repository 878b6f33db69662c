/*
 * Holds a battery percentage as a plain int, readable through the public field or the getter.
 */
package com.aldarex.c2sio.signer;

public class GetBatteryPercentageResponse {
  public int batteryPercentage;

  public GetBatteryPercentageResponse(int batteryPercentage){
    this.batteryPercentage = batteryPercentage;
  }

  public int getBatteryPercentage() {
    return this.batteryPercentage;
  }
}
