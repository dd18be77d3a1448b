/*
 * Privacy mask from JSON: a width and height plus a list of CamArea rectangles, which starts empty
 * rather than null when the area key is absent.
 */
package com.altara.FusionHome.entity;

import com.google.api.client.util.Key;

import java.util.ArrayList;

public class CamPrivacy {
	
	@Key("width")
	private float width;

	@Key("height")
	private float height;

	@Key("area")
	private ArrayList<CamArea> areaList = new ArrayList<CamArea>();
	public float getWidth() {
		return width;
	}

	public float getHeight() {
		return height;
	}

	public ArrayList<CamArea> getAreaList() {
		return areaList;
	}
	
}
