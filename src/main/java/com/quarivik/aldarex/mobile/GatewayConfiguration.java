/*
 * Mutable holder for a mobile-signature gateway address and a proxy flag; the address is null and
 * the flag false until their setters are called.
 */
package com.quarivik.aldarex.mobile;

public class GatewayConfiguration {
	
	private boolean proxy = false;
	
	private String gatewayAddress = null;

	public String getGatewayAddress() {
		return gatewayAddress;
	}

	public boolean isProxy() {
		return proxy;
	}

	public void setGatewayAddress(String gatewayAddress) {
		this.gatewayAddress = gatewayAddress;
	}

	public void setIsProxy(boolean proxy) {
		this.proxy = proxy;
	}
	
	
}
