/*
 * Package-private holder for a power-on outcome: the atr bytes and a Result of Success,
 * SmartCardMissing or Failed.
 */
package com.aldarex.c2sio.signer;

class PowerOnResponse {
  public byte[] atr;
  public Result result;

  public PowerOnResponse(byte[] atr, Result result){
    this.atr = atr;
    this.result = result;
  }

  public byte[] getATR() {
    return this.atr;
  }

  public Result getResult() {
    return this.result;
  }

  public enum Result{
    Success,
    SmartCardMissing,
    Failed
  }
}
