/*
 * Drives the wait after a camera has been given its wifi settings. The phone first gets back onto
 * its own network, then the server is polled until it shows the camera online, after which the
 * flow registers the camera, sets its attributes or hands control back through Listener. One
 * CountDownTimer is a 30 s deadline for the own-network stage, while a second ticks every 10 s for
 * up to 120 s and each tick polls the own network or the camera network depending on
 * mIsOwnReconnected. Replies arrive as broadcasts on one receiver, which routes them by action and
 * "status" to the recv methods, and those methods share the flags kept in fields. When polling
 * runs out, a wifi scan decides whether the camera fell back to its access point or was lost. The
 * hosting activity must implement Listener, and the factory methods supply the arguments that
 * onCreate reads.
 */
package com.altara.FusionHome.tabs.wifisetup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.net.HttpURLConnection;

import com.altara.FusionHome.R;
import com.altara.FusionHome.WifiSetupActivity;
import com.altara.FusionHome.http.HttpManager;
import com.altara.FusionHome.util.MessageUtil;
import com.altara.FusionHome.util.NetworkUtil;

/**
 * Retained across configuration changes so its timers and flags survive rotation, with
 * mIsChangingConfiguration marking the pause that comes before such a change.
 */
public class PollNetworkFragment extends Fragment {

    private static final String TAG = "PollNetworkFragment";

    /**
     * Argument and saved-state keys: PARAM_AUTO_CHANGE_WIFI, PARAM_IS_USING_WIFI and
     * PARAM_IS_SCANNING_WIFI are only written to saved state, while PARAM_IS_RECONNECTED is used
     * both in the arguments and in saved state.
     */
    private static final String PARAM_INIT_SETUP_MODE         = "init_setup_mode";
    private static final String PARAM_CURRENT_SETUP_MODE      = "setup_mode";
    private static final String PARAM_CAM_ID                  = "cam_id";
    private static final String PARAM_CAM_ENV                 = "cam_env";
    private static final String PARAM_CAM_AP                  = "cam_ap";
    private static final String PARAM_OWN_SSID                = "own_ssid";
    private static final String PARAM_NICKNAME                = "nickname";
    private static final String PARAM_TIMEZONE                = "timezone";
    private static final String PARAM_SET_WIFI_TIMESTAMP      = "set_wifi_timestamp";
    private static final String PARAM_AUTO_CHANGE_WIFI        = "auto_change_wifi";
    private static final String PARAM_IS_RECONNECTED          = "is_reconnected";
    private static final String PARAM_IS_USING_WIFI           = "is_using_wifi";
    private static final String PARAM_IS_SCANNING_WIFI        = "is_scanning_wifi";

    // timer duration for polling own network
    private static final long POLL_OWN_NETWORK_DURATION = 30000;              // 30 seconds

    // timer duration & interval for polling new cam network
    private static final long POLL_CAM_NETWORK_DURATION = 120000;             // 120 seconds
    /**
     * A 120 s window with a 10 s interval makes the camera timer call onTick roughly every 10 s,
     * about 12 polls per window; the same 120 s also bounds the elapsed-time check in
     * checkCamNetworkPollingTimeout.
     */
    private static final long POLL_CAM_NETWORK_INTERVAL = 10000;              // 10 seconds

    private Listener mListener;
    private TextView mTextView;
    private ImageView mImageView;
    private TextView mNoteTextView;
    /**
     * Only a deadline: its duration equals its interval, so no polling happens on it and only its
     * onFinish after 30 s matters.
     */
    private CountDownTimer mOwnNetworkPollingTimer;
    /**
     * Drives every poll request, of the own network before reconnection and of the camera network
     * after it.
     */
    private CountDownTimer mCamNetworkPollingTimer;
    private HttpManager mHttpManager;

