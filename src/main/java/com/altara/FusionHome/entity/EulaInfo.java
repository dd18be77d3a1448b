/*
 * JSON holder for one EULA version: its URL, version text and time as a long, which is 0 when
 * absent.
 */
package com.altara.FusionHome.entity;

import com.google.api.client.util.Key;

public class EulaInfo {
	
	@Key("url")
	private String url;
	
	@Key("version")
	private String version;
	
	@Key("time")
	private long time;

	public long getTime() {
		return time;
	}

	public String getVersion() {
		return version;
	}

	public String getUrl() {
		return url;
	}
	
}
