/*
 * Moves the phone onto a cam's own Wi-Fi access point and logs in to it, ending with a session and
 * the cam's Wi-Fi list for the listener. In automatic mode it asks the system to join the named
 * AP, waits for a network state broadcast showing that SSID connected, and logs in one second
 * later; in manual mode it logs in three seconds after startConnectCam without checking the
 * network. Requests go through CamHttpManager, and their results return as local broadcasts that
 * each start the next step: a deleted old session leads to login, a new session to the Wi-Fi list
 * request, and the list to onCamConnected. resume registers both receivers and so must come before
 * startConnectCam; pause unregisters them, resets the connection flags and drops pending handler
 * work.
 */
package com.altara.FusionHome.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.altara.FusionHome.cam.CamHttpManager;
import com.altara.FusionHome.util.NetworkUtil;

public class ConnCamController {

    private static final String TAG = "ConnCamController";

    /**
     * Milliseconds between joining the cam AP and running the login in automatic mode.
     */
    private static final int AUTO_CONNECT_DELAY = 1000;//delay 1s to request after cam ap connected

    /**
     * Milliseconds between startConnectCam and the login in manual mode.
     */
    private static final int MANUAL_CONNECT_DELAY = 3000;//delay 3s to request after wifi connected

    /**
     * Milliseconds to wait for the AP join before reporting onWifiDisconnected.
     */
    private static final int TIMEOUT_CONNECT_AP = 30000;

    /**
     * True while an automatic join attempt is under way. It keeps startAutoConnectCam from
     * starting a second attempt and lets onCamApJoined act only once per attempt.
     */
    private boolean mIsConnectingCamAp = false;

    /**
     * Set when the AP is joined. A later switch to some other named network clears it and reports
     * a single onWifiDisconnected.
     */
    private boolean mIsConnectedCamAp = false;

    private Listener mListener;

    private Context mContext;

    /**
     * Read from NetworkUtil.getWifiApAddress when the login runnable runs, and used by every later
     * cam request.
     */
    private String mCamIp;

    private CamHttpManager mCamHttpManager;

    private boolean mIsNewSetup;

    private String mCamAp;

    private String mServerType;

    /**
     * Filled from the session broadcast and needed by the Wi-Fi list request.
     */
    private String mSession;

    private String mCamId;

    /**
     * When non-null, the login runnable first logs this session out, and the delete-session
     * broadcast then starts the login.
     */
    private String mOldSession;

    /**
     * In manual mode, Wi-Fi state broadcasts are ignored, and a failed session request without a
     * code is reported as a disconnect.
     */
    private boolean mIsManual;

    /**
     * Bound to the looper of the thread that builds this controller; pause removes every callback
     * and message posted to it.
     */
    private Handler mHandler = new Handler();

    public ConnCamController(Context context, boolean isNewSetup, String camAp,
                             boolean isManual, String oldSession) {
        Log.d(TAG, "ConnCamFragController() - isNewSetup= " + isNewSetup + ", camAp= " + camAp);
        mContext = context;
        mIsNewSetup = isNewSetup;
        mCamAp = camAp;
        mOldSession = oldSession;
        mIsManual = isManual;
        mCamHttpManager = CamHttpManager.getInstance(mContext.getApplicationContext());
    }

    public void resume() {
        IntentFilter iff = new IntentFilter("action.HTTP.SETUP_GET_CAM_SESSION");
        iff.addAction("action.HTTP.SETUP_GET_WIFI_LIST");
        iff.addAction("action.HTTP.SETUP_DELETE_CAM_SESSION");
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mBroadcastReceiver, iff);

