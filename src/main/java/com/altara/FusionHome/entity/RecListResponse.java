/*
 * Top-level reply listing recordings for several cameras under "cams", plus action and status
 * strings. getAllRecList flattens the per-camera lists into one.
 */
package com.altara.FusionHome.entity;

import com.google.api.client.util.Key;

import java.util.ArrayList;

public class RecListResponse {
	
	@Key("cams")
	private ArrayList<RecList> camList;
	
	@Key("action")
	private String action;
	
	@Key("status")
	private String status;
	
	/**
	 * Keeps the order of cameras in the reply, and the order of recordings within each camera. It
	 * stamps each camera's id onto its recordings first, so the returned objects are modified in
	 * place, and calling it again repeats that stamping.
	 */
	public ArrayList<Recording> getAllRecList() {
		
		final ArrayList<Recording> list = new ArrayList<Recording>();
		for (final RecList cam : camList) {
			cam.setCamId();
			list.addAll(cam.getRecList());
		}
		
		return list;
		
	}
	
	public String getAction() {
		return action;
	}
	
	public String getStatus() {
		return status;
	}

}
