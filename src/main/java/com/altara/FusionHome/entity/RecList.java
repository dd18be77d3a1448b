/*
 * Holds one camera's recordings from a JSON reply together with that camera's id. setCamId copies
 * the list-level id into every Recording in the list.
 */
package com.altara.FusionHome.entity;

import com.google.api.client.util.Key;

import java.util.ArrayList;

public class RecList {

	@Key("rec_list")
	private ArrayList<Recording> recList;
	
	@Key("cam_id")
	private String camId;
	
	/**
	 * Iterates recList directly, so the "rec_list" key must have been present in the parsed JSON.
	 */
	public void setCamId() {
		for (final Recording rec : recList) {
			rec.setCamId(camId);
		}
	}
	
	public ArrayList<Recording> getRecList() {
		return recList;
	}
	
	public String getCamId() {
		return camId;
	}
	
}
