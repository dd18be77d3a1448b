/*
 * Mutable holder for one video view's playback state, read and written through public fields. The
 * constructor sets only type; the booleans start false, the numbers 0 and the references null
 * until callers assign them.
 */
package com.altara.FusionHome.entity;

import java.util.ArrayList;

public class VideoState {
	
	public String type, url, camId, camName, session, credential;
	public boolean 	isLoaded, 
					playerStarted, 
					isEnded,
					privacy, 
					isLocal, 
					streamingStarted, 
					testingStarted, 
					isMuted, 
					isPaused, 
					reliable, 
					socketStarted;
	public int status;
	public Recording video;
	public ArrayList<CamArea> areaList;
	public float width, height;
	
	public VideoState(final String type) {
		this.type = type;
	}

}
