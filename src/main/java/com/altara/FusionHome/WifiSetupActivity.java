/*
 * Drives camera Wi-Fi setup as a chain of fragment steps shown one at a time in
 * wifisetup_container. Fragments report back through the Listener callbacks below, and each
 * callback stores what it learned (session, camera id, environment, AP name, nickname, timezone)
 * and replaces the container with the next step. The initial mode, read from the WIFI_SETUP_MODE
 * extra, chooses the final navigation. The current mode starts equal to it and becomes
 * SETUP_MODE_CHANGE_WIFI on retry. While resumed and until the camera accepts its Wi-Fi settings,
 * a network callback stays registered, and the phone's starting network is recorded so
 * onTerminateWifiSetup can restore it.
 */
package com.altara.FusionHome;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;

import com.altara.FusionHome.adapter.WifiChoiceAdapter;
import com.altara.FusionHome.cam.CamHttpManager;
import com.altara.FusionHome.entity.WifiChoice;
import com.altara.FusionHome.tabs.wifisetup.CompleteSetupFragment;
import com.altara.FusionHome.tabs.wifisetup.ConfigureCamFragment;
import com.altara.FusionHome.tabs.wifisetup.ConnectCamFragment;
import com.altara.FusionHome.tabs.wifisetup.CreateAccountFragment;
import com.altara.FusionHome.tabs.wifisetup.EnterPasswordFragment;
import com.altara.FusionHome.tabs.wifisetup.ErrorMessageFragment;
import com.altara.FusionHome.tabs.wifisetup.ErrorWebviewFragment;
import com.altara.FusionHome.tabs.wifisetup.InputSsidFragment;
import com.altara.FusionHome.tabs.wifisetup.PollNetworkFragment;
import com.altara.FusionHome.tabs.wifisetup.PowerMonitorFragment;
import com.altara.FusionHome.tabs.wifisetup.PrepareMonitorFragment;
import com.altara.FusionHome.tabs.wifisetup.ReconnectFragment;
import com.altara.FusionHome.tabs.wifisetup.SelectCamFragment;
import com.altara.FusionHome.tabs.wifisetup.SelectNetworkFragment;
import com.altara.FusionHome.tabs.wifisetup.SelectSsidFragment;
import com.altara.FusionHome.util.MessageUtil;
import com.altara.FusionHome.util.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Orchestrate camera WiFi setup.
 */
