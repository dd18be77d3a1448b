/*
 * JSON holder for the recording service's enabled flag and plan id, which Cam turns into labels
 * and day counts.
 */
package com.altara.FusionHome.entity;

import com.google.api.client.util.Key;

public class CamRecService {
	
	@Key("enabled")
	public boolean enabled;
	public boolean isEnabled() {
		return enabled;
	}

	@Key("service_id")
	public String id = "";
	public String getServiceId() {
		return id;
	}
	
}
