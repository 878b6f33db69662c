/*
 * Holds a power-off outcome, either Success or Failed, from its nested Result enum.
 */
package com.aldarex.c2sio.signer;

public class PowerOffResponse {
  public Result result;

  public PowerOffResponse(Result result){
    this.result = result;
  }

  public Result getResult() {
    return this.result;
  }

  public enum Result{
    Success,
    Failed
  }
}
