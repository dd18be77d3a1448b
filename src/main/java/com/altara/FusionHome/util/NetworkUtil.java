/*
 * Static helpers over ConnectivityManager and WifiManager that read the active network type, SSID
 * and gateway, switch Wi-Fi on or off, and join, add or remove saved Wi-Fi networks by SSID. To
 * connect, connectWifiBySsid turns Wi-Fi on, looks up a saved configuration whose SSID matches in
 * quoted form, and adds an open one if none matches. It then passes the id to
 * connectWifiByNetworkId, which enables that network alone on a background task, waits, and then
 * re-enables the other saved networks. registerNetworkCallback and unregisterNetworkCallback form
 * a pair: the first binds the process to each Wi-Fi network that becomes available, and the second
 * clears that binding and drops the callback.
 */
package com.altara.FusionHome.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.ConnectivityManager.NetworkCallback;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.util.Log;

import java.util.List;

public class NetworkUtil {
	
	private static final String TAG = "NetworkUtil";
	
	/**
	 * Milliseconds the background connect sleeps after selecting the target network, before the
	 * other saved networks are enabled again.
	 */
	public static final int NET_CONNECT_WIFI_DELAY = 10000;
	/**
	 * Upper bound in milliseconds that connectWifiBySsid waits for Wi-Fi to report enabled.
	 */
	public static final int NET_RECONNECT_NETWORK_DELAY = 2000;
	
	/**
	 * Yields a ConnectivityManager TYPE_* constant only when the active network is fully
	 * connected; with no active network, or one still connecting, it yields -1.
	 */
	public static int getNetworkType(Context ctx) {
		int ret = -1;
		ConnectivityManager mConnMgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mNetworkInfo = mConnMgr.getActiveNetworkInfo();
		
		if(mNetworkInfo != null && mNetworkInfo.isConnected()) {
			Log.d(TAG, "getNetworkType: type=" + mNetworkInfo.getTypeName());
			ret = mNetworkInfo.getType();
		}
		return ret;
	}

	/**
	 * The -1 returned for "no connected network" never equals TYPE_WIFI, so that case is false.
	 */
	public static boolean isUsingWifi(Context ctx) {
		return getNetworkType(ctx) == ConnectivityManager.TYPE_WIFI;
	}
	
	public static String getWifiSsid(Context ctx) {
		WifiManager mWifiMgr = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = mWifiMgr.getConnectionInfo();
		String ssid = wifiInfo.getSSID().substring(0, wifiInfo.getSSID().length());
		// WifiInfo reports an SSID that decodes as UTF-8 wrapped in double quotes, so "\"Home\""
		// comes back as Home, while an unquoted value passes through unchanged.
		if(ssid.startsWith("\"") && ssid.endsWith("\""))
			ssid = ssid.substring(1, ssid.length()-1);
		Log.d(TAG, "getWifiSsid: ssid=" + ssid);
		return ssid;
	}

	/**
	 * The radio is touched only when the requested state differs from the current one, and the
	 * previous state is returned, e.g. asking for true while Wi-Fi is off turns it on and returns
	 * false.
	 */
	public static boolean setEnableWifi(Context ctx, boolean isEnable) {
		Log.d(TAG, "setEnableWifi() - isEnable= " + isEnable);
		WifiManager wifiManager = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		boolean wasEnabled = wifiManager.isWifiEnabled();
		if (!wasEnabled && isEnable)
			wifiManager.setWifiEnabled(true);
		else if(wasEnabled && !isEnable)
			wifiManager.setWifiEnabled(false);
		
		return wasEnabled;
	}

	public static String getWifiApAddress(Context ctx) {
		WifiManager mWifiMgr = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcpInfo = mWifiMgr.getDhcpInfo();
		// The gateway arrives as a packed int from the DHCP lease, and Formatter turns it into
		// dotted IPv4 text.
		String address = Formatter.formatIpAddress(dhcpInfo.gateway);
		Log.d(TAG, "getWifiApAddress: address=" + address);
		return address;
	}
	
