/*
 * Adds an RError payload to the base response; success stays FALSE unless set.
 */
package com.quarivik.aldarex.mobile.struct;

/**
 * The server error response.
 */
public class ResponseError extends RequestResponse {
	
	private RError data;
	
	public ResponseError(){}

	public RError getData() {
		return data;
	}

	public void setData(RError data) {
		this.data = data;
	}
	
}
