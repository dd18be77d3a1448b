/*
 * Groups the live and recording service objects; both are pre-created, so Cam's getters return
 * objects even when the JSON omits them.
 */
package com.altara.FusionHome.entity;

import com.google.api.client.util.Key;

public class CamService {
	
	@Key("live")
	public CamLiveService live = new CamLiveService();
	public CamLiveService getLive() {
		return live;
	}

	@Key("recording")
	public CamRecService rec = new CamRecService();
	public CamRecService getRec() {
		return rec;
	}
	
}
