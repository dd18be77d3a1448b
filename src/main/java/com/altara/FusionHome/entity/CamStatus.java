/*
 * Derives one display state for a camera from server flags and an XMPP presence value. The server
 * fields come from JSON, Cam.parseCamInfo copies in inactive and suspended, and xmppState arrives
 * through setXmppState. updateState recomputes and stores the state. setXmppState and setIsStandby
 * call it, but setInactive and setSuspended do not, so updateState has to run after those two.
 */
package com.altara.FusionHome.entity;

import android.util.Log;

import com.altara.FusionHome.xmpp.XmppFriend;
import com.google.api.client.util.Key;

public class CamStatus {
	
	private static final String TAG = "CamStatus";
	
	public static final int ONLINE = 0;
	public static final int OFFLINE = 1;
	public static final int OFF = 2;
	public static final int INACTIVE = 3;
	public static final int SUSPENDED = 4;

	@Key("is_online")
	private boolean isOnline;
	
	@Key("usb_boot")
	private boolean isUSBBoot = false;
	
	@Key("is_standby")
	private boolean isStandby = false;
	
	private boolean isInactive;
	
	private boolean isSuspended;

	private int xmppState = -1000;
	/**
	 * Holds the last value from updateState; it is 0, the same value as ONLINE, until updateState
	 * first runs.
	 */
	private int state;
	
	public int updateState() {
		
		// -1000 means no XMPP state received yet, so fall back to the server's flag
		boolean isCamOnline = (xmppState == -1000) ? isOnline :
							  xmppState == XmppFriend.ONLINE;
		
		int newState;
		
		// Checks run in priority order: inactive, then suspended, then the online tests. If
		// isInactive and online are both true, the state is still INACTIVE. For example, is_online
		// true with no XMPP state, usb_boot false and standby true fails the ONLINE test because
		// of standby, then matches OFF.
		if (isInactive) {
			// inactived cam
			newState = INACTIVE;
		} else if (isSuspended) {
			// suspended cam
			newState = SUSPENDED;
		} else if (isCamOnline && !isUSBBoot && !isStandby) {
			// online
			newState = ONLINE;
		} else if (isStandby && isCamOnline) {
			// off
			newState = OFF;
		} else {
			// offline
			newState = OFFLINE;
		}
		
		Log.d(TAG, "updateStatus: is_online=" + isOnline + ", is_USBBoot=" + isUSBBoot + ", isInactive=" + isInactive + ", isStandby=" + isStandby + ", xmppState=" + XmppFriend.stateToString(xmppState)
				+ " => state=" + printState(newState) + "(" + newState + ")" );
		
		this.state = newState;
		
		return this.state;
	}
	
	public CamStatus setXmppState(int xmppState) {
		this.xmppState = xmppState;
		updateState();
		return this;
	}
	
	public CamStatus setIsStandby(boolean isStandby) {
		this.isStandby = isStandby;
		updateState();
		return this;
	}
	
	public int getState() {
		return state;
	}
	
	public static String printState(int state) {
		// Any value outside the five constants prints as Unknown.
		String states = "Unknown";
		switch (state) {
			case ONLINE:		states = "Online";			break;
			case OFFLINE:		states = "Offline";			break;
			case OFF:			states = "Off";				break;
			case INACTIVE:		states = "Inactive";		break;
			case SUSPENDED:		states = "Suspended";		break;
		}
		return states;
	}
	
	public CamStatus setInactive(boolean isInactive) {
		this.isInactive = isInactive;
		return this;
	}
	
	public CamStatus setSuspended(boolean isSuspended) {
		this.isSuspended = isSuspended;
		return this;
	}

}
