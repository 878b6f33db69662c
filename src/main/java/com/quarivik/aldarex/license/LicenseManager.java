/*
 * Keeps the shared license status and converts it into exceptions. load stores the license data,
 * sets the status from a comparison of the current time with a fixed expiry moment, and then calls
 * check. check throws one dedicated exception for each failing status and returns normally
 * otherwise. Handlers call check when they are constructed, so load must run on the current
 * instance first. getInstance(String) swaps in a fresh instance whose status is back to
 * not-checked.
 */
package com.quarivik.aldarex.license;

import android.util.Log;

import com.quarivik.aldarex.devices.ArkSigningDevice;

import java.util.Calendar;

public class LicenseManager {

	/**
	 * Created eagerly, and replaced only by getInstance(String).
	 */
	private static LicenseManager instance = new LicenseManager();
	
	private String licenseData;
	
	private final String defaultCheckUrl =  "https://license.example/check-license";
	/**
	 * Starts as the default URL and is changed only through getInstance(String).
	 */
	private String checkUrl;    
	
	private final int STATUS_NOT_CHECKED = -1;
	private final int STATUS_VALID = 0;
	private final int STATUS_EXPIRED = 1;
	private final int STATUS_UNLICENSED_MODULE = 2;
	private final int STATUS_USERS_EXCEEDED = 3;
	private final int STATUS_INVALID = 4;
	
	/**
	 * Starts as not checked, so check throws until load has run on this instance.
	 */
	private int licenseStatus = STATUS_NOT_CHECKED;
	
	private LicenseManager() {
		checkUrl = defaultCheckUrl;
	}
	
	// Returns 0 before the built-in expiry date, 1 from then on
	private static int getExpiryStatus() {
		
		Calendar now = Calendar.getInstance();
		Calendar expiry = Calendar.getInstance();  
		
		// Calendar months are zero-based; milliseconds are not reset and keep their value from
		// getInstance.
		expiry.set(2021, 3, 6, 0, 0, 0);
		
		// A result greater than 0 means expiry is still in the future; at exact equality the
		// method already returns 1.
		if (expiry.getTime().compareTo(now.getTime()) > 0) {
			return 0;
		}
		else {
			return 1;
		}
				  
	}
	
	public static LicenseManager getInstance() {
		return instance;
	}
	
	/**
	 * Callers that kept the old instance still see its status, while the new instance must be
	 * loaded again before check passes.
	 */
	public static LicenseManager getInstance(String checkUrl) {
		instance = new LicenseManager();
		instance.checkUrl = checkUrl;
		return instance;
	}
	
	/**
	 * Status 0, or any value not listed below, returns normally; the getExpiryStatus results 0 and
	 * 1 line up with STATUS_VALID and STATUS_EXPIRED.
	 */
	public void check() throws LicenseNotCheckedException, LicenseDurationExpiredException, UnlicensedModuleException, NumberOfAllowedUsersExceededException, LicenseInvalidException {
		
		// 1. LicenseNotCheckedException
		if (licenseStatus == STATUS_NOT_CHECKED) {
			Log.e("AldaRex", "License is not checked");
			throw new LicenseNotCheckedException();
		}
		
		// 2. LicenseDurationExpiredException
		if (licenseStatus == STATUS_EXPIRED) {
			Log.e("AldaRex", "License duration is expired");
			throw new LicenseDurationExpiredException();
		}

		// 3. UnlicensedModuleException
		if (licenseStatus == STATUS_UNLICENSED_MODULE) {
			Log.e("AldaRex", "The module is not licensed");
			throw new UnlicensedModuleException();
		}

		// 4. NumberOfAllowedUsersExceededException
		if (licenseStatus == STATUS_USERS_EXCEEDED) {
			Log.e("AldaRex", "The number of allowed users is exceeded");
			throw new NumberOfAllowedUsersExceededException();
		}
		
		// 5. LicenseInvalidException
		if (licenseStatus == STATUS_INVALID) {
			Log.e("AldaRex", "The license is invalid");
			throw new LicenseInvalidException();
		}

	}
	
	public void checkModule(String moduleName) throws UnlicensedModuleException {
		
	}
	
	public void checkDevice(ArkSigningDevice signingDevice) throws UnlicensedDeviceType {
		
	}
	
	public void load(String licenseData) throws LicenseNotCheckedException, LicenseDurationExpiredException, NumberOfAllowedUsersExceededException, UnlicensedModuleException, LicenseInvalidException {
		
		this.licenseData = licenseData;
		
		// Once the expiry moment has passed, the status becomes 1 and the check below throws
		// LicenseDurationExpiredException.
		licenseStatus = getExpiryStatus();
		
		check();
		
	}
	
}
