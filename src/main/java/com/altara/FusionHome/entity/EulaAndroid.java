/*
 * Android EULA state from JSON: whether acceptance is requested, plus the latest and accepted
 * versions.
 */
package com.altara.FusionHome.entity;

import com.google.api.client.util.Key;

public class EulaAndroid {
	
	@Key("requestAccept")
	private boolean requestAccept;
	
	@Key("latest")
	private EulaInfo latestInfo;
	
	@Key("accepted")
	private EulaInfo acceptedInfo;

	public boolean getRequestAccept() {
		return requestAccept;
	}

	public EulaInfo getLatestInfo() {
		return latestInfo;
	}

	public EulaInfo getAcceptedInfo() {
		return acceptedInfo;
	}
	
	public void updateEulaInfo() {
		// Marks the latest version as accepted locally; acceptedInfo then refers to the same
		// EulaInfo object as latestInfo.
		this.requestAccept = false;
		this.acceptedInfo = this.latestInfo;
	}
	
}
