/*
 * Plain holder pairing a response text with an integer response code; the code is 0 and the text
 * null until the setters are called.
 */
package com.quarivik.aldarex.mobile.struct;

/**
 * Response of posting an XML request to the MSSP.
 */
public class ResponsePostXMLRequestToMSSP {
	
	private String responseText;
	private int responseCode;
	
	public ResponsePostXMLRequestToMSSP(){}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseText() {
		return responseText;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public void setResponseText(String responseText) {
		this.responseText = responseText;
	}
	
}
