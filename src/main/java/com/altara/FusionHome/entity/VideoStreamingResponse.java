/*
 * Streaming setup reply that adds a session, a video URL, a streaming type, an enable flag, a
 * credential and a reliability flag to the StatusResponse fields, all mapped by @Key.
 */
package com.altara.FusionHome.entity;

import com.google.api.client.util.Key;

public class VideoStreamingResponse extends StatusResponse {

	@Key("session")
	private String session;

	@Key("video_url")
	private String url;
	
	@Key("streaming_type")
	private String type;
	
	@Key("enable")
	private boolean isEnable;
	
	@Key("credential")
	private String credential;
	
	@Key("reliable")
	private boolean reliable;
	
	public String getSession() {
		return session;
	}
	
	public String getUrl() {
		return url;
	}
	
	public String getType() {
		return type;
	}
	
	/**
	 * getEnable and isEnable return the same field, as do getReliable and isReliable.
	 */
	public boolean getEnable() {
		return isEnable;
	}
	
	public boolean isEnable() {
		return isEnable;
	}
	
	public String getCredential() {
		return credential;
	}
	
	public boolean getReliable() {
		return reliable;
	}
	
	public boolean isReliable() {
		return reliable;
	}

}
