/*
 * JSON holder for the HTTP API domain returned at login.
 */
package com.altara.FusionHome.entity;

import com.google.api.client.util.Key;

public class LoginHttpResponse {
	
	@Key("domain")
	private String domain;
	
	public String getDomain() {
		return domain;
	}
	
}
