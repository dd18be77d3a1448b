package com.altara.FusionHome.entity;

import com.google.api.client.util.Key;

/**
 * The pan angle a cam returns to on "home", in the same degrees as the set-home request body.
 */
public class PanHome {
	
	@Key("degree")
	private int degree;
	
	public int getDegree() {
		return degree;
	}
	
	public void setDegree(int degree) {
		this.degree = degree;
	}
	
}
