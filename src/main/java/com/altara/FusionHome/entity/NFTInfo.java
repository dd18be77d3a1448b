/*
 * Per-camera enable flag with the camera id and nickname, matching one entry of a camera_info JSON
 * array. Each setter returns this, so an entry can be built in one chain of setCamId, setCamName
 * and setEnable.
 */
package com.altara.FusionHome.entity;

import com.google.api.client.util.Key;

//{
//  "camera_info": [{
//      "enable": true,
//      "nickname": "My Cam",
//      "cam_id": "DCS-7010L_1234abcdqwer"
//  }]
//}
public class NFTInfo {
	
	@Key("nickname")
	private String camName;
	
	@Key("cam_id")
	private String camId;
	
	@Key("enable")
	private boolean isEnable;
	
	public String getCamId() {
		return camId;
	}
	public NFTInfo setCamId(String camId) {
		this.camId = camId;
		return this;
	}
	
	public String getCamName() {
		return camName;
	}
	public NFTInfo setCamName(String camName) {
		this.camName = camName;
		return this;
	}
	
	public boolean isEnable() {
		return isEnable;
	}
	public NFTInfo setEnable(boolean enable) {
		this.isEnable = enable;
		return this;
	}
	
}