    private int mInitialSetupMode;
    private int mCurrentSetupMode;
    private String mCamId;
    private String mCamEnv;
    private String mCamAp;
    private String mOwnSsid;
    private String mNickname;
    private String mTimezone;
    /**
     * Local time at which the camera was given its wifi settings; it is compared with server
     * timestamps in verifyCamNetworkTimestamp and with the local clock in
     * checkCamNetworkPollingTimeout, and it is -1 when the argument is absent.
     */
    private long mSetWifiTimestamp;
    /**
     * Set once a reply shows the camera reached the server after mSetWifiTimestamp; nothing here
     * sets it back to false, so a match seen during own-network polling still counts during camera
     * polling.
     */
    private boolean mIsCamConnected = false;
    /**
     * False while the phone still has to get back onto its own network; once true, timer ticks
     * poll the camera network and onResume no longer starts the own-network deadline.
     */
    private boolean mIsOwnReconnected;
    /**
     * Grants one programmatic attempt to join mOwnSsid when the first 30 s deadline expires, and
     * is cleared as soon as that attempt is made.
     */
    private boolean mAutoChangeWifi = false;
    /**
     * Records whether wifi was the active connection before the timeout scan, so
     * recvScanWifiResult can turn wifi back off if it was off before.
     */
    private boolean mIsUsingWifi = true;
    /**
     * Set when the timeout scan starts and never set back to false by any method here, so at most
     * one scan is started, and scan-result broadcasts are ignored until then.
     */
    private boolean mIsScanningWifi = false;
    /**
     * True when the last pause was for a configuration change; the retained instance then keeps
     * its timers running, and the next onResume does not restart them.
     */
    private boolean mIsChangingConfiguration = false;

    /**
     * Same as the full overload with no camera environment; nickname and timezone stay unset.
     */
    public static PollNetworkFragment newInstance(int initialMode, int currentMode, String camId, String camAp, String ownSsid, final long setWifiTimestamp) {
        return newInstance(initialMode, currentMode, camId, null, camAp, ownSsid, setWifiTimestamp);
    }

