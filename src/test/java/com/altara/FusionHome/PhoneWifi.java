package com.altara.FusionHome;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone's Wi-Fi, the host's part that Robolectric's WifiManager shadow leaves out. The phone joins a
 * network the app enables if it is in range (in the scan results), gets this machine as its DHCP gateway
 * and tells the app as Android does (NETWORK_STATE_CHANGED with the Wi-Fi and network info); when the app
 * removes the network the phone is on, the phone goes back to its home network, as Android's auto-join does.
 * Turning Wi-Fi on takes a moment, and while it is off no saved network is listed.
 */
@Implements(WifiManager.class)
public class PhoneWifi extends ShadowWifiManager {

	/** 127.0.0.1 as DhcpInfo holds it. */
	private static final int THIS_MACHINE = 0x0100007f;

	private String mHome;
	/** The uptime from which Wi-Fi, once turned on, is on: turning it on takes the phone half a second. */
	private long mOnAt;

	/** The phone on its saved home network, with these networks in range (the ones its scans find). */
	public static PhoneWifi atHome(String home, String... inRange) {
		PhoneWifi phone = (PhoneWifi) shadowOf((WifiManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.WIFI_SERVICE));
		phone.mHome = home;
		phone.setWifiEnabled(true);
		WifiConfiguration saved = new WifiConfiguration();
		saved.SSID = '"' + home + '"';
		saved.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		phone.addNetwork(saved);
		phone.inRange(Lists.asList(home, inRange).toArray(new String[0]));
		phone.join(home);
		return phone;
	}

	/** The networks the phone's scans find from now on. */
	public void inRange(String... ssids) {
		List<ScanResult> results = new ArrayList<>();
		for (String ssid : ssids) {
			ScanResult result = new ScanResult();
			result.SSID = ssid;
			results.add(result);
		}
		setScanResults(results);
	}

	/** The SSID of the network the phone is on. */
	public String ssid() {
		return getConnectionInfo().getSSID().replace("\"", "");
	}

	@Implementation
	protected boolean setWifiEnabled(boolean enabled) {
		if (enabled && !super.isWifiEnabled()) {
			mOnAt = SystemClock.uptimeMillis() + 500;
		}
		return super.setWifiEnabled(enabled);
	}

	@Implementation
	protected boolean isWifiEnabled() {
		return super.isWifiEnabled() && SystemClock.uptimeMillis() >= mOnAt;
	}

	/** Android lists no saved network while Wi-Fi is off. */
	@Implementation
	protected List<WifiConfiguration> getConfiguredNetworks() {
		return isWifiEnabled() ? super.getConfiguredNetworks() : null;
	}

	@Implementation
	protected boolean enableNetwork(int netId, boolean attemptConnect) {
		WifiConfiguration config = getWifiConfiguration(netId);
		if (attemptConnect && config != null) {
			new Handler(Looper.getMainLooper()).post(() -> join(config.SSID.replace("\"", "")));
		}
		return super.enableNetwork(netId, attemptConnect);
	}

	@Implementation
	protected boolean removeNetwork(int netId) {
		WifiConfiguration config = getWifiConfiguration(netId);
		if (config != null && config.SSID.equals(getConnectionInfo().getSSID())) {
			new Handler(Looper.getMainLooper()).post(() -> join(mHome));
		}
		return super.removeNetwork(netId);
	}

	/** Joins ssid if it is in range, as the user does in the Wi-Fi settings or Android does on its own. */
	public void join(String ssid) {
		boolean found = false;
		for (ScanResult result : getScanResults()) {
			found |= result.SSID.equals(ssid);
		}
		if (!found) {
			return;
		}
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = THIS_MACHINE;
		setDhcpInfo(dhcp);
		NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		Context context = RuntimeEnvironment.getApplication();
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
		context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
				.putExtra(WifiManager.EXTRA_WIFI_INFO, info).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));
	}
}
