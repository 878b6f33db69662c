/*
 * Mutable holder for an error code and its text; both stay null until set, since the constructor
 * assigns nothing.
 */
package com.quarivik.aldarex.mobile.struct;

public class RError {

	private Integer errorCode;
	private String errorText;
	
	public RError(){}
	
	public Integer getErrorCode() {
		return errorCode;
	}

	public String getErrorText() {
		return errorText;
	}

	public void setErrorCode(Integer errorCode) {
		this.errorCode = errorCode;
	}

	public void setErrorText(String errorText) {
		this.errorText = errorText;
	}
	
}
