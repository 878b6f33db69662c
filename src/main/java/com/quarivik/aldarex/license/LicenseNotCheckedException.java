package com.quarivik.aldarex.license;

import com.quarivik.aldarex.exceptions.AldaRexException;

/**
 * Thrown by LicenseManager.check() while no license has been loaded (code 2101).
 */
public class LicenseNotCheckedException extends AldaRexException {

	public LicenseNotCheckedException() {
		super();
		this.exceptionCode = 2101;
	}
}
