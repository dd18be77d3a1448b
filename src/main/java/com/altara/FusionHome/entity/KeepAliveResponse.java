/*
 * Keep-alive reply that adds wifi name, signal, standby flag and angle to the fields of
 * StatusResponse; getSsid and getSignal override the parent's getters to return this class's own
 * fields.
 */
package com.altara.FusionHome.entity;

import com.google.api.client.util.Key;

public class KeepAliveResponse extends StatusResponse {
	
	@Key("ssid")
	private String ssid;
	
	@Key("signal")
	private int signal;
	
	@Key("standby")
	private boolean isStandby;
	
	@Key("angle")
	private int angle;

	@Override
	public String getSsid() {
		return ssid;
	}
	@Override
	public int getSignal() {
		return signal;
	}
	
	public boolean isStandby() {
		return isStandby;
	}

	public int getAngle() {
		return angle;
	}

}
