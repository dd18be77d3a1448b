/*
 * Holds one camera as read from a JSON object by the Google HTTP client's Jackson parser. Each
 * @Key field takes the value of its matching JSON key and keeps its initializer when that key is
 * absent. parseCamInfo builds the instance, stamps the thumbnail URL, copies the inactive and
 * suspended flags into the CamStatus and computes its state. The textual protocol version is
 * parsed lazily into a float, and that float picks the URL scheme and port that getUrl uses. Wifi,
 * service and status queries are passed on to the nested objects.
 */
package com.altara.FusionHome.entity;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.altara.FusionHome.R;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Key;

import java.io.IOException;

public class Cam implements Cloneable {
	
	private static String TAG = "Cam";
	
	/**
	 * Protocol version thresholds compared against getProtocolVersion; VER_USE_HTTPS is the one
	 * that getPort, getHttpPrefix and isSecure test.
	 */
	public static final float PROTO_TWO_WAY_AUDIO = (float) 1.3; 
	public static final float VER_PAN_ABSOLUTE = (float) 1.4;
	public static final float VER_USE_HTTPS = (float) 1.5;
	
	@Key("cam_id")
	private String camId = "";
	
	@Key("nickname")
	private String name = "";
	
	@Key("timezone")
	private String timezone = "";
	
	@Key("xmpp_id")
	private String xmppId = "";
	
	@Key("thumbnail_url")
	private String thumbnail = "";
	
	@Key("online_status")
	private CamStatus status = new CamStatus();
	
	@Key("ip")
	private String ip = "";
	
	@Key("password")
	private String password = "";
	
	@Key("metadata")
	private CamMetadata metadata = new CamMetadata();	
	
	@Key("http_port")
	private int httpPort;
	
	@Key("https_port")
	private int httpsPort;
	
	@Key("suspended")
	private boolean isSuspended;
	
	@Key("pan_home")
	private PanHome panHome = new PanHome();	
	
	@Key("protocol_version")
	private String protocolVersion = ""; 
	
	@Key("inactive")
	private boolean isInactive;
	
	@Key("services")
	private CamService services = new CamService();
	
	@Key("wifi")
	private CamWifi camWifi = new CamWifi();
	
	/**
	 * Not a JSON field; it changes only through setIsSwitching, which returns this so calls can be
	 * chained.
	 */
	private boolean isSwitching = false;

	/**
	 * Cache of protocolVersion as a float; 0 means not parsed yet, so getProtocolVersion parses it
	 * on first use.
	 */
	private float fProtocolVersion = 0;
	
