package com.quarivik.aldarex.license;

import com.quarivik.aldarex.exceptions.AldaRexException;

/**
 * Thrown by LicenseManager.check() for a license that is not valid (code 2105).
 */
public class LicenseInvalidException extends AldaRexException {

	public LicenseInvalidException() {
		super();
		this.exceptionCode = 2105;
	}
}
