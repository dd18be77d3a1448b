/*
 * JSON holder for the audio upload URL returned at login.
 */
package com.altara.FusionHome.entity;

import com.google.api.client.util.Key;

public class LoginAudioResponse {
	
	@Key("url")
	private String url;
	
	public String getUrl() {
		return url;
	}
	
}
