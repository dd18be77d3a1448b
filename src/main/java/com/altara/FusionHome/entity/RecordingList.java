/*
 * Holds one camera's recordings from "rec_list" with its "cam_id"; unlike RecList, it does not
 * copy the id into the recordings.
 */
package com.altara.FusionHome.entity;

import com.google.api.client.util.Key;

import java.util.List;

public class RecordingList {

	@Key("rec_list")
	private List<Recording>	recordings;

	@Key("cam_id")
	private String			cam_id;

	public List<Recording> getRecordings() {
		return recordings;
	}

	public String getCamId() {
		return cam_id;
	}

}
