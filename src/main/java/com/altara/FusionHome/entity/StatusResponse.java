/*
 * Generic reply mapped from JSON by @Key, carrying action, status, an error code, a description
 * and the Wi-Fi ssid and signal. Numeric fields stay 0 when their key is absent.
 * VideoStreamingResponse extends it with streaming fields.
 */
package com.altara.FusionHome.entity;

import com.google.api.client.util.Key;

public class StatusResponse {

	@Key("ssid")
	private String ssid;

	@Key("signal")
	private int signal;

	@Key("action")
	private String action;

	@Key("error")
	private int error;

	@Key("status")
	private String status;

	@Key("description")
	private String description;

	public String getAction() {
		return action;
	}

	public String getStatus() {
		return status;
	}

	public int getError() {
		return error;
	}

	public String getDescription() {
		return description;
	}

	public String getSsid() {
		return ssid;
	}

	public int getSignal() {
		return signal;
	}

}
