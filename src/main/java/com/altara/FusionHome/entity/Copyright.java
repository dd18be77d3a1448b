package com.altara.FusionHome.entity;

import com.google.api.client.util.Key;

//"copyrights": [
//    {
//        "link": "http://jquery.org/license/",
//        "name": "jQuery"
//    }
//],
public class Copyright {
	
	/**
	 * Fields default to empty, so the getters are non-null when a key is absent.
	 */
	@Key("link")
	private String link = "";
	
	@Key("name")
	private String name = "";
	
	public String getLink() {
		return link;
	}
	
	public String getName() {
		return name;
	}

}