    /**
     * Builds the arguments for a flow that still has to reconnect the phone: PARAM_IS_RECONNECTED
     * is false, so onCreate resets the network and own-network polling runs first. A null camEnv
     * or ownSsid is left out of the bundle, and onCreate reads it back as null.
     */
    public static PollNetworkFragment newInstance(int initialMode, int currentMode, String camId, String camEnv, String camAp, String ownSsid, final long setWifiTimestamp) {
        final Bundle args = new Bundle();
        args.putInt(PARAM_INIT_SETUP_MODE, initialMode);
        args.putInt(PARAM_CURRENT_SETUP_MODE, currentMode);
        args.putString(PARAM_CAM_ID, camId);
        if (camEnv != null) {
            args.putString(PARAM_CAM_ENV, camEnv);
        }
        args.putString(PARAM_CAM_AP, camAp);

        if (ownSsid != null) {
            args.putString(PARAM_OWN_SSID, ownSsid);
        }
        args.putLong(PARAM_SET_WIFI_TIMESTAMP, setWifiTimestamp);
        args.putBoolean(PARAM_IS_RECONNECTED, false);       // navigate to new cam network polling

        PollNetworkFragment fragment = new PollNetworkFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Like the overload above, but it also carries nickname and timezone, which
     * recvAddDeviceSucceed sends as camera attributes once the camera is added; unlike camEnv and
     * ownSsid, these two are stored even when null.
     */
    public static PollNetworkFragment newInstance(int initialMode, int currentMode, String camId, String camEnv, String camAp, String nickname, String timezone, String ownSsid, final long setWifiTimestamp) {
        final Bundle args = new Bundle();
        args.putInt(PARAM_INIT_SETUP_MODE, initialMode);
        args.putInt(PARAM_CURRENT_SETUP_MODE, currentMode);
        args.putString(PARAM_CAM_ID, camId);
        if (camEnv != null) {
            args.putString(PARAM_CAM_ENV, camEnv);
        }
        args.putString(PARAM_CAM_AP, camAp);
        if (ownSsid != null) {
            args.putString(PARAM_OWN_SSID, ownSsid);
        }
        args.putString(PARAM_NICKNAME, nickname);
        args.putString(PARAM_TIMEZONE, timezone);
        args.putLong(PARAM_SET_WIFI_TIMESTAMP, setWifiTimestamp);
        args.putBoolean(PARAM_IS_RECONNECTED, false);       // navigate to new cam network polling

        PollNetworkFragment fragment = new PollNetworkFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * For a flow whose phone is already back on its own network: no own SSID or environment is
     * passed, and with PARAM_IS_RECONNECTED true the fragment skips the network reset and the
     * own-network deadline and polls the camera network from the first tick.
     */
    public static PollNetworkFragment newInstanceForReconnect(int initialMode, int currentMode, String camId, String camAp, String nickname, String timezone, final long setWifiTimestamp) {
        final Bundle args = new Bundle();
        args.putInt(PARAM_INIT_SETUP_MODE, initialMode);
        args.putInt(PARAM_CURRENT_SETUP_MODE, currentMode);
        args.putString(PARAM_CAM_ID, camId);
        args.putString(PARAM_CAM_AP, camAp);
        args.putString(PARAM_NICKNAME, nickname);
        args.putString(PARAM_TIMEZONE, timezone);
        args.putLong(PARAM_SET_WIFI_TIMESTAMP, setWifiTimestamp);
        args.putBoolean(PARAM_IS_RECONNECTED, true);       // navigate to not change wifi & camera network polling

        PollNetworkFragment fragment = new PollNetworkFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Caches the activity as Listener; every later callback still checks mListener for null before
     * use.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "onAttach()");

        // This makes sure that the container activity has implemented the callback
        // interface. If not, it throws an exception.
        try {
            mListener = (Listener) getActivity();
        } catch (final ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement Listener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate() - IN: savedInstanceState=" + savedInstanceState);

        // fragment instance should be retained during orientation change
        setRetainInstance(true);

        final Bundle arguments = getArguments();
        if (arguments != null) {
            mInitialSetupMode = arguments.getInt(PARAM_INIT_SETUP_MODE);
            mCurrentSetupMode = arguments.getInt(PARAM_CURRENT_SETUP_MODE);
            mCamId = arguments.getString(PARAM_CAM_ID);

            // Keys that the factories write only when non-null are read with containsKey, so
            // absent values become null and a missing timestamp becomes -1.
            mCamEnv = arguments.containsKey(PARAM_CAM_ENV) ? arguments.getString(PARAM_CAM_ENV) : null;
            mCamAp = arguments.getString(PARAM_CAM_AP);
            mOwnSsid = arguments.containsKey(PARAM_OWN_SSID) ? arguments.getString(PARAM_OWN_SSID) : null;
            mNickname = arguments.containsKey(PARAM_NICKNAME) ? arguments.getString(PARAM_NICKNAME) : null;
            mTimezone = arguments.containsKey(PARAM_TIMEZONE) ? arguments.getString(PARAM_TIMEZONE) : null;
            mSetWifiTimestamp = arguments.containsKey(PARAM_SET_WIFI_TIMESTAMP) ? arguments.getLong(PARAM_SET_WIFI_TIMESTAMP) : -1;
            mIsOwnReconnected = arguments.getBoolean(PARAM_IS_RECONNECTED);
        }

        mHttpManager = HttpManager.getInstance(getActivity().getApplicationContext());

        if (mCamEnv != null) {
            // Strips every '#' from the environment before it is passed to own-network polls, so
            // "#abc#" becomes "abc".
            mCamEnv = mCamEnv.replace("#", "");
        }

        // wifi isn't reconnected since activity is created, so switch wifi
        if (savedInstanceState == null) {
            // Only a first creation for a flow that has not yet reconnected resets the network; a
            // known own SSID enables the single automatic reconnect attempt in
            // pollOwnNetworkTimeout.
            if (!mIsOwnReconnected) {
                resetOwnNetwork();

                if (mOwnSsid != null) {
                    mAutoChangeWifi = true;
                } else {
                    mAutoChangeWifi = false;
                }
            }
        } else {
            // When recreated from saved state, the flags are restored and the network is not reset
            // a second time.
            mIsOwnReconnected = savedInstanceState.getBoolean(PARAM_IS_RECONNECTED);
            mAutoChangeWifi = savedInstanceState.getBoolean(PARAM_AUTO_CHANGE_WIFI);
            mIsUsingWifi = savedInstanceState.getBoolean(PARAM_IS_USING_WIFI);
            mIsScanningWifi = savedInstanceState.getBoolean(PARAM_IS_SCANNING_WIFI);
        }

        Log.d(TAG, "onCreate() - OUT: mCamId=" + mCamId + ", mCurrentSetupMode=" + mCurrentSetupMode + ", mIsOwnReconnected=" + mIsOwnReconnected + ", mSetWifiTimestamp=" + mSetWifiTimestamp);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");

        View view = inflater.inflate(R.layout.fragment_poll_network, container, false);
        mTextView = (TextView) view.findViewById(R.id.status_text);
        mImageView = (ImageView) view.findViewById(R.id.status_image);
        mNoteTextView = (TextView) view.findViewById(R.id.text_note);

        // Reconnect flows open straight on the camera-polling screen, while change-wifi flows
        // switch to it later in reconnectOwnNetwork.
        if (mIsOwnReconnected) {
            showCamNetworkPolling();
        }

        if (mListener != null) {
            mListener.onActionBarTitleChange(getString(R.string.title_setup_poll_status));
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");

        // wifi scanning
        IntentFilter wifiFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        // One receiver serves two sources: system scan results here and HttpManager replies
        // through LocalBroadcastManager below, and onPause unregisters it from both.
        getActivity().registerReceiver(mBroadcastReceiver, wifiFilter);

        // HTTP response
        IntentFilter httpFilter = new IntentFilter("action.http.setup.POLL_OWN_NETWORK");
        httpFilter.addAction("action.http.setup.POLL_CAM_NETWORK");
        httpFilter.addAction("action.http.setup.ADD_DEVICE");
        httpFilter.addAction("action.http.SETUP_SET_ATTRIBUTE");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, httpFilter);

        // After a configuration-change pause the timers were left running, so they are not
        // restarted here; otherwise the camera timer starts with a full window, and the
        // own-network deadline starts only while the phone is still reconnecting.
        if (!mIsChangingConfiguration) {
            mHttpManager.setHandlerThread(true);

            if (!mIsOwnReconnected) {
                setOwnNetworkPollingTimer(true);
            }

            setCamNetworkPollingTimer(true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");

        // On a configuration change the timers and handler thread keep running in the retained
        // instance; any other pause stops them, and onResume later starts them again with fresh
        // windows.
        if (getActivity().isChangingConfigurations()) {
            mIsChangingConfiguration = true;
        } else {
            mIsChangingConfiguration = false;

            mHttpManager.setHandlerThread(false);

            setOwnNetworkPollingTimer(false);
            setCamNetworkPollingTimer(false);
        }

        // HTTP
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);

        // wifi scanning
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the flags are saved; onCreate reads them back when savedInstanceState is not null.
        outState.putBoolean(PARAM_IS_RECONNECTED, mIsOwnReconnected);
        outState.putBoolean(PARAM_AUTO_CHANGE_WIFI, mAutoChangeWifi);
        outState.putBoolean(PARAM_IS_USING_WIFI, mIsUsingWifi);
        outState.putBoolean(PARAM_IS_SCANNING_WIFI, mIsScanningWifi);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }

    /**
     * Implemented by the hosting activity, each callback hands the next step of setup back to it;
     * for example, onCamApRescanned fires when the camera's access point reappears and onCamLost
     * when it does not.
     */
    public interface Listener {
        void onActionBarTitleChange(final String title);
        void onOwnNetworkReconnected();
        void onCamWifiConnected();
        void onCriticalErrorReceived(final int errorCode);
        void onNewCamAdded();
        void onCamLost();
        void onCamApRescanned();
    }

    ////////////////////////////////////////////////
    //
    //      methods for Wifi network
    //
    ////////////////////////////////////////////////

    private void resetOwnNetwork() {
        // Removes the saved configuration for the camera's access point so the phone does not
        // rejoin it; on Android releases whose version starts with "4.3", all saved networks are
        // re-enabled as well.
        Log.d(TAG, "resetOwnNetwork");

        NetworkUtil.removeNetworkBySsid(getActivity().getApplicationContext(), mCamAp);

        if (Build.VERSION.RELEASE.startsWith("4.3")) {
            NetworkUtil.enableAllNetwork(getActivity().getApplicationContext());
        }

        if (mOwnSsid == null) {
            // no own SSID is known, so turn wifi off
            NetworkUtil.setEnableWifi(getActivity().getApplicationContext(), false);
        }
    }

    /**
     * Always cancels the current timer before optionally starting a new one, so passing true
     * restarts the 30 s window, and passing false does nothing when no timer runs.
     */
    private void setOwnNetworkPollingTimer(final boolean enable) {
        Log.d(TAG, "setOwnNetworkPollingTimer - IN: enable=" + enable);

        // cancel first
        if (mOwnNetworkPollingTimer != null) {
            Log.i(TAG, "stop device network polling timer = " + mOwnNetworkPollingTimer.toString());
            mOwnNetworkPollingTimer.cancel();
            mOwnNetworkPollingTimer = null;
        }

        // start timer
        if (enable) {
            // Because the duration equals the interval, this works as a single 30 s deadline whose
            // onFinish hands over to pollOwnNetworkTimeout.
            mOwnNetworkPollingTimer = new CountDownTimer(POLL_OWN_NETWORK_DURATION, POLL_OWN_NETWORK_DURATION) {
                public void onTick(long millisUntilFinished) {
                    // nothing to do on tick
                }

                public void onFinish() {
                    pollOwnNetworkTimeout();
                }
            }.start();
            Log.d(TAG, "start device network polling timer = " + mOwnNetworkPollingTimer.toString());
        }
    }

    /**
     * Cancels the polling timer and optionally restarts it; a restart opens a fresh 120 s window
     * rather than continuing the old one.
     */
    private void setCamNetworkPollingTimer(final boolean enable) {
        Log.d(TAG, "setCamNetworkPollingTimer - IN: enable=" + enable);

        // cancel first
        if (mCamNetworkPollingTimer != null) {
            Log.i(TAG, "stop camera network polling timer = " + mCamNetworkPollingTimer.toString());
            mCamNetworkPollingTimer.cancel();
            mCamNetworkPollingTimer = null;
        }

        // start timer
        if (enable) {
            mCamNetworkPollingTimer = new CountDownTimer(POLL_CAM_NETWORK_DURATION, POLL_CAM_NETWORK_INTERVAL) {
                public void onTick(long millisUntilFinished) {
                    // One timer serves both stages: the branch reads mIsOwnReconnected on each
                    // tick, so once reconnectOwnNetwork has run, the following ticks query the
                    // camera network.
                    if (!mIsOwnReconnected) {
                        mHttpManager.pollOwnNetwork(mCamId, mCamEnv);
                    } else {
                        mHttpManager.pollCamNetwork(mCamId);
                    }
                }

                public void onFinish() {
                    // Running out of the 120 s window leads to the same wifi scan as a client-side
                    // failure, which checks whether the camera fell back to its access point.
                    pollCamNetworkTimeout();
                }
            }.start();
            Log.d(TAG, "start camera network polling timer = " + mCamNetworkPollingTimer.toString());
        }
    }

    ////////////////////////////////////////////////
    //
    //      Broadcast Receiver
    //
    ////////////////////////////////////////////////

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            Log.d(TAG, "BroadcastReceiver: action=" + action);

            // Scan-result broadcasts can arrive for any scan on the device, so they are only
            // handled once pollCamNetworkTimeout has started its own scan.
            if (action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                // when callback is received, wifi scan result is available
                if (mIsScanningWifi) {
                    recvScanWifiResult(context);
                }
            } else {
                // HttpManager replies carry a "status" extra, and any value other than "success"
                // goes to the failure handler.
                final String status = intent.getStringExtra("status");
                if (status.equals("success")) {
                    recvActionSucceed(intent);
                } else {
                    recvActionFailed(intent);
                }
            }
        }
    };

    private void recvActionSucceed(final Intent intent) {
        final String action = intent.getAction();
        // The code defaults to -1 when the reply carries none.
        final int code = intent.getIntExtra("code", -1);
        Log.d(TAG, "recvActionSucceed: action=" + action);
        switch (action) {
            case "action.http.setup.POLL_OWN_NETWORK": {
                final long receivedTimestamp = intent.getLongExtra("received_timestamp", -1);
                final long serverTimestamp = intent.getLongExtra("server_timestamp", -1);
                recvOwnNetworkPollingSucceed(code, receivedTimestamp, serverTimestamp);
                break;
            }

            case "action.http.setup.POLL_CAM_NETWORK": {
                final long receivedTimestamp = intent.getLongExtra("received_timestamp", -1);
                final long serverTimestamp = intent.getLongExtra("server_timestamp", -1);
                recvCamNetworkPollingSucceed(code, receivedTimestamp, serverTimestamp);
                break;
            }

            case "action.http.setup.ADD_DEVICE": {
                recvAddDeviceSucceed(code);
                break;
            }

            // Setting attributes moves setup on whatever the outcome; recvActionFailed does the
            // same for this action.
            case "action.http.SETUP_SET_ATTRIBUTE": {
                if (mListener != null) {
                    mListener.onCamWifiConnected();
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    private void recvActionFailed(final Intent intent) {
        final String action = intent.getAction();
        final int code = intent.getIntExtra("code", -1);
        final int errorCode = intent.getIntExtra("error_code", -1);
        Log.d(TAG, "recvActionFailed: action=" + action + ", code=" + code + ", errorCode=" + errorCode);
        switch (action) {
            case "action.http.setup.POLL_OWN_NETWORK": {
                // any response from the server means the own network is reachable again
                if (code != -1) {
                    recvOwnNetworkPollingSucceed(code, -1, -1);
                }
                break;
            }

            case "action.http.setup.POLL_CAM_NETWORK": {
                // Camera-polling failures do not end polling at once;
                // checkCamNetworkPollingTimeout judges them by elapsed time.
                recvCamNetworkPollingFailed(code, errorCode);
                break;
            }

            case "action.http.setup.ADD_DEVICE": {
                recvAddDeviceFailed(code, errorCode);
                break;
            }

            // A failure to set the nickname or timezone does not stop setup, which proceeds as it
            // would on success.
            case "action.http.SETUP_SET_ATTRIBUTE": {
                if (mListener != null) {
                    mListener.onCamWifiConnected();
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * A received timestamp of -1, as passed from the failure path, skips the camera check; in
     * every case the phone then counts as reconnected.
     */
    private void recvOwnNetworkPollingSucceed(final int code, final long receivedTimestamp, final long serverTimestamp) {
        if (receivedTimestamp != -1) {
            verifyCamNetworkTimestamp(receivedTimestamp, serverTimestamp);
        }

        reconnectOwnNetwork();
    }

    private void recvCamNetworkPollingSucceed(final int code, final long receivedTimestamp, final long serverTimestamp) {
        Log.d(TAG, "receivedTimestamp:" + receivedTimestamp);
        Log.d(TAG, "serverTimestamp:" + serverTimestamp);
        Log.d(TAG, "code:" + code);

        // Compares this reply against the set-wifi moment; it may set mIsCamConnected, which stays
        // true once set.
        verifyCamNetworkTimestamp(receivedTimestamp, serverTimestamp);
        if (mIsCamConnected) {
            // The camera is on its network, so no later tick polls it again.
            setCamNetworkPollingTimer(false);
            // New-user and new-camera setups must still register the camera. Other modes move straight on
            // once its wifi is confirmed.
            if (mInitialSetupMode == WifiSetupActivity.SETUP_MODE_NEW_USER || mInitialSetupMode == WifiSetupActivity.SETUP_MODE_NEW_CAM) {
                // The registration reply comes back as ADD_DEVICE and is handled by
                // recvAddDeviceSucceed or recvAddDeviceFailed.
                mHttpManager.addNewCam(mCamId);
            } else {
                if (mListener != null) {
                    mListener.onCamWifiConnected();
                }
            }
        } else {
            // Not connected yet: -1 is passed as the error code, and the HTTP code decides whether
            // the check applies the elapsed-time rule or scans at once.
            checkCamNetworkPollingTimeout(code, -1);
        }
    }

    private void recvAddDeviceSucceed(final int code) {
        // Only a new-camera flow that started as one and has no nickname or timezone may finish
        // without setting attributes.
        if ((mCurrentSetupMode == WifiSetupActivity.SETUP_MODE_NEW_CAM)
                && (mInitialSetupMode == WifiSetupActivity.SETUP_MODE_NEW_CAM)
                && (mNickname == null) && (mTimezone == null)) {
            // no attributes to set
            if (mListener != null) {
                mListener.onNewCamAdded();
            }
        } else {
            Log.i(TAG, "sendCamAttribute: nickname=" + mNickname + ", timezone=" + mTimezone);

            // A 200 leads to setting attributes (nickname or timezone may be null), whose reply
            // arrives as SETUP_SET_ATTRIBUTE; a 202 skips attributes and moves on; any other code
            // is only logged, and nothing further is started here.
            if (code == HttpURLConnection.HTTP_OK) {
                // set nickname & timezone of the added cam
                mHttpManager.setCamAttribute(mCamId, mNickname, mTimezone);
            } else if (code == HttpURLConnection.HTTP_ACCEPTED && mListener != null) {
                mListener.onCamWifiConnected();
            } else {
                Log.e(TAG, "Unknown Add Device code: " + code);
            }
        }
    }

    private void recvCamNetworkPollingFailed(final int code, final int errorCode) {
        Log.d(TAG, "recvCamNetworkPollingFailed: code=" + code + ", errorCode=" + errorCode);
        checkCamNetworkPollingTimeout(code, errorCode);
    }

    private void recvAddDeviceFailed(final int code, final int errorCode) {
        Log.d(TAG, "recvAddDeviceFailed: code=" + code + ", errorCode=" + errorCode);
        // A code of -1 means no HTTP response arrived; the retry button sends the same add request
        // again, and its reply comes back through the same handlers.
        if (code == -1) {
            // client side error
            MessageUtil.getAlertDialogBuilder(getActivity(), MessageUtil.ERR_WIFI_SETUP_ADD_DEVICE_TIMEOUT)
                    .setPositiveButton(R.string.btn_common_retry, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    mHttpManager.addNewCam(mCamId);
                }
            }).create().show();
        } else {
            // server side error
            if (mListener != null) {
                // A server status ends the flow here, with its error code handed to the activity.
                mListener.onCriticalErrorReceived(errorCode);
            }
        }
    }

    ////////////////////////////////////////////////
    //
    //      error handling & UI
    //
    ////////////////////////////////////////////////

    private void showCamNetworkPolling() {
        // Uses the views set in onCreateView, so it is only called from there or later from
        // reconnectOwnNetwork.
        mImageView.setImageResource(R.drawable.monitor_router);
        mTextView.setText(getString(R.string.msg_setup_poll_network_wait_monitor));
        mNoteTextView.setVisibility(View.VISIBLE);
    }

    private void reconnectOwnNetwork() {
        // stop polling own network
        setOwnNetworkPollingTimer(false);
        // new cam network polling disable first
        setCamNetworkPollingTimer(false);
        // Set before the dispatch so any later timer tick polls the camera network and onResume
        // will not restart the own-network deadline.
        mIsOwnReconnected = true;

        // redirect to next process
        switch (mCurrentSetupMode) {
            case WifiSetupActivity.SETUP_MODE_NEW_USER: {
                if (mListener != null) {
                    mListener.onOwnNetworkReconnected();
                }
                break;
            }

            case WifiSetupActivity.SETUP_MODE_NEW_CAM: {
                // add new cam after own network is reconnected
                mHttpManager.addNewCam(mCamId);
                break;
            }

            case WifiSetupActivity.SETUP_MODE_CHANGE_WIFI: {
                // show camera network polling status
                showCamNetworkPolling();
                // new cam network polling enable
                setCamNetworkPollingTimer(true);
                break;
            }

            default: {
                Log.e(TAG, "reconnectOwnNetwork: unknown setup mode");
                break;
            }
        }
    }

    /**
     * Moves the set-wifi moment onto the server's clock, then counts the camera as connected when
     * the reply's received timestamp is later. For example, mSetWifiTimestamp 1,000,000, local now
     * 1,060,000 and server 1,050,000 give an offset of 10,000 and an adjusted 990,000; a received
     * 995,000 is later, so the camera is marked connected after 5 sec. A server timestamp of -1
     * leaves the local value unadjusted.
     */
    private void verifyCamNetworkTimestamp(final long receivedTimestamp, final long serverTimestamp) {
        final long currentTimestamp = System.currentTimeMillis();
        // simple timestamp verification
        long adjustedTimestamp = mSetWifiTimestamp;
        if (serverTimestamp != -1) {
            // adjust local timestamp
            adjustedTimestamp = mSetWifiTimestamp - (currentTimestamp - serverTimestamp);
        }

        Log.d(TAG, "verifyTimestamp:  current=" + currentTimestamp + ",   server=" + serverTimestamp + " => diff=" + (currentTimestamp - serverTimestamp));
        Log.d(TAG, "verifyTimestamp: received=" + receivedTimestamp + ", adjusted=" + adjustedTimestamp + " => diff=" + (receivedTimestamp - adjustedTimestamp));

        if (receivedTimestamp > adjustedTimestamp) {
            Log.d(TAG, "camera wifi is connected after " + ((receivedTimestamp - adjustedTimestamp) / 1000) + "sec");
            mIsCamConnected = true;
        }
    }

    /**
     * A code of -1 starts the scan at once; a server reply keeps polling until 120 s have passed
     * since mSetWifiTimestamp by the local clock. For example, at 45,000 ms polling continues, and
     * at 130,000 ms the scan starts. Continuing needs no action here, because the timer keeps
     * ticking.
     */
    private void checkCamNetworkPollingTimeout(final int code, final int errorCode) {
        final long currentTimestamp = System.currentTimeMillis();
        Log.d(TAG, "checkTimeout: marked=" + mSetWifiTimestamp + ", current=" + currentTimestamp);
        if (code == -1) {
            // client side error
            pollCamNetworkTimeout();
        } else {
            // server side error
            if ((currentTimestamp - mSetWifiTimestamp) < POLL_CAM_NETWORK_DURATION) {
                Log.d(TAG, "continue to poll camera network at " + ((currentTimestamp - mSetWifiTimestamp) / 1000) + "sec");
            } else {
                Log.e(TAG, "timeout of polling camera network after " + ((currentTimestamp - mSetWifiTimestamp) / 1000) + "sec");
                pollCamNetworkTimeout();
            }
        }
    }

    private void pollOwnNetworkTimeout() {
        Log.d(TAG, "pollOwnNetworkTimeout - IN");
        // The first expiry with a known own SSID restarts the 30 s deadline before asking to join
        // that network, so a second expiry falls into the else branch and shows the dialog.
        if (mAutoChangeWifi) {
            Log.d(TAG, "pollOwnNetworkTimeout: auto switch wifi to \"" + mOwnSsid + "\" programmatically");
            mAutoChangeWifi = false;

            setOwnNetworkPollingTimer(true);
            NetworkUtil.connectWifiBySsid(getActivity().getApplicationContext(), mOwnSsid);
        } else {
            Log.d(TAG, "pollOwnNetworkTimeout: failed to resume mobile network, mOwnSsid=" + mOwnSsid);
            // stop polling both networks
            setCamNetworkPollingTimer(false);
            setOwnNetworkPollingTimer(false);

            // ask user to switch working network
            showOwnNetworkTimeoutDialog();
        }
    }

    private void showOwnNetworkTimeoutDialog() {
        MessageUtil.getAlertDialogBuilder(getActivity(), MessageUtil.ERR_WIFI_SETUP_RESUME_NETWORK)
                .setPositiveButton(getString(R.string.btn_common_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The click may come after the activity has gone or begun finishing, so the wifi
                // settings screen opens only while the activity is still active.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), -1);
                }
            }
        }).show();
    }

    private void pollCamNetworkTimeout() {
        // Repeated timeouts and failures pass through this guard, so at most one scan is started
        // per instance.
        if (!mIsScanningWifi) {
            Log.d(TAG, "pollCamNetworkTimeout: start to scan wifi if camera become AP mode again");
            mIsScanningWifi = true;     // avoid scanning wifi repeatedly

            final Context context = getActivity().getApplicationContext();
            // wifi should be turned on for scanning, and current state should be remembered
            mIsUsingWifi = NetworkUtil.isUsingWifi(context);
            if (!mIsUsingWifi) {
                Log.d(TAG, "pollCamNetworkTimeout: turn on wifi to use wifi network before scanning wifi");
                NetworkUtil.setEnableWifi(context, true);
            }
            // The result comes back as SCAN_RESULTS_AVAILABLE_ACTION to mBroadcastReceiver, which
            // only receives it while registered, between onResume and onPause.
            NetworkUtil.startScan(context);
        }
    }

    private void recvScanWifiResult(final Context context) {
        Log.d(TAG, "recvScanWifiResult: context=" + context);
        // Runs for every scan-results broadcast received while scanning, so the listener can be
        // called again on later broadcasts. When the access point is found wifi stays on;
        // otherwise wifi is turned back off if it was off before the scan.
        if (NetworkUtil.isCamInApMode(context, mCamAp)) {
            if (mListener != null) {
                // camera is in AP mode again
                mListener.onCamApRescanned();
            }
        } else {
            if (!mIsUsingWifi) {
                Log.d(TAG, "recvScanWifiResult: turn off wifi to use data network after scanning wifi");
                NetworkUtil.setEnableWifi(context, false);
            }
            if (mListener != null) {
                // camera connection has lost
                mListener.onCamLost();
            }
        }
    }
}