public class WifiSetupActivity extends AppCompatActivity implements PowerMonitorFragment.Listener,
    PrepareMonitorFragment.Listener, ConnectCamFragment.Listener, EnterPasswordFragment.Listener,
    InputSsidFragment.Listener, SelectCamFragment.Listener, SelectNetworkFragment.Listener,
    ConfigureCamFragment.Listener, PollNetworkFragment.Listener, CreateAccountFragment.Listener,
    SelectSsidFragment.Listener, ErrorMessageFragment.Listener, ErrorWebviewFragment.Listener,
    ReconnectFragment.Listener, CompleteSetupFragment.Listener {
    
    private static final String TAG = "WifiSetupActivity";

    /** Fragment tags */
    public static final String TAG_RECONNECT = "FRAG_RECONNECT";
    /**
     * Each tag is given to the fragment it names when that fragment replaces the container, and
     * onBackPressed switches on the tag of the fragment shown there. A new step therefore needs
     * its own tag here, and a case there if it must block back navigation.
     */
    public static final String TAG_POWER_CAM = "FRAG_POWER_CAM";
    public static final String TAG_PREPARE_CAM = "FRAG_PREPARE_CAM";
    public static final String TAG_CONNECT_CAM = "FRAG_CONNECT_CAM";
    public static final String TAG_POLL_NETWORK = "FRAG_POLL_NETWORK";
    public static final String TAG_CREATE_ACCOUNT = "FRAG_CREATE_ACCOUNT";
    public static final String TAG_SET_ATTRIBUTE = "FRAG_SET_ATTRIBUTE";
    public static final String TAG_SELECT_CAM = "FRAG_SELECT_CAM";
    public static final String TAG_SELECT_WIFI = "FRAG_SELECT_WIFI";
    public static final String TAG_INPUT_SSID = "FRAG_INPUT_SSID";
    public static final String TAG_WIFI_LIST = "FRAG_WIFI_LIST";
    /**
     * onCriticalErrorReceived and onCamApRescanned both use this tag, so onBackPressed treats the
     * quit and retry variants of the error screen alike.
     */
    public static final String TAG_ERROR_MESSAGE = "FRAG_RETRY";
    public static final String TAG_SET_WIFI_PASSWORD = "FRAG_SET_WIFI_PASSWORD";
    public static final String TAG_SETUP_COMPLETE = "FRAG_SETUP_COMPLETE";
    public static final String TAG_ERROR_WEBVIEW = "FRAG_ERROR";
    
    /** Wifi setup modes */
    public static final int SETUP_MODE_NEW_USER = 1;
    /**
     * These values arrive through the WIFI_SETUP_MODE intent extra. A missing extra reads as -1,
     * which matches none of them, so the switches below fall to their default branch.
     */
    public static final int SETUP_MODE_NEW_CAM = 2;
    public static final int SETUP_MODE_CHANGE_WIFI= 3;

    // Saved instance state keys
    private static final String STATE_SESSION = "session";
    /**
     * Each key pairs with one field below. onSaveInstanceState writes them and onCreate reads them
     * back, so a new persisted field needs a key and a line in both methods.
     */
    private static final String STATE_CAM_ID = "cam_id";
    private static final String STATE_SERVER_TYPE = "server_type";
    private static final String STATE_IS_WIFI_ON = "is_wifi_on";
    private static final String STATE_CAM_AP = "cam_ap";
    private static final String STATE_ORIGIN_NETWORK_TYPE = "origin_network_type";
    private static final String STATE_ORIGIN_NETWORK_SSID = "origin_network";
    private static final String STATE_IS_CAM_SET = "is_cam_set";
    private static final String STATE_CURRENT_SETUP_MODE = "current_setup_mode";
    private static final String STATE_SET_WIFI_TIMESTAMP = "set_wifi_timestamp";
    private static final String STATE_NICKNAME = "nickname";
    private static final String STATE_TIMEZONE = "timezone";
    
    public static final String WIFI_SETUP_MODE = "WIFI_SETUP_MODE";
    
    /**
     * This is non-null only while registered. onPause unregisters it and sets it to null so the
     * next onResume can register a fresh one.
     */
    private ConnectivityManager.NetworkCallback mNetworkCallback;
    
    /**
     * This is the mode that drives the step logic. It starts as the initial mode and is switched
     * to SETUP_MODE_CHANGE_WIFI by onRetrySetupClicked.
     */
    private int mCurrentSetupMode;
    /**
     * This is not saved in the bundle, because onCreate reads it from the launching intent on
     * every creation. It decides the final navigation in onWifiSetupCompleted and isNewSetup.
     */
    private int mInitialSetupMode;
    
    /**
     * The session comes from onCamApConnected and is handed to the later fragments and to
     * ReconnectFragment.
     */
    private String mSession;
    private String mCamId;
    /**
     * This is saved and restored under STATE_SERVER_TYPE.
     */
    private String mCamEnv;
    private String mCamAp;
    /**
     * This stays null unless the phone was on Wi-Fi when setup first started. A null value makes
     * onTerminateWifiSetup turn Wi-Fi off instead of reconnecting.
     */
    private String mOriginalNetworkSsid;
    private int mOriginalNetworkType;
    /**
     * This holds the boolean returned by the setEnableWifi call in onCreate, and a restored bundle
     * value replaces it.
     */
    private boolean mIsWifiOn; // origin wifi is on or not
    /**
     * The time in milliseconds at which the camera accepted its Wi-Fi settings.
     * onRetrySetupClicked sets it to -1.
     */
    private long mSetWifiTimestamp;
    /**
     * The nickname and timezone are set by onCamAttributeConfigured and read back by
     * onSetCamSuccess after a retry.
     */
    private String mNickname;
    private String mTimezone;

    /**
     * This becomes true once the camera accepts its Wi-Fi settings. While it is true, onResume
     * stops registering the network callback.
     */
    private boolean mIsWifiSet = false;
        
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate() - savedInstanceState= " + savedInstanceState);
        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifisetup);

        Toolbar toolbar = (Toolbar) findViewById(R.id.wifisetup_toolbar);
        setSupportActionBar(toolbar);
        Log.d(TAG, "onCreate(): original network type= " + mOriginalNetworkType);
        
        // The default -1 stands in when the extra is absent.
        mInitialSetupMode = getIntent().getIntExtra(WIFI_SETUP_MODE, -1);
        // This runs on every creation, restored or not. On a restore, the saved value read further
        // down replaces its result.
        mIsWifiOn = NetworkUtil.setEnableWifi(getApplicationContext(), true);
        // A null bundle means a fresh start. Otherwise the fragment manager restores the shown
        // step itself, and only the fields are reloaded here.
        if (savedInstanceState == null) {            
            // The first step is not put on the back stack, so pressing back here leaves the
            // activity.
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.wifisetup_container, new PowerMonitorFragment(), TAG_POWER_CAM)
                .commit();
            
            // The original network is captured before any step changes the connection, and it is
            // captured only on a fresh start, because after recreation the phone may already be on
            // the camera's AP.
            mOriginalNetworkType = NetworkUtil.getNetworkType(this);
            if (NetworkUtil.isUsingWifi(this)) {
                mOriginalNetworkSsid = NetworkUtil.getWifiSsid(this);
                Log.d(TAG, "onCreate(): original network ssid= " + mOriginalNetworkSsid);
            }
            
            mCurrentSetupMode = mInitialSetupMode;
        } else {
            // mNetworkCallback is not restored here. onResume registers a new one if mIsWifiSet is
            // still false.
            mSession = savedInstanceState.getString(STATE_SESSION);
            mCamId = savedInstanceState.getString(STATE_CAM_ID);
            mCamEnv = savedInstanceState.getString(STATE_SERVER_TYPE);
            mIsWifiOn = savedInstanceState.getBoolean(STATE_IS_WIFI_ON);
            mCamAp = savedInstanceState.getString(STATE_CAM_AP);
            mOriginalNetworkType = savedInstanceState.getInt(STATE_ORIGIN_NETWORK_TYPE);
            mOriginalNetworkSsid = savedInstanceState.getString(STATE_ORIGIN_NETWORK_SSID);
            mIsWifiSet = savedInstanceState.getBoolean(STATE_IS_CAM_SET);
            mCurrentSetupMode = savedInstanceState.getInt(STATE_CURRENT_SETUP_MODE);
            mSetWifiTimestamp = savedInstanceState.getLong(STATE_SET_WIFI_TIMESTAMP);
            mNickname = savedInstanceState.getString(STATE_NICKNAME);
            mTimezone = savedInstanceState.getString(STATE_TIMEZONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");
                
        // The null check prevents a second registration when onRetrySetupClicked has already
        // registered a callback.
        if (!mIsWifiSet && mNetworkCallback == null) {
            mNetworkCallback = NetworkUtil.registerNetworkCallback(getApplicationContext());
        }
        
        /** If the user is no longer logged in, bring up {@link MainActivity} in a new task.
          */
        if (mInitialSetupMode == SETUP_MODE_NEW_CAM) {
            SettingsManager settingsManager = SettingsManager.getInstance(getApplicationContext());
            if (settingsManager == null || !settingsManager.isUserLoggedIn()) {
                Log.d(TAG, "onResume: user is not logged in (e.g. app is killed)");
                Intent intent = new Intent(this, MainActivity.class);
                // NEW_TASK with CLEAR_TASK clears the task that MainActivity starts in before
                // MainActivity launches.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        }
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause()");
        
        // Setting the field to null lets onResume register again after this pause.
        NetworkUtil.unregisterNetworkCallback(getApplicationContext(), mNetworkCallback);
        mNetworkCallback = null;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState()");
        
        super.onSaveInstanceState(outState);
        
        // mInitialSetupMode and mNetworkCallback are left out. The first is read from the intent
        // again, and the second is rebuilt in onResume.
        outState.putString(STATE_SESSION, mSession);
        outState.putString(STATE_CAM_ID, mCamId);
        outState.putString(STATE_SERVER_TYPE, mCamEnv);
        outState.putBoolean(STATE_IS_WIFI_ON, mIsWifiOn);
        outState.putString(STATE_CAM_AP, mCamAp);
        outState.putInt(STATE_ORIGIN_NETWORK_TYPE, mOriginalNetworkType);
        outState.putString(STATE_ORIGIN_NETWORK_SSID, mOriginalNetworkSsid);
        outState.putBoolean(STATE_IS_CAM_SET, mIsWifiSet);
        outState.putInt(STATE_CURRENT_SETUP_MODE, mCurrentSetupMode);
        outState.putLong(STATE_SET_WIFI_TIMESTAMP, mSetWifiTimestamp);
        outState.putString(STATE_NICKNAME, mNickname);
        outState.putString(STATE_TIMEZONE, mTimezone);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop() - isFinishing= " + isFinishing() + ", isChangeConfigurations= " + isChangingConfigurations());
    }
    
    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy()");
        
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "onBackPressed() - mCurrentTag= " + getCurrentFragmentTag());
        
        // The tag comes from the fragment currently in wifisetup_container, so it matches the
        // constant used when that step was shown.
        switch (getCurrentFragmentTag()) {
        // backward navigation is not allowed on these steps
        case TAG_CONNECT_CAM:
        case TAG_SET_ATTRIBUTE:
        case TAG_POLL_NETWORK:            
            // Only a toast is shown. The step stays on screen and the back stack is untouched.
            MessageUtil.showToast(WifiSetupActivity.this, getString(R.string.err_setup_not_allow_backward));
            break;

        // display dialog to warn user not to quit
        case TAG_SELECT_WIFI:
            // The variable is final so the dialog's click listener can capture it.
            final SelectNetworkFragment fragment = (SelectNetworkFragment) getSupportFragmentManager()
            .findFragmentByTag(TAG_SELECT_WIFI);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage(getString(R.string.msg_setup_confirm_quit))
                .setPositiveButton(getString(R.string.btn_common_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK only asks the fragment to delete its session. This method neither
                        // pops the back stack nor finishes the activity.
                        if (fragment != null) {
                            fragment.deleteSession();
                        }
                    }
                })
                .setNegativeButton(getString(R.string.btn_common_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setCancelable(false);

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            break;

        default:
            // The default handling pops the top back-stack entry if there is one, and otherwise
            // finishes the activity.
            super.onBackPressed();
            break;
        }
    }

    @Override
    public void onActionBarTitleChange(String title) {
        getSupportActionBar().setTitle(title);
    }
    
    /**
     * Proceed to the camera preparation step.
     */
    @Override
    public void onPowerMonitorFinished() {
        // This step is added to the back stack, so back from the preparation step returns to the
        // power step.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.wifisetup_container, new PrepareMonitorFragment(), TAG_PREPARE_CAM)
            .addToBackStack(null)
            .commit();
    }
    
    /**
     * Depend on the scanResults from {@link PrepareMonitorFragment}, navigate to different fragment.
     */
    @Override
    public void onPrepareMonitorFinished(ArrayList<ScanResult> scanResults) {
        Log.i(TAG, "onPrepareMonitorFinished: mCurrentSetupMode=" + mInitialSetupMode
                + ", scanResults.size=" + scanResults.size());
        
        // The back stack is emptied first, so no later step can navigate back to the power or
        // preparation steps.
        clearBackStack();
        Intent intent = getIntent();
        // An empty scan opens a dialog whose only button finishes the activity.
        if (scanResults.isEmpty()) {
            Log.d(TAG, "onPrepareMonitorFinished scanResult is Empty");
            showErrorDialog();
        } else {
            switch (mCurrentSetupMode) {
            case WifiSetupActivity.SETUP_MODE_NEW_USER:
            case WifiSetupActivity.SETUP_MODE_NEW_CAM:
                // With exactly one camera AP visible, the selection step is skipped and that SSID
                // is used directly. Two or more APs bring up SelectCamFragment instead.
                if (scanResults.size() == 1) {
                    onCamApSelected(scanResults.get(0).SSID);
                } else if (scanResults.size() > 1) {
                    getSupportFragmentManager().beginTransaction()
                        .replace(R.id.wifisetup_container, SelectCamFragment.newInstance(), TAG_SELECT_CAM)
                        .commit();
                }
                break;
            
            case WifiSetupActivity.SETUP_MODE_CHANGE_WIFI:
                // This mode does not ask the user to choose. It looks for the AP of the camera id
                // passed in the cam_id extra.
                String camId = intent.getStringExtra("cam_id");
                String camAP = null;
    
                Log.d(TAG, "startWifiSetup - mCamId=" + camId);
                for(ScanResult scanResult: scanResults) {
                    // For example, a cam_id of "abc" matches only an SSID equal to "FH-abc". If
                    // several results match, the last one wins.
                    if(scanResult.SSID.equals("FH-" + camId)){
                        camAP = scanResult.SSID;
                    }
                }
                
                // When no scan result matches the expected SSID, the same quit-only dialog as for
                // an empty scan is shown.
                if(camAP != null) {
                    onCamApSelected(camAP);
                } else {
                    showErrorDialog();
                }
                break;
    
            default:
                // This is reached only when the current mode is not 1, 2 or 3, for example -1 from
                // a missing extra. Nothing is shown, and the back stack has already been cleared.
                Log.e(TAG, "onPrepareMonitorFinished - invalid current setup mode= " + mCurrentSetupMode);
                break;
            }
        }
    }

    /**
     * Show the step that connects to the selected camera AP.
     */
    @Override
    public void onCamApSelected(String camAp) {
        Log.i(TAG, "onAPSelected - camAP= " + camAp + ", mInitialSetupMode= " + mInitialSetupMode);
        
        // The AP is recorded before the connect step so that onWifiDisconnected and the retry
        // screens can name it.
        mCamAp = camAp;

        // This step is not put on the back stack, and onBackPressed blocks back on TAG_CONNECT_CAM
        // anyway. The new-setup flag comes from the initial mode, not the current one.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.wifisetup_container, ConnectCamFragment.newInstance(camAp, isNewSetup(mInitialSetupMode)),
                    TAG_CONNECT_CAM)
            .commit();
    }
    
    @Override
    public void onWifiDisconnected() {
        Log.d(TAG, "onWifiDisconnected - session= " + mSession + ", mCamAp= " + mCamAp);
        
        // ReconnectFragment gets the AP and session stored by the earlier steps. If the disconnect
        // comes before onCamApConnected, the session may still be null.
        Fragment fragment = ReconnectFragment.newInstance(mCamAp, mSession);
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.wifisetup_container, fragment, TAG_RECONNECT)
            .commit();
    }
    
    @Override
    public void onUserConnectCamApInSettingPage(String camAp, String oldSession) {
        Log.d(TAG, "onUserConnectCamApInSettingPage - camAp= " + camAp + ", oldSession= " + oldSession);
        
        // This reuses the connect step with the extra flag set and the session from before the
        // disconnect.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.wifisetup_container, ConnectCamFragment.newInstance(camAp,
                    isNewSetup(mInitialSetupMode), true, oldSession), TAG_CONNECT_CAM)
            .commit();
    }
    
    /**
     * Proceed to the next step which is the "SELECT WIFI" page.
     */
    @Override
    public void onCamApConnected(String session, String camId, String camEnv, String wifiListString, String camAp) {
        Log.d(TAG, "onCamApConnected: session=" + session + ", camId=" + camId + ", camEnv=" + camEnv);
        
        // These values become the shared state read by every later step, and the AP given here
        // replaces the one stored in onCamApSelected.
        mSession = session;
        mCamId = camId;
        mCamEnv = camEnv;
        mCamAp = camAp;
        
        // The Wi-Fi list string is passed through unchanged. This step is not on the back stack,
        // and onBackPressed shows a quit confirmation for it.
        Fragment fragment = SelectNetworkFragment.newInstance(session, camId, camEnv, wifiListString);
        getSupportFragmentManager().beginTransaction()
        .replace(R.id.wifisetup_container, fragment, TAG_SELECT_WIFI)
        .commit();
    }
    
    @Override
    public void onWifiListOpened(List<WifiChoice> wifiList) {
        SelectSsidFragment fragment = SelectSsidFragment.newInstance(mSession, mCamId, mCamEnv);
        // The adapter is built here and set on the fragment before it is committed.
        WifiChoiceAdapter adapter = new WifiChoiceAdapter(this, R.layout.listitem_wifichoice, wifiList);
        fragment.setListAdapter(adapter);
        
        // The list step, password step and manual SSID step all go on the back stack, so back
        // returns to network selection.
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.wifisetup_container, fragment, TAG_WIFI_LIST)
            .addToBackStack(null)
            .commit();
    }
    
    @Override
    public void onWifiDecided(WifiChoice wifiChoice) {
        Log.i(TAG, "onWifiDecided, session= " + mSession + ", mCamId= " + mCamId + ", mCamEnv= "
                + mCamEnv + ", wifiChoice= " + wifiChoice.getSsid());
        
        Fragment fragment = EnterPasswordFragment.newInstance(mSession, mCamId, mCamEnv, wifiChoice);
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.wifisetup_container, fragment, TAG_SET_WIFI_PASSWORD)
            .addToBackStack(null)
            .commit();
    }
    
    @Override
    public void onInputSsidManually() {
        Log.i(TAG, "onInputSsidManually");
        
        Fragment fragment = InputSsidFragment.newInstance(mSession, mCamId, mCamEnv);
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.wifisetup_container, fragment, TAG_INPUT_SSID)
            .addToBackStack(null)
            .commit();
    }
    
    @Override
    public void onSetCamSuccess() {
        Log.d(TAG, "onSetCamSuccess: mCamId=" + mCamId + ", mCurrentSetupMode=" + mCurrentSetupMode);
        
        // The earlier steps are dropped from the back stack once the camera has its Wi-Fi
        // settings, because going back into them is no longer meaningful.
        clearBackStack();
        
        // the network callback is no longer needed
        NetworkUtil.unregisterNetworkCallback(getApplicationContext(), mNetworkCallback);
        mNetworkCallback = null;
        // Setting this flag stops onResume from registering the callback again after later pauses.
        mIsWifiSet = true;
        
        // This timestamp goes to PollNetworkFragment and later to newInstanceForReconnect.
        mSetWifiTimestamp = System.currentTimeMillis();
        Log.d(TAG, "onSetCamSuccess: mSetWifiTimestamp=" + mSetWifiTimestamp);
        
        Fragment fragment;
        // Here is how the branches resolve. Initial NEW_USER with current NEW_USER takes the first
        // branch. After a retry, with initial NEW_USER or NEW_CAM and current CHANGE_WIFI (3
        // differs from 1 or 2), the second branch runs and also passes the stored nickname and
        // timezone. NEW_CAM or CHANGE_WIFI without a retry, or CHANGE_WIFI after a retry (3 equals
        // 3), takes the last branch.
        if (mCurrentSetupMode == WifiSetupActivity.SETUP_MODE_NEW_USER) {
            fragment = PollNetworkFragment.newInstance(mInitialSetupMode, mCurrentSetupMode,
                    mCamId, mCamEnv, mCamAp, mOriginalNetworkSsid, mSetWifiTimestamp);
            
        } else if (mCurrentSetupMode != mInitialSetupMode) {
            fragment = PollNetworkFragment.newInstance(mInitialSetupMode, mCurrentSetupMode,
                    mCamId, mCamEnv, mCamAp, mNickname, mTimezone, mOriginalNetworkSsid, mSetWifiTimestamp);
            
        } else {
            fragment = PollNetworkFragment.newInstance(mInitialSetupMode, mCurrentSetupMode,
                    mCamId, mCamAp, mOriginalNetworkSsid, mSetWifiTimestamp);
        }
        
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.wifisetup_container, fragment, TAG_POLL_NETWORK)
            .commit();
    }
    
    @Override
    public void onTerminateWifiSetup() {
        Log.d(TAG, "onTerminateWifiSetup");
        
        // Keep-alives to the camera AP are stopped before the phone leaves that AP.
        CamHttpManager.getInstance(getApplicationContext()).stopSendingKeepAliveToAp();
        
        // The phone rejoins its original Wi-Fi only if the setEnableWifi result was true and an
        // SSID was captured. In every other case Wi-Fi is switched off.
        if (mIsWifiOn && mOriginalNetworkSsid != null) {
            NetworkUtil.connectWifiBySsid(getApplicationContext(), mOriginalNetworkSsid);
            
            // The release string is matched by prefix, so values such as "4.3" and "4.3.1" both
            // take this path.
            if (Build.VERSION.RELEASE.startsWith("4.3")) {
                NetworkUtil.enableAllNetwork(getApplicationContext());
            }
            
        } else {
            NetworkUtil.setEnableWifi(getApplicationContext(), false);
        }
        
        finish();
    }
    
    @Override
    public void onOwnNetworkReconnected() {
        Log.d(TAG, "onOwnNetworkReconnected");
        
        // A mode mismatch is only logged, and the account step is shown either way.
        if (mCurrentSetupMode != WifiSetupActivity.SETUP_MODE_NEW_USER) {
            Log.e(TAG, "onOwnNetworkReconnected: invalid current setup mode = " + mCurrentSetupMode);
        }
                
        // The account step goes on the back stack, so back returns to the polling step.
        // onBackPressed blocks back there.
        Fragment fragment = CreateAccountFragment.newInstance(mCamId, mCamEnv);
        getSupportFragmentManager().beginTransaction()
        .replace(R.id.wifisetup_container, fragment, TAG_CREATE_ACCOUNT)
        .addToBackStack(null)
        .commit();
    }
    
    @Override
    public void onAccountCreated() {
        Log.d(TAG, "onAccountCreated");
        
        if (mCurrentSetupMode != WifiSetupActivity.SETUP_MODE_NEW_USER) {
            Log.e(TAG, "onAccountCreated: invalid current setup mode = " + mCurrentSetupMode);
        }

        // Both onAccountCreated and onNewCamAdded lead to the same attribute step, keyed by the
        // initial mode. It is not on the back stack, and back is blocked on it.
        Fragment fragment = ConfigureCamFragment.newInstance(mInitialSetupMode, mCamId);
        getSupportFragmentManager().beginTransaction()
        .replace(R.id.wifisetup_container, fragment, TAG_SET_ATTRIBUTE)
        .commit();
    }
    
    @Override
    public void onNewCamAdded() {
        Log.d(TAG, "onNewCamAdded");
        
        if (mCurrentSetupMode != WifiSetupActivity.SETUP_MODE_NEW_CAM) {
            Log.e(TAG, "onNewCamAdded: invalid current setup mode = " + mCurrentSetupMode);
        }

        // This mirrors onAccountCreated, but the logged check expects SETUP_MODE_NEW_CAM.
        Fragment fragment = ConfigureCamFragment.newInstance(mInitialSetupMode, mCamId);
        getSupportFragmentManager().beginTransaction()
        .replace(R.id.wifisetup_container, fragment, TAG_SET_ATTRIBUTE)
        .commit();
    }
    
    @Override
    public void onCamAttributeConfigured(String nickname, String timezone) {
        Log.d(TAG, "onCamAttributeConfigured: mCamId=" + mCamId + ", mCurrentSetupMode=" + mCurrentSetupMode);
        
        if (mCurrentSetupMode != WifiSetupActivity.SETUP_MODE_NEW_USER
                && mCurrentSetupMode != WifiSetupActivity.SETUP_MODE_NEW_CAM) {
            Log.e(TAG, "onCamAttributeConfigured: invalid current setup mode = " + mCurrentSetupMode);
        }
        
        // The values are kept so that, after a retry, onSetCamSuccess can pass them to the polling
        // step.
        mNickname = nickname;
        mTimezone = timezone;
        
        // This polls again using the timestamp recorded in onSetCamSuccess. After a retry and
        // before the next success, that timestamp is -1.
        Fragment fragment = PollNetworkFragment.newInstanceForReconnect(mInitialSetupMode, mCurrentSetupMode,
                mCamId, mCamAp, nickname, timezone, mSetWifiTimestamp);
        getSupportFragmentManager().beginTransaction()
        .replace(R.id.wifisetup_container, fragment, TAG_POLL_NETWORK)
        .commit();
    }
    
    @Override
    public void onCamWifiConnected() {
        Log.d(TAG, "onCamWifiConnected: mCamId=" + mCamId + ", mInitialSetupMode=" + mInitialSetupMode);
        
        // The back stack is emptied so back cannot leave the completion screen for an earlier
        // step.
        clearBackStack();
        getSupportFragmentManager().beginTransaction()
            .replace(
                    R.id.wifisetup_container,
                    CompleteSetupFragment.newInstance(mInitialSetupMode),
                    TAG_SETUP_COMPLETE)
            .commit();
    }
    
    @Override
    public void onWifiSetupCompleted() {
        Log.d(TAG, "onWifiSetupCompleted");
        
        // NEW_USER opens MainActivity in a cleared task. NEW_CAM and CHANGE_WIFI only finish this
        // activity.
        switch (mInitialSetupMode) {
        case WifiSetupActivity.SETUP_MODE_NEW_USER:
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            break;
            
        case WifiSetupActivity.SETUP_MODE_NEW_CAM:
        case WifiSetupActivity.SETUP_MODE_CHANGE_WIFI:            
            finish();
            break;
        // For any other mode, such as -1, the activity stays open on the completion step.
        default:
            break;
        }
    }
    
    /**
     * Display an error message that lets the user quit the setup.
     */
    @Override
    public void onCriticalErrorReceived(int code) {
        Log.e(TAG, "onCriticalErrorReceived: code=" + code);
        
        // The error screen gets the current mode, so after a retry it sees CHANGE_WIFI.
        Fragment fragment = ErrorMessageFragment.newInstanceForQuit(code, mCurrentSetupMode);
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.wifisetup_container, fragment, TAG_ERROR_MESSAGE)
            .commit();
    }
    
    @Override
    public void onCamApRescanned() {
        Log.d(TAG, "onCamApRescanned: mCamId=" + mCamId + ", mCurrentSetupMode=" + mCurrentSetupMode);
       
        // The stored AP is handed to the error screen, which can pass it back through
        // onRetrySetupClicked.
        Fragment fragment = ErrorMessageFragment.newInstanceForRetry(MessageUtil.ERR_WIFI_SETUP_MONITOR_RESCANNED, mCurrentSetupMode, mCamAp);
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.wifisetup_container, fragment, TAG_ERROR_MESSAGE)
            .commit();
    }
    
    @Override
    public void onCamLost() {
        Log.d(TAG, "onCamLost: mCamId=" + mCamId);
      
        // Like the other error screens, this replaces the current step without adding it to the
        // back stack.
        Fragment fragment = ErrorWebviewFragment.newInstance();
        getSupportFragmentManager().beginTransaction()
            .replace(R.id.wifisetup_container, fragment, TAG_ERROR_WEBVIEW)
            .commit();
    }
    
    @Override
    public void onRetrySetupClicked(String camAp) {
        Log.d(TAG, "onRetrySetupClicked: mCamId=" + mCamId + ", mCurrentSetupMode=" + mCurrentSetupMode);
        
        // Only the current mode changes, and the initial mode keeps the final navigation. Clearing
        // mIsWifiSet lets onResume register the network callback again, it is registered here for
        // the retry itself, and -1 marks that no set time is recorded.
        mCurrentSetupMode = WifiSetupActivity.SETUP_MODE_CHANGE_WIFI;
        mIsWifiSet = false;
        if (mNetworkCallback == null) {
            mNetworkCallback = NetworkUtil.registerNetworkCallback(getApplicationContext());
        }
        mSetWifiTimestamp = -1;
        // This re-enters the connect step with the AP given by the error screen, which also
        // overwrites mCamAp.
        onCamApSelected(camAp);
    }

    /**
     * The dialog cannot be cancelled, and its only button finishes the activity. It is used when
     * no usable camera AP was found.
     */
    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(MessageUtil.getErrorMessage(WifiSetupActivity.this, MessageUtil.ERR_WIFI_SETUP_MONITOR_NOT_SUPPORT))
                .setPositiveButton(getString(R.string.btn_common_ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Clear back stack.
     */
    private void clearBackStack() {
        Log.i(TAG, "clear back stack");
        
        FragmentManager fm = getSupportFragmentManager();
        // popBackStack only queues the pop, so the count read in the loop condition does not
        // shrink during the loop. One pop is queued per entry, and the pops run after this method
        // returns.
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
    }
    
    private String getCurrentFragmentTag() {
        // This reads the tag of whatever fragment is in wifisetup_container now. That is the tag
        // passed to replace when the step was shown.
        return getSupportFragmentManager().findFragmentById(R.id.wifisetup_container).getTag();
    }
    
    /**
     * Determine whether the process is a new camera setup or a WiFi changing.
     * @param mode initial process of {@link WifiSetupActivity}
     * @return true for a new camera setup
     */
    private boolean isNewSetup(int mode) {
        // The caller passes mInitialSetupMode, so a retry that changes only the current mode still
        // counts as a new setup.
        boolean isNewSetup;
        
        switch (mode) {
        case SETUP_MODE_NEW_USER:
        case WifiSetupActivity.SETUP_MODE_NEW_CAM:
            isNewSetup = true;
            break;
            
        case WifiSetupActivity.SETUP_MODE_CHANGE_WIFI:
            isNewSetup = false;
            break;
            
        default:
            // An unrecognised mode, such as -1 from a missing extra, is treated as a new setup.
            isNewSetup = true;

            Log.e(TAG, "onUserConnectCamApInSettingPage - unhandled mode= " + mode);
            break;
        }
        
        return isNewSetup;
    }
}
