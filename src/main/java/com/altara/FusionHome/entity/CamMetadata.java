/*
 * JSON holder for the camera's privacy mask; the constructor makes privacy start non-null when
 * privacy_area is missing.
 */
package com.altara.FusionHome.entity;

import com.google.api.client.util.Key;

public class CamMetadata {
	
	@Key("privacy_area")
	private CamPrivacy privacy;
	
	public CamMetadata() {
		this.privacy = new CamPrivacy();
	}

	public CamPrivacy getPrivacy() {
		return privacy;
	}
	
}
