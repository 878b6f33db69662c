package com.quarivik.aldarex.license;

import com.quarivik.aldarex.exceptions.AldaRexException;

/**
 * Thrown by LicenseManager.check() when the license has more users than it allows (code 2104).
 */
public class NumberOfAllowedUsersExceededException extends AldaRexException {

	public NumberOfAllowedUsersExceededException() {
		super();
		this.exceptionCode = 2104;
	}
}