        //work on network changing
        IntentFilter wifiIff = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Registered on the context rather than locally, because network state changes are system
        // broadcasts.
        mContext.registerReceiver(mWifiBroadcastReceiver, wifiIff);
    }

    public void pause() {
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
        mContext.unregisterReceiver(mWifiBroadcastReceiver);
        // Clearing both flags lets startConnectCam begin a fresh attempt after the next resume.
        mIsConnectingCamAp = false;
        mIsConnectedCamAp = false;
        // Drops the pending join timeout and any scheduled login.
        mHandler.removeCallbacksAndMessages(null);
    }

    private void startAutoConnectCam(final String camAP) {
        Log.d(TAG, "startAutoConnectCam - camAp= " + camAP + ", " + "mIsConnectingCamAp="
                + mIsConnectingCamAp);
        if (!mIsConnectingCamAp) {
            mIsConnectingCamAp = true;
            final String ssid = NetworkUtil.getWifiSsid(mContext);
            Log.d(TAG, "startAutoConnectCam - current SSID = " + ssid);
            // Already on the cam AP, so the join is skipped. onCamApJoined still sees
            // mIsConnectingCamAp as true and schedules the login.
            if (ssid.equals(camAP)) {
                onCamApJoined();
            } else {
                // The timeout is posted before the join request. onCamApJoined removes all handler
                // callbacks, which cancels it once the AP is reached.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // After thirty seconds without a join, reports a disconnect and clears the
                        // flag so a new attempt can start.
                        if (mListener != null) {
                            mListener.onWifiDisconnected();
                        }
                        mIsConnectingCamAp = false;
                    }
                }, TIMEOUT_CONNECT_AP);//cancel the action after 30s
                Log.d(TAG, "startAutoConnectCam: connectWifiBySsid - camAp=" + camAP);
                // Only requests the join; detectWifiStateChange later sees the connection and
                // calls onCamApJoined.
                NetworkUtil.connectWifiBySsid(mContext, camAP);
            }
        }
    }

    private void startManualConnectCam() {
        Log.d(TAG, "startManualConnectCam");
        // Manual mode assumes the phone is already on the cam network and does not check the SSID.
        mHandler.postDelayed(loginApModeRunnable, MANUAL_CONNECT_DELAY);
    }

    public void startConnectCam() {
        if (!mIsManual) {
            startAutoConnectCam(mCamAp);
        } else {
            startManualConnectCam();
        }
    }

    public void loginAPmode() {
        // Uses mCamIp, so it depends on the login runnable having set the address first.
        mCamHttpManager.loginAPmode(mCamIp, mIsNewSetup);
    }

    public void getWifiList() {
        // Needs both mCamIp and mSession, which earlier steps of the chain have set.
        mCamHttpManager.getWifiList(mCamIp, mSession, "password");
    }

    /**
     * Logs in to the cam AP, logging out the old session first if there is one.
     */
    private Runnable loginApModeRunnable = new Runnable() {
        @Override
        public void run() {
            // Read when the runnable runs, after the delay, rather than when the connection
            // started.
            mCamIp = NetworkUtil.getWifiApAddress(mContext);
            Log.d(TAG, "loginApModeRunnable: mCamIp=" + mCamIp);
            if (mOldSession != null) {
                // Only logs out here; the login follows when the delete-session broadcast arrives,
                // whatever its status.
                mCamHttpManager.logoutAPmode(mCamIp, mOldSession);
            } else {
                loginAPmode();
            }
        }
    };

    private void onCamApJoined() {
        Log.d(TAG, "onCamApJoined() - mIsConnectingCamAp= " + mIsConnectingCamAp);
        // The guard makes repeated connected broadcasts for the same join schedule the login only
        // once.
        if (mIsConnectingCamAp) {
            mIsConnectingCamAp = false;
            mIsConnectedCamAp = true;
            // Removes the thirty-second timeout and any earlier scheduled login before scheduling
            // the login one second later.
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(loginApModeRunnable, AUTO_CONNECT_DELAY);
        }
    }

    private void receiveSession(String session, String camId, String serverType) {
        Log.d(TAG, "onSessionReceived() - camId= " + camId
                + ", serverType= " + serverType);
        // Kept so the Wi-Fi list request can use the session, and so all three values reach
        // onCamConnected.
        mSession = session;
        mCamId = camId;
        mServerType = serverType;
        getWifiList();
    }

    private void receiveWifiList(String wifiListString) {
        Log.i(TAG, "receiveWifiList");
        // Reports the current SSID rather than mCamAp, so in manual mode it is whatever network
        // the phone is on.
        String camAp = NetworkUtil.getWifiSsid(mContext);
        if (mListener != null) {
            mListener.onCamConnected(mSession, mCamId, mServerType, wifiListString, camAp);
        }
    }

    private void detectWifiStateChange(Intent intent) {
        WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // Intents carrying no Wi-Fi info are ignored.
        if (wifiInfo != null) {
            Log.d(TAG, "NetworkStateReceiver: 1.wifiInfo.getSSID= " + wifiInfo.getSSID() +
                    ", wifiInfo=" + wifiInfo);
            final String ssid = NetworkUtil.getWifiSsid(mContext);
            Log.d(TAG, "WifiManager.NETWORK_STATE_CHANGED_ACTION - ssid= " + ssid);
            // A matching SSID counts as joined only when the network info also reports connected.
            if (ssid.equals(mCamAp)) {
                if (networkInfo != null && networkInfo.isConnected()) {
                    onCamApJoined();
                    Log.d(TAG, "NetworkStateReceiver: connected to " + ssid);
                }
            } else if (ssid.contains("<unknown ssid>")) {
                Log.d(TAG, "NetworkStateReceiver: disconnected from previous network, state=" +
                        wifiInfo.getSupplicantState());
            } else {
                // Any other SSID means the phone left the cam AP; the flag limits this to one
                // report per join.
                if (mIsConnectedCamAp) {
                    mIsConnectedCamAp = false;
                    Log.d(TAG, "onReceive() - mobile is disconnected from cam");
                    if (mListener != null) {
                        mListener.onWifiDisconnected();
                    }
                }
            }
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra("status");
            String session;
            String camId;
            String serverType;
            String wifiListString;
            int code = intent.getIntExtra("code", -1);
            String message = intent.getStringExtra("message");
            Log.d(TAG, "onReceive() - action= " + action + ", status= " + status
                    + ", code= " + code + ", message= " + message);
            switch (action) {
                case "action.HTTP.SETUP_GET_CAM_SESSION": {
                    if (status.equals("success")) {
                        session = intent.getStringExtra("session");
                        camId = intent.getStringExtra("camId");
                        serverType = intent.getStringExtra("serverType");
                        receiveLoginSuccess(session, camId, serverType);
                    } else {
                        // In manual mode, a failure with no code (-1, the default when the extra
                        // is absent) is reported as a Wi-Fi disconnect. Every other failure goes
                        // to onActionFailed with its action, code and message.
                        if (mIsManual && code == -1) {
                            if (mListener != null) {
                                mListener.onWifiDisconnected();
                            }
                        } else {
                            if (mListener != null) {
                                mListener.onActionFailed(action, code, message);
                            }
                        }
                    }
                    break;
                }

                case "action.HTTP.SETUP_GET_WIFI_LIST": {
                    if (status.equals("success")) {
                        wifiListString = intent.getStringExtra("wifi_list");
                        receiveGetWifiListSuccess(wifiListString);
                    } else {
                        if (mListener != null) {
                            mListener.onActionFailed(action, code, message);
                        }
                    }
                    break;
                }

                case "action.HTTP.SETUP_DELETE_CAM_SESSION": {
                    // Runs whatever the status, completing the logout-then-login path that the
                    // login runnable starts when an old session exists.
                    loginAPmode();
                    break;
                }

                default: {
                    Log.w(TAG, "onReceive() - unhandled action= " + action);
                    break;
                }
            }
        }
    };

    private BroadcastReceiver mWifiBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "onReceive() - Action= " + intent.getAction());
            switch (action) {
                case WifiManager.NETWORK_STATE_CHANGED_ACTION: {
                    // In manual mode this receiver reports nothing, so disconnects there surface
                    // only through failed requests.
                    if (!mIsManual) {//auto connect to cam
                        detectWifiStateChange(intent);
                    }
                    break;
                }

                default: {
                    Log.w(TAG, "onReceive() - unhandled broadcast action = " + action);
                    break;
                }
            }
        }
    };

    public void setListener(Listener listener) {
        Log.d(TAG, "setListener() - listener= " + listener);
        mListener = listener;
    }

    /****************************************************************************************
     *******                   Http Intent Receive Callback                            ******
     *********************************************************************************/

    private void receiveLoginSuccess(String session, String camId, String serverType) {
        receiveSession(session, camId, serverType);
    }

    private void receiveGetWifiListSuccess(String wifi_list) {
        receiveWifiList(wifi_list);
    }

    public interface Listener {
        /**
         * The last step of the chain, reached only after both the session and the Wi-Fi list
         * requests succeed.
         */
        void onCamConnected(String session, String camId, String serverType, String wifiListString,
                            String camAp);

        /**
         * Wifi is disconnected when it's trying to connect to a Cam
         */
        void onWifiDisconnected();

        /**
         * Called when any cam action failed.
         */
        void onActionFailed(String action, int code, @Nullable String message);
    }
}
