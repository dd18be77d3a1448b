/*
 * Drives the camera-setup step where the phone, joined to the camera's access point, sends Wi-Fi
 * credentials and keeps the camera session alive. Calls go out through CamHttpManager; their
 * outcomes return as local broadcasts that mBroadcastReceiver turns into Listener callbacks. A
 * second, system receiver watches Wi-Fi state and stops the keep-alive once the current SSID no
 * longer contains the camera id. resume and pause must be paired, since they register and
 * unregister both receivers; session and camId should be set before resume, because the keep-alive
 * and the SSID check read them.
 */
package com.altara.FusionHome.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.altara.FusionHome.cam.CamHttpManager;
import com.altara.FusionHome.entity.WifiChoice;
import com.altara.FusionHome.util.NetworkUtil;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class SelectWifiFragmentController {
    private static final String TAG = "SelectWifiController";
    /**
     * Counts consecutive keep-alive failures without a message: the counter climbs to 4 and the
     * fifth such failure reports onKeepAliveFail; any success resets it to 0.
     */
    private static final int KEEP_ALIVE_FAIL_TOLERANCE = 4;
    private CamHttpManager mCamHttpManager;
    private Context mContext;
    private String mCamIp;
    private WifiManager mWifiManager;
    private Listener mListener;
    private String mServerType;
    private String mSession;
    private String mCamId;
    private int mKeepAliveFailTimes = 0;
    private boolean mIsWifiDisconnected = false;

    public interface Listener {
        void onDeleteSession(String message);

        public void onSetCamSuccess(String message);

        public void onSetCamWifiFail(int code, String message);

        public void onKeepAliveFail(String message);
    }

    public SelectWifiFragmentController(Context context) {
        this.mContext = context;
        // Every camera request goes to this address, read once here.
        mCamIp = NetworkUtil.getWifiApAddress(mContext);
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mCamHttpManager = CamHttpManager.getInstance(mContext.getApplicationContext());
    }

    public void resume() {
        registerReceiver();
        startKeepAlive();
    }

    public void pause() {
        unregisterReceiver();
        stopKeepAlive();
    }

    /**
     * Request results arrive through LocalBroadcastManager, while network state changes come from
     * system broadcasts on the context, so two receivers are needed.
     */
    public void registerReceiver() {
        IntentFilter setupIntentFilter = new IntentFilter("com.altara.FusionHome.action.HTTP.WIFI_SETUP_POLL_CAM_LOGIN_STATE");
        setupIntentFilter.addAction("action.HTTP.SETUP_SET_WIFI_AP");
        setupIntentFilter.addAction("action.HTTP.SETUP_KEEP_CAM_SESSION_ALIVE");
        setupIntentFilter.addAction("action.HTTP.SETUP_DELETE_CAM_SESSION");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mBroadcastReceiver, setupIntentFilter);
        IntentFilter wifiIntentFilter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mContext.registerReceiver(mWifiBroadcastReceiver, wifiIntentFilter);
    }

    private BroadcastReceiver mWifiBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive() - Action= " + intent.getAction());
            switch (action) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                    WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    if (wifiInfo != null) {
                        String ssid = NetworkUtil.getWifiSsid(mContext);
                        Log.d(TAG, "NetworkStateReceiver: 1.ssid=" + ssid + ", wifiInfo=" + wifiInfo);
                        // Left the camera's access point
                        if (!ssid.contains(mCamId)) {
                            mIsWifiDisconnected = true;
                            stopKeepAlive();
                        }
                    }
                    break;
                default:
                    Log.w(TAG, "onReceive() - unHandled broadcast action = " + action);
                    break;
            }
        }
    };

    public void unregisterReceiver() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
        mContext.unregisterReceiver(mWifiBroadcastReceiver);
    }

    /**
     * Expects every broadcast to carry a status extra, since status.equals is called on it.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra("status");
            int code = intent.getIntExtra("code", -1);
            String message = intent.getStringExtra("message");
            Log.d(TAG, "onReceive() - action= " + action + ", status= " + status
                    + ", code= " + code + ", message= " + message);
            switch (action) {
                case "action.HTTP.SETUP_SET_WIFI_AP":
                    if (status.equals("success")) {
                        if (mListener != null) {
                            // Keep-alive is stopped on success only when a listener is set,
                            // because the stop sits inside that check.
                            mCamHttpManager.stopSendingKeepAliveToAp();
                            mListener.onSetCamSuccess(message);
                        }
                    } else {
                        if (mListener != null) {
                            mListener.onSetCamWifiFail(code, message);
                        }
                    }
                    break;
                case "action.HTTP.SETUP_KEEP_CAM_SESSION_ALIVE":
                    if (status.equals("success")) {
                        mKeepAliveFailTimes = 0;
                    } else {
                        // A failure with a message is handled only by its error code; a failure
                        // without one counts toward the tolerance instead.
                        if (message != null) {
                            if (intent.hasExtra("error")) {
                                receiveKeepAliveError(intent.getIntExtra("error", 0), message);
                            }
                        } else {
                            if (mKeepAliveFailTimes >= KEEP_ALIVE_FAIL_TOLERANCE) {
                                if (mListener != null) {
                                    mListener.onKeepAliveFail(message);
                                }
                                stopKeepAlive();
                            } else {
                                mKeepAliveFailTimes++;
                            }
                        }

                    }
                    break;
                case "action.HTTP.SETUP_DELETE_CAM_SESSION":
                    if (mListener != null) {
                        mListener.onDeleteSession(message);
                    }
                    break;
                default:
                    Log.e(TAG, "onReceive() - unhandled intent: " + action);
                    break;
            }
        }
    };


    public void setCamWifi(String SSID, String wifiType, String wifiKey) {
        mCamHttpManager.setWifiInfoToCam(mCamIp, mSession, SSID, wifiType, wifiKey, "password");
    }

    public void deleteCamSession() {
        mCamHttpManager.logoutAPmode(mCamIp, mSession);
    }

    /**
     * Each array element is taken as text and parsed into a WifiChoice; any failure returns null
     * rather than a partial list, and an empty array gives an empty list.
     */
    public ArrayList<WifiChoice> parseWifiChoiceList(String wifiListString) {
        ArrayList<WifiChoice> wifiChoiceList = new ArrayList<WifiChoice>();
        try {
            Log.d(TAG, "parseWifiChoiceList() - wifiListString" + wifiListString);
            JSONArray wifiChoiceJsonList = new JSONArray(wifiListString);
            for (int i = 0; i < wifiChoiceJsonList.length(); i++) {
                JsonFactory jacksonFactory = new JacksonFactory();
                JsonParser parser = jacksonFactory.createJsonParser(wifiChoiceJsonList.getString(i));
                WifiChoice wifiChoice = parser.parse(WifiChoice.class);
                wifiChoiceList.add(wifiChoice);
            }
        } catch (JSONException | IOException e) {
            Log.e(TAG, "parseWifiChoiceList() - parse wifiListFail, wifiListString= " + wifiListString);
            e.printStackTrace();
            wifiChoiceList = null;
        }
        return wifiChoiceList;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    // For Keep AP Session
    private void startKeepAlive() {
        Log.d(TAG, "startSendingKeepAliveToAp");
        mCamHttpManager.startSendingKeepAliveToAp(mCamIp, mSession);
    }

    private void stopKeepAlive() {
        Log.d(TAG, "stopSendingKeepAliveToAp");
        mCamHttpManager.stopSendingKeepAliveToAp();
    }

    // Setters & Getters
    public SelectWifiFragmentController setSession(String session) {
        this.mSession = session;
        return this;
    }

    public String getCamId() {
        return mCamId;
    }

    public SelectWifiFragmentController setCamId(String mCamId) {
        this.mCamId = mCamId;
        return this;
    }

    public SelectWifiFragmentController setServerType(String serverType) {
        this.mServerType = serverType;
        return this;
    }

    public boolean isWifiDisconnected() {
        return mIsWifiDisconnected;
    }

    /**
     * Only error -3 ends the keep-alive and reports failure; other codes are ignored.
     */
    private void receiveKeepAliveError(int error, String message) {
        if (error == -3) {
            if (mListener != null) {
                mListener.onKeepAliveFail(message);
            }
            stopKeepAlive();
        }
    }


}