	/**
	 * Returns true once the request is handed off, whatever the lookup, add or enable calls yield,
	 * because the connection itself completes later on a background task.
	 */
	public static boolean connectWifiBySsid(Context context, String ssid) {
		Log.d(TAG, "connectWifiBySsid - IN: ssid=" + ssid);
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		if(!wifiManager.isWifiEnabled()) {
			boolean rst = wifiManager.setWifiEnabled(true);
			Log.e(TAG, "connectWifiBySsid: enable wifi, result=" + rst);
			// Enabling is asynchronous, and the saved networks are listed only once Wi-Fi is on.
			for(int waited = 0; !wifiManager.isWifiEnabled() && waited < NET_RECONNECT_NETWORK_DELAY; waited += 100) {
				SystemClock.sleep(100);
			}
		}
   		int networkId = getNetworkId(wifiManager, ssid);
   		if(networkId == -1) {
   			Log.d(TAG, "connectWifiBySsid: ssid is not found in saved network");
   			// An SSID with no saved entry gets a new open-network configuration, and its id is
   			// used for the connect.
   			networkId = addNetworkBySsid(wifiManager, ssid);
   		}
   		connectWifiByNetworkId(context, networkId);
		Log.d(TAG, "connectWifiBySsid - OUT");
   		return true;
   	}
	
