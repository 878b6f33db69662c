/*
 * Holds a certificate and a signature as byte arrays; getters and setters pass the same array
 * references through, so callers share them.
 */
package com.quarivik.aldarex.mobile.struct;

/**
 * Response of sign data.
 */
public class ResponseSignDataPKCS1 {
	
	private byte[] certificate;
	private byte[] signature;
	
	public ResponseSignDataPKCS1(){}

	public byte[] getCertificate() {
		return certificate;
	}

	public byte[] getSignature() {
		return signature;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}
	
}
