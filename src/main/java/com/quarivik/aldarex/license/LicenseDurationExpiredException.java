package com.quarivik.aldarex.license;

import com.quarivik.aldarex.exceptions.AldaRexException;

/**
 * Thrown by LicenseManager.check() once the license period is over (code 2102).
 */
public class LicenseDurationExpiredException extends AldaRexException {

	public LicenseDurationExpiredException() {
		super();
		this.exceptionCode = 2102;
	}
}