	/**
	 * Work runs in an AsyncTask because it sleeps for NET_CONNECT_WIFI_DELAY, and the execute
	 * arguments must stay in the order context, networkId to match the casts of params[0] and
	 * params[1].
	 */
	public static void connectWifiByNetworkId(final Context context, int networkId) {
		new AsyncTask<Object, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Object... params) {
				Context context = (Context)params[0];
				int networkId = (Integer)params[1];
				Log.d(TAG, "connectWifiByNetworkId - IN: networkId=" + networkId);
				WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				if(!wifiManager.isWifiEnabled()) {
					Log.e(TAG, "connectWifiByNetworkId - OUT: wifi is not enabled, networkId=" + networkId);
				}
				// Passing true for disableOthers disables every other saved network so the device
				// joins only this one, which is why enableAllNetwork runs afterwards.
				boolean result = wifiManager.enableNetwork(networkId, true);
				Log.d(TAG, "connectWifiByNetworkId: enable network, result=" + result + ", networkId=" + networkId);

				try {
					// The pause gives the chosen network time to connect before the other networks
					// become candidates again.
					Thread.sleep(NET_CONNECT_WIFI_DELAY);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Re-enable the other saved networks, except on Android 4.3
				if(!Build.VERSION.RELEASE.startsWith("4.3")) {
					enableAllNetwork(context, networkId);
				}
				Log.d(TAG, "connectWifiByNetworkId - OUT");
				// The value reflects only the enableNetwork call, not whether the later connection
				// succeeded.
				return result;
			}
		}.execute(context, networkId);
	}
	
	public static boolean removeNetworkBySsid(Context context, String ssid) {
		Log.d(TAG, "removeNetworkBySsid - IN: ssid=" + ssid);
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
   		// When the SSID is not saved, the id passed to removeNetwork is -1.
   		int networkId = getNetworkId(wifiManager, ssid);
   		boolean result = wifiManager.removeNetwork(networkId);
		Log.d(TAG, "removeNetworkBySsid - OUT: result=" + result);
		return result;
   	}

	/**
	 * Re-enables each saved network except networkId, and passes false for disableOthers so the
	 * current selection is left alone.
	 */
	public static void enableAllNetwork(Context context, int networkId) {
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// No saved network is listed while Wi-Fi is off.
		if(wifiManager.getConfiguredNetworks() == null) {
			return;
		}
		Log.d(TAG, "enableAllNetwork: count=" + wifiManager.getConfiguredNetworks().size());
   		for(WifiConfiguration item : wifiManager.getConfiguredNetworks()) {
   			if(networkId != item.networkId) { 
   				boolean enable = wifiManager.enableNetwork(item.networkId, false);
				Log.d(TAG, "enableAllNetwork: result=" + enable+ ", ssid=" + item.SSID + ", networkId=" + item.networkId);
				
   			}
   		}
	}

	/**
	 * Same as the overload above, but with no network excluded.
	 */
	public static void enableAllNetwork(Context context) {
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		// No saved network is listed while Wi-Fi is off.
		if(wifiManager.getConfiguredNetworks() == null) {
			return;
		}
		Log.d(TAG, "enableAllNetwork: count=" + wifiManager.getConfiguredNetworks().size());
   		for(WifiConfiguration item : wifiManager.getConfiguredNetworks()) {
				boolean enable = wifiManager.enableNetwork(item.networkId, false);
				Log.d(TAG, "enableAllNetwork: result=" + enable + ", ssid=" + item.SSID + ", networkId=" + item.networkId);
				
   		}
	}

	/**
	 * Scans saved configurations in order and returns the id of the first whose SSID equals the
	 * quoted form, e.g. "Cam1" matches "\"Cam1\""; returns -1 when none matches or the list is
	 * null.
	 */
	private static int getNetworkId(WifiManager wifiManager, String ssid) {
   		int networkId = -1;
   		if(wifiManager.getConfiguredNetworks() != null){
   			for( WifiConfiguration item : wifiManager.getConfiguredNetworks() ){
   				if(item.SSID.equals("\"" + ssid + "\"")) {
   					networkId = item.networkId;
       				Log.d(TAG, "getNetworkId: ssid=" + ssid + ", networkId=" + networkId);
       				break;
   				}
   			}
   		}
		return networkId;
		
	}
	
	/**
	 * Builds an open configuration with a quoted SSID and key management NONE; addNetwork gives
	 * back the new id, or -1 if the add fails.
	 */
	private static int addNetworkBySsid(WifiManager wifiManager, String ssid){
    	WifiConfiguration config = new WifiConfiguration();
    	// A freshly constructed configuration has no real id yet; the id is assigned by addNetwork
    	// below.
    	Log.d(TAG, "addNetworkBySsid: create new wifi config, networkId=" + config.networkId);
    	config.SSID = "\"" + ssid + "\"";
    	config.status = WifiConfiguration.Status.ENABLED;
    	config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
    	int networkId = wifiManager.addNetwork(config);
    	Log.d(TAG, "addNetworkBySsid: add new wifi config, networkId=" + networkId);
		return networkId;
	}
	
	/**
	 * Uses substring matching on the latest scan results, so camAp "CAM" matches an SSID such as
	 * "CAM_1234"; the results are only as fresh as the last scan, which startScan requests.
	 */
	public static boolean isCamInApMode(Context context, String camAp) {
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
   		final List<ScanResult> results = wifiManager.getScanResults();
   		for (ScanResult result : results) {
			if(result.SSID.contains(camAp))
   				return true;
		}
   		return false;
	}

	public static boolean isWifiEnable(Context context) {
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}
	
	public static void startScan(Context context) {
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		wifiManager.startScan();
	}

	/**
	 * Unlike getNetworkType, a network that is still connecting counts as connected here.
	 */
	public static boolean isConnectedNetwork(Context context) {
		boolean isConnected = false;  
		
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);  

		NetworkInfo ni = cm.getActiveNetworkInfo();  
		if(ni != null)
			if(ni.isConnectedOrConnecting())
				isConnected = true;

		return isConnected;  
	}
	
	public static void disconnect(Context context) {
		Log.i(TAG, "disconnect");
		WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		wifiManager.disconnect();
	}

	/**
	 * Returns null below Lollipop, where nothing is registered; the returned callback is what
	 * unregisterNetworkCallback needs later.
	 */
	public static NetworkCallback registerNetworkCallback(final Context context) {
		final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		NetworkCallback callback = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    NetworkRequest.Builder req = new NetworkRequest.Builder();
		    req.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
		    callback = new NetworkCallback() {

		            @Override
		            public void onAvailable(Network network) {
		                Log.d(TAG, "NetworkCallback - onAvailable, network=  " + network);
		                // Marshmallow and newer use the instance method bindProcessToNetwork,
		                // while Lollipop uses the static setProcessDefaultNetwork; each later
		                // onAvailable replaces the previous binding.
		                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		                    // Marshmallow and newer
		                    cm.bindProcessToNetwork(network);
		                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		                    ConnectivityManager.setProcessDefaultNetwork(network);
		                }
		            }
		    };
		    Log.i(TAG, "registerNetworkCallback - callback = " + callback);
		    cm.registerNetworkCallback(req.build(), callback);
		}
		
	    return callback;
	}
	
	/**
	 * Passing null removes the process binding, so traffic goes back to the system default
	 * network.
	 */
	private static void clearNetworkBinding(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	        cm.bindProcessToNetwork(null);
	    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
	        ConnectivityManager.setProcessDefaultNetwork(null);
	}

	public static void unregisterNetworkCallback(Context context,
			NetworkCallback callback) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// The binding is cleared even when the callback is null or the SDK check below skips
		// unregistering.
		clearNetworkBinding(context);

		if (callback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			cm.unregisterNetworkCallback(callback);
			Log.i(TAG, "unregisterNetworkCallback - callback = " + callback);
		}
	}
}
