/*
 * Process-wide singleton holding the current GatewayConfiguration. configure stores the given
 * object itself rather than a copy, so later changes to that object are seen through
 * getConfiguration.
 */
package com.quarivik.aldarex.mobile;

public class MobileSignatureManager {

	private static MobileSignatureManager instance = new MobileSignatureManager();
	
	private GatewayConfiguration configuration = new GatewayConfiguration();

	public static MobileSignatureManager getInstance() {
		return instance;
	}
	
	public void configure(GatewayConfiguration configuration) {
		this.configuration = configuration;
	}
	
	public GatewayConfiguration getConfiguration() {
		return configuration;
	}
	
	
	
}
