/*
 * AldaRexException for an unlicensed module. The no-argument constructor leaves exceptionCode as
 * the superclass sets it, but getExceptionCode is overridden to return 2103 whatever the field
 * holds.
 */
package com.quarivik.aldarex.license;

import com.quarivik.aldarex.exceptions.AldaRexException;

public class UnlicensedModuleException extends AldaRexException {
	
	public UnlicensedModuleException() {
		super();
	}
	
	public UnlicensedModuleException(String message) {
		super(message);
		this.exceptionCode = 2103;
	}
	
	public UnlicensedModuleException(String message, Throwable throwable) {
		super(message, throwable);
		this.exceptionCode = 2103;
	}

	public UnlicensedModuleException(Throwable throwable) {
		super(throwable);
		this.exceptionCode = 2103;
	}
	
	@Override
	public int getExceptionCode() {
		return 2103;
	}

}
