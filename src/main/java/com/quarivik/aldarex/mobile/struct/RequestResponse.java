/*
 * Base response holding a boxed success flag that starts as FALSE, so it reads unsuccessful until
 * set.
 */
package com.quarivik.aldarex.mobile.struct;

/**
 * Basic response object for all request.
 */
public class RequestResponse {

	private Boolean success;
	
	public RequestResponse(){
		this.success = Boolean.FALSE;
	}

	public Boolean getSuccess() {
		return success;
	}

	public void setSuccess(Boolean success) {
		this.success = success;
	}
	
}
