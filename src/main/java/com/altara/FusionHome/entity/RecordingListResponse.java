/*
 * Reply carrying status, action and the per-camera recording lists under "cams", which are
 * returned exactly as parsed, without flattening.
 */
package com.altara.FusionHome.entity;

import com.google.api.client.util.Key;

import java.util.List;

public class RecordingListResponse {

	@Key("status")
	private String				status;

	@Key("action")
	private String				action;

	@Key("cams")
	private List<RecordingList>	recordingLists;

	public List<RecordingList> getRecordingLists() {
		return recordingLists;
	}

	public String getAction() {
		return action;
	}
	
	public String getStatus() {
		return status;
	}

}
