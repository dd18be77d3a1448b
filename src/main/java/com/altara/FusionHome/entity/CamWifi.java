/*
 * Holds a camera's wifi network name and signal strength from JSON and maps the strength to a
 * signal icon. The strength is split into five bands of DIVISION_SIZE, so the top band ends at
 * DIVISION_SIZE times MAX_DIVISION, which is 100.
 */
package com.altara.FusionHome.entity;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.altara.FusionHome.R;
import com.google.api.client.util.Key;

public class CamWifi {
	
	public static final double DIVISION_SIZE = 20; // signal range split into 5 levels
	  private static final int MAX_DIVISION = 5;
	private static final int MAX_STRENGTH = 100;
	
	private static final String TAG = "CamWifi";
	
	@Key("ssid")
	private String ssid = "";
	
	@Key("signal")
	private int signal;
	
	public String getSsid() {
		return ssid;
	}
	public CamWifi setSsid(String ssid) {
		this.ssid = ssid;
		return this;
	}
	
	public int getSignal() {
		return signal;
	}
	public CamWifi setSignal(int signal) {
		this.signal = signal;
		return this;
	}
	
	public Drawable getWifiSignalDrawable(Resources res) {
		Log.d(TAG, "getWifiSignalDrawable() - divisionSize= " + DIVISION_SIZE);
		// 0 gives the no-signal icon, and each band of 20 steps up one icon: 65 is above 60 and at
		// most 80, so it gets level 4. Anything over 100 gives the empty icon. The int signal is
		// compared against double bounds.
		return getSignal() == 0 ? res.getDrawable(R.drawable.wifi_signal_none) :
			   getSignal() <= DIVISION_SIZE ? res.getDrawable(R.drawable.wifi_signal1) :
			   getSignal() <= (DIVISION_SIZE * 2) ? res.getDrawable(R.drawable.wifi_signal2) :
			   getSignal() <= (DIVISION_SIZE * 3) ? res.getDrawable(R.drawable.wifi_signal3) :
			   getSignal() <= (DIVISION_SIZE * 4) ? res.getDrawable(R.drawable.wifi_signal4) :
			   getSignal() <= (DIVISION_SIZE * MAX_DIVISION) ? res.getDrawable(R.drawable.wifi_signal5) : 
			   res.getDrawable(R.drawable.wifi_signal_empty);
	}
	
}
