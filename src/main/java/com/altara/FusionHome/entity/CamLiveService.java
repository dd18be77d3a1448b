/*
 * JSON holder for whether the live service is enabled; false when the key is absent.
 */
package com.altara.FusionHome.entity;

import com.google.api.client.util.Key;

public class CamLiveService {

	@Key("enabled")
	public boolean enabled;
	public boolean isEnabled() {
		return enabled;
	}
	
}
