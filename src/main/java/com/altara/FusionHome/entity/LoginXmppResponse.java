/*
 * XMPP login details from JSON; parseExtraResponse derives username and service from the user
 * field.
 */
package com.altara.FusionHome.entity;

import com.google.api.client.util.Key;

public class LoginXmppResponse {
	
	@Key("user")
	private String user;
	
	@Key("password")
	private String password;
	
	@Key("proxy")
	private String proxy;
	
	@Key("domain")
	private String domain;
	
	// extra field
	private String username = null;
	private String service = null;
	
	public void parseExtraResponse() {
		// Splits at the first @: a user of the form name@host gives username name and service
		// host. With no @, both stay null.
		int index = user.indexOf('@');
		if (index >= 0) {
			username = user.substring(0, index);
			service = user.substring(index + 1);
		}
	}
	
	public String getUser() {
		return user;
	}
	
	public String getUsername() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getProxy() {
		return proxy;
	}
	
	public String getDomain() {
		return domain;
	}
	
	public String getService() {
		return service;
	}

}
