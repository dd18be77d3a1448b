package com.altara.FusionHome.entity;

import com.google.api.client.util.Key;

//"eula": {
//    "android": {
//        "accepted": {
//            "url": "...",
//            "version": "1.0",
//            "time": 1419043577
//        },
//        "latest": {
//            "url": "...",
//            "version": "2.0",
//            "time": 1419043577
//        },
//        "requestAccept": true
//    }
//},
public class Eula {
	
	/**
	 * Null when the "android" key is absent; callers need to check before reading.
	 */
	@Key("android")
	private EulaAndroid eulaAndroid;

	public EulaAndroid getEulaAndroid() {
		return eulaAndroid;
	}
	
}
