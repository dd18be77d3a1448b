/*
 * Holds one lazily created instance with the SettingsManager and context for Wi-Fi setup cloud
 * requests, plus two public action strings for its broadcasts.
 */
package com.altara.FusionHome.http;

import android.content.Context;

import com.altara.FusionHome.SettingsManager;

public class WifiSetupCloudHttpManager {
    private static final String TAG = "WifiSetupCloudHttp";
    private SettingsManager mSettingsManager;
    private static WifiSetupCloudHttpManager sWifiSetUpCloudManager = null;
    private static final int POLL_TIMEOUT = 3000;
    private static final String userName = "mobile";
    private static final String password = "<password>";

    /**
     * These actions carry the full package prefix, unlike the plain "action.HTTP." strings, so
     * receivers must match them exactly.
     */
    public static final String ACTION_HTTP_WIFI_SETUP_CREATE_AC = "com.altara.FusionHome.action.HTTP.WIFI_SETUP_CREATE_AC";
    public static final String ACTION_HTTP_WIFI_SETUP_POLL_CAM_WIFI_STATE = "com.altara.FusionHome.action.HTTP.WIFI_SETUP_POLL_CAM_LOGIN_STATE";

    private Context mContext;
    private String apiHost = null;

    /**
     * The first caller's context is the one kept.
     */
    public static WifiSetupCloudHttpManager getInstance(Context context) {
        if (null == sWifiSetUpCloudManager) {
            sWifiSetUpCloudManager = new WifiSetupCloudHttpManager(context);
        }

        return sWifiSetUpCloudManager;
    }

    private WifiSetupCloudHttpManager(Context context) {
        mSettingsManager = SettingsManager.getInstance(context);
        mContext = context;
    }
}