	public Cam() {
		super();
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setThumbnail(String thumbnail) {
		this.thumbnail = thumbnail;
	}
	
	public String getThumbnail() {
		return thumbnail;
	}
	
	public String getCamId() {
		return this.camId;
	}
	
	public PanHome getPanHome() {
		return this.panHome;
	}

	public String getTimezone() {
		return this.timezone;
	}

	public String getXmppId() {
		return this.xmppId;
	}
	
	public CamMetadata getMetadata() {
		return metadata;
	}
	
	public String getIp() {
		return ip;
	}
	
	public String getPassword() {
		return password;
	}
	
	public int getHttpPort() {
		return httpPort;
	}
	
	public int getHttpsPort() {
		return httpsPort;
	}
	
	public boolean isSwitching() {
		return isSwitching;
	}
	
	public Cam setIsSwitching(boolean isSwitching) {
		this.isSwitching = isSwitching;
		return this;
	}
	
	public int getPort() {
		// Example: protocol_version "1.5" parses to 1.5, which meets VER_USE_HTTPS and selects
		// httpsPort; "1.4" selects httpPort.
		return (getProtocolVersion() >= VER_USE_HTTPS ? httpsPort : httpPort);
	}

	public float getProtocolVersion() {
		// A parsed value of 0 leaves the cache looking empty, so a version of "0" is parsed again
		// on each call.
		if (fProtocolVersion == 0) {
			setProtocolVersion();
		}
		return fProtocolVersion;
	}
	
	public void setProtocolVersion() {
		// Null text and unparsable text both fall back to version 1, which is below all three
		// thresholds. This includes the empty default used when the JSON has no protocol_version.
		if (this.protocolVersion == null) {
			fProtocolVersion = 1;
		} else {
			try {
				fProtocolVersion = Float.parseFloat(this.protocolVersion);
			} catch (NumberFormatException e) {
				Log.e(TAG, "setProtocolVersion: failed - NumberFormatException, protocolVersion=" + this.protocolVersion);
				fProtocolVersion = 1;
			}
		}
	}
	
	public CamStatus getStatus() {
		return status;
	}

	@Override
	public Cam clone() {
		Cam copy;
		try {
			// Object.clone copies fields shallowly, so the copy shares status, metadata, services,
			// camWifi and panHome with the original, and setWifiSSID on one changes both.
			copy = (Cam) super.clone();
		} catch (CloneNotSupportedException e) {
			Log.e(TAG, "clone error");
			// The fallback copy carries none of the original's data, only the field initializers.
			copy = new Cam();
		}
		return copy;
	}
	
	public String getHttpPrefix() {
		return (getProtocolVersion() >= VER_USE_HTTPS ? "https://" : "http://");
	}
	
	public boolean isSecure() {
		return getProtocolVersion() >= VER_USE_HTTPS;
	}
	
	/**
	 * This flag is not the camera's online status.<br/><br/>
	 * 
	 * For camera's online status, use {@code getState()} to check.
	 */
	public boolean isInactive() {
		return this.isInactive;
	}
	
	public int getState() {
		// Returns the state CamStatus stored on its last updateState run; nothing is recomputed
		// here.
		return status.getState();
	}
	
	public void updateStatus() {
		Log.d(TAG, "updateStatus - IN: name=" + getName());
		status.updateState();
	}
	
	public String getUrl() {
		return getHttpPrefix() + getIp() + ":" + getPort();
	}
	
	public String getUrl(String action) {
		// Appends the action after a slash, so an action of status gives the base URL followed by
		// /status.
		return getUrl() + "/" + action;
	}

	public String getSubscription(Resources res) {
		// If any service object is missing, the not-available label is returned. Live is checked
		// first, so a disabled live service wins over whatever recording reports.
		if (services != null && services.getLive() != null && services.getRec() != null ) {
			if (!services.getLive().isEnabled()) {
				// LIVE=off
				return res.getString(R.string.lbl_live_subscription_no_service);
			} else if (!services.getRec().isEnabled()) {
				// LIVE=on REC=off
				return res.getString(R.string.lbl_live_subscription_live_only);
			} else if (services.getRec().getServiceId() != null) {
				// With both services on, the recording plan id itself is shown; a null id falls
				// through to the not-available label.
				return services.getRec().getServiceId();
			}
		}
		return res.getString(R.string.lbl_common_not_available);
	}
	
	public int getDayOfServices() {
		// Maps known recording plan ids to days; any other id, including the empty default, yields
		// 0.
		int days = 0;
		
		if(services.getRec().getServiceId() != null) {
			switch(services.getRec().getServiceId()) {
				case "1x24_recording":
					days = 1;
					break;
				case "7x24_recording":
					days = 7;
					break;
				case "7x24_recording_trial":
					days = 7;
					break;
				case "30x24_recording":
					days = 30;
					break;
			}
		}
		return days;
	}
	
	public boolean isSuspended() {
		return this.isSuspended;
	}
	
	public String getWifiSSID() {
		return camWifi.getSsid();
	}
	
	public int getWifiSignal() {
		return camWifi.getSignal();
	}
	
	public void setWifiSSID(String ssid) {
		camWifi.setSsid(ssid);
	}
	
	public void setWifiSignal(int signal) {
		camWifi.setSignal(signal);
	}
	
	public Drawable getWifiSignalDrawable(Resources resources) {
		return camWifi.getWifiSignalDrawable(resources);
	}

	public static Cam parseCamInfo(String str) {
		Cam cam;
		try {
			
			JsonParser parser = new JacksonFactory().createJsonParser(str);
			
			cam = parser.parse(Cam.class);
			
			// Appending the current time in milliseconds gives each parse a distinct thumbnail URL
			// string.
			cam.setThumbnail(cam.getThumbnail() + "?=" + String.valueOf(System.currentTimeMillis()));
			// The flags must reach CamStatus before updateStatus, because updateState reads them
			// and ranks inactive and suspended above every online check.
			cam.getStatus().setInactive(cam.isInactive());
			cam.getStatus().setSuspended(cam.isSuspended());
			cam.updateStatus();
			
		} catch (IOException e) {
			e.printStackTrace();
			// A JSON read failure returns null, so callers must check the result.
			cam = null;
		}
		return cam;
	}

	public static Drawable getWifiSignalIcon(Resources res, int signal) {
		// Bands of 20: 0 means no signal, 1 to 20 is level 1 and so on up to 81 to 100 at level 5,
		// and anything above 100 gets the empty icon. For example, 45 falls in 41 to 60, level 3.
		// Negative values land in level 1. CamWifi.getWifiSignalDrawable uses the same bands.
		if (signal == 0) {
			return res.getDrawable(R.drawable.wifi_signal_none);
		} else if (signal <= 20) {
			return res.getDrawable(R.drawable.wifi_signal1);
		} else if (signal <= 40) {
			return res.getDrawable(R.drawable.wifi_signal2);
		} else if (signal <= 60) {
			return res.getDrawable(R.drawable.wifi_signal3);
		} else if (signal <= 80) {
			return res.getDrawable(R.drawable.wifi_signal4);
		} else if (signal <= 100) {
			return res.getDrawable(R.drawable.wifi_signal5);
		} else {
			return res.getDrawable(R.drawable.wifi_signal_empty);
		}
	}

}
