/*
 * AldaRexException for an unlicensed device type. Every constructor sets exceptionCode to 2106, so
 * the code is the same whether or not a message or cause is given.
 */
package com.quarivik.aldarex.license;

import com.quarivik.aldarex.exceptions.AldaRexException;

public class UnlicensedDeviceType extends AldaRexException {

	public UnlicensedDeviceType() {
		super();
		this.exceptionCode = 2106;
	}
	
	public UnlicensedDeviceType(String message) {
		super(message);
		this.exceptionCode = 2106;
	}
	
	public UnlicensedDeviceType(String message, Throwable throwable) {
		super(message, throwable);
		this.exceptionCode = 2106;
	}

	public UnlicensedDeviceType(Throwable throwable) {
		super(throwable);
		this.exceptionCode = 2106;
	}
	
}
