/*
 * Read-only holder for a domain, port, username and password that a google-http-client parser
 * fills through the @Key names; nothing in this class sets them.
 */
package com.altara.FusionHome.entity;

import com.google.api.client.util.Key;

public class LoginTurnResponse {
	
	@Key("domain")
	private String domain;
	
	/**
	 * Port is 0 when the key is absent.
	 */
	@Key("port")
	private int port;
	
	@Key("username")
	private String username;
	
	@Key("password")
	private String password;
	
	public String getDomain() {
		return domain;
	}
	
	public int getPort() {
		return port;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}
	
}
