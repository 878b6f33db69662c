/*
 * Holds a smart card status from its nested enum: absent, present and active, or present but not
 * active.
 */
package com.aldarex.c2sio.signer;

public class GetSmartCardStatusResponse {
  public SmartCardStatus status;

  public GetSmartCardStatusResponse(SmartCardStatus status) {
    this.status = status;
  }

  public SmartCardStatus getStatus() {
    return this.status;
  }

  public enum SmartCardStatus{
    NotPresent,
    PresentAndActive,
    PresentAndNotActive
  }
}
