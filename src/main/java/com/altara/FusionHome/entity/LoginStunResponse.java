/*
 * JSON holder for the STUN server domain and port; the port is 0 when absent.
 */
package com.altara.FusionHome.entity;

import com.google.api.client.util.Key;

public class LoginStunResponse {
	
	@Key("domain")
	private String domain;
	
	@Key("port")
	private int port;
	
	public String getDomain() {
		return domain;
	}
	
	public int getPort() {
		return port;
	}
	
}
