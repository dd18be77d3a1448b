/*
 * Runs the sign-in flow as a step machine. mLoginState records the current step, loginFromState
 * issues that step's request, and replies arrive as local broadcasts that mRequestsReceiver routes
 * to the receive* handlers, each of which advances mLoginState and fires the next request. The
 * receiver is registered only between onResume and onPause, and onResume resumes from the stored
 * step, so a step whose reply came while paused is issued again. A notification from the launching
 * intent may force a switch to its own account. loginCompleted starts the next screen and
 * finishes; logout resets credentials and shows the connection fragment.
 */
package com.altara.FusionHome;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.altara.FusionHome.entity.FusionService;
import com.altara.FusionHome.entity.Notification;
import com.altara.FusionHome.gcm.RegisterIntentService;
import com.altara.FusionHome.http.HttpManager;
import com.altara.FusionHome.tabs.ConnectionFragment;
import com.altara.FusionHome.tabs.EulaFragment;
import com.altara.FusionHome.tabs.LoadingFragment;
import com.altara.FusionHome.tabs.SwitchAccountFragment;
import com.altara.FusionHome.tabs.XmppServiceFragment;
import com.altara.FusionHome.util.HttpUtil;
import com.altara.FusionHome.util.MessageUtil;
import com.altara.FusionHome.xmpp.XmppHelper;
import com.altara.FusionHome.xmpp.XmppManager;
import com.altara.FusionHome.xmpp.XmppService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import de.keyboardsurfer.android.widget.crouton.Crouton;

/**
 * Implements the fragment callbacks so that login, retry, EULA acceptance, account choice and XMPP
 * disconnects from the hosted fragments all come back into the state machine below.
 */
public class MainActivity extends AppCompatActivity implements
        ConnectionFragment.OnFragmentInteractionListener,
        LoadingFragment.OnFragmentInteractionListener,
        EulaFragment.Listener,
        XmppServiceFragment.OnDisconnectedListener,
        SwitchAccountFragment.Listener {

    /**
     * When this extra is present on a fresh launch (no saved state), onCreate sets the step to
     * STATE_SWITCHING_ACCOUNT with this value as the target, so the first onResume sends the
     * switch request for that account.
     */
    public static final String ARG_SWITCH_ACCOUNT = "switch_account";
    public final static String TAG = "MainActivity";
    /**
     * These tags name the fragments in the fragment manager and are the values stored in
     * mCurrentFragmentTag, which onBackPressed and loginFromState compare against.
     */
    private static final String CONN_FRAG_TAG = "ConnectionFragment";
    private static final String LOAD_FRAG_TAG = "LoadingFragment";
    private static final String EULA_FRAG_TAG = "EulaFragment";
    private static final String SWITCH_ACCOUNT_FRAG_TAG = "SwitchAccountFragment";

    // state values
    public static final int STATE_LOGIN = 0;
    /**
     * Typical paths: STATE_LOGIN leads to STATE_GETTING_ACCOUNT after a 200, and STATE_INFO leads
     * to STATE_UPDATING_ACCOUNT, then STATE_XMPP and STATE_SUCCEED. STATE_DISCONNECT is set by a
     * failed login and by logout. Some handlers set mLoginState to -1, meaning start again from
     * scratch.
     */
    public static final int STATE_INFO = 1;
    public static final int STATE_GETTING_ACCOUNT = 2;
    public static final int STATE_UPDATING_ACCOUNT = 3;
    public static final int STATE_SWITCHING_ACCOUNT = 4;
    public static final int STATE_XMPP = 5;
    public static final int STATE_SUCCEED = 6;
    public static final int STATE_FAILED = 7;
    public static final int STATE_DISCONNECT = 8;

    /**
     * loginCompleted reads this to choose which engagement event extra to attach; RESET and
     * SWITCH_ACCOUNT attach none. logout sets USER so the next sign-in counts as a user login.
     */
    public static final int FH_LOGIN_TYPE_RESET = 0;
    public static final int FH_LOGIN_TYPE_USER = 1;
    public static final int FH_LOGIN_TYPE_AUTO = 2;
    public static final int FH_LOGIN_TYPE_SWITCH_ACCOUNT = 3;

    // Google Play Service related
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    private SettingsManager mSettingsManager;
    /**
     * Application context, used to start the registration service and send XMPP actions so those
     * calls do not hold on to the activity.
     */
    Context mContext;
    /**
     * Tag of the fragment last placed by changeFragment; it is saved and restored so back handling
     * and the EULA checks in loginFromState still work after recreation.
     */
    private String mCurrentFragmentTag;
    private FusionApplication mApplication;
    private FusionService mFusionService;
    private XmppService mXmppService;
    /**
     * Shown by onLoginClicked and dismissed by the failure branch of receiveLoginResult, by
     * receiveAccountListResult and by logout.
     */
    ProgressDialog mLoginProgressDialog;
    /**
     * -1 is the "not started" value; loginFromState(-1) decides between auto login and showing the
     * login page.
     */
    private int mLoginState = -1;
    private int mLoginType = FH_LOGIN_TYPE_RESET;
    /**
     * Parsed from the launching or newest intent; while it is non-null, each onResume runs
     * processNotification, and loginCompleted uses it to pick the target screen.
     */
    private Notification mNotification = null;
    /**
     * Cleared when the notification's account could not be switched to (a 400 from the switch
     * request) or its environment does not match; loginCompleted then drops the notification and
     * adds a wrong-account warning.
     */
    private boolean mIsNtfBelongToCurrentAccount = true;
    /**
     * Email of the account to switch to; it is used only when loginFromState runs the
     * STATE_SWITCHING_ACCOUNT step, and nothing is sent if it is null.
     */
    private String mTargetSwitchAccount = null;
    /**
     * Set to true only when the flow starts from -1, and cleared whenever the EULA or account
     * picker is shown.
     */
    private boolean mShouldShowEula = false; // control EULA show up in case of xmpp disconnect-reconnect


    /**
     * Only prepares dialogs, registration, settings and the restored step; no login request is
     * sent here, because onResume does that after the receiver is registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate(): IN - savedInstanceState=" + savedInstanceState);

        mContext = getApplicationContext();
        mApplication = (FusionApplication) getApplication();

        mLoginProgressDialog = MessageUtil.getProgressDialog(this,
                getString(R.string.msg_common_please_wait), false);

        // GCM registration starts only when Play Services is usable; otherwise checkPlayServices
        // may already have shown a resolution dialog.
        if (checkPlayServices()) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(mContext, RegisterIntentService.class);
            mContext.startService(intent);
        }

        // Set the default preference values only if they have not been set before.
        PreferenceManager.setDefaultValues(mContext, R.xml.pref_general, false);

        mSettingsManager = SettingsManager.getInstance(mContext);
        Log.d(TAG, "onCreate(): mSettingsManager=" + mSettingsManager
                + ", mHttpServer=" + mSettingsManager.getHttpServer().getHost()
        );
        setContentView(R.layout.activity_main);

        // Both values are read only for the log line below.
        final boolean isXmppConnected = mApplication.isXmppConnected();
        final int xmppState = mApplication.getXmppState();

        Log.d(TAG, "onCreate: isXmppConnected=" + isXmppConnected + ", xmppState=" + xmppState);

        // A recreated activity continues from the saved step and login type; bChangeConfig and
        // lastXmppState are only logged.
        if (savedInstanceState != null) {
            mCurrentFragmentTag = savedInstanceState.getString("mCurrentFragmentTag");
            mLoginState = savedInstanceState.getInt("mLoginState");
            mLoginType = savedInstanceState.getInt("login_type");
            final boolean bChangeConfig = savedInstanceState.getBoolean("bChangeConfig");
            final int lastXmppState = savedInstanceState.getInt("lastXmppState");

            Log.d(TAG, "onCreate: mCurrentFragmentTag=" + mCurrentFragmentTag
                    + ", mLoginState=" + mLoginState
                    + ", bChangeConfig=" + bChangeConfig
                    + ", lastXmppState=" + lastXmppState);


            // A disconnected session restarts from scratch; left at STATE_DISCONNECT,
            // loginFromState would reach its default branch, log an error and restart anyway.
            if (mSettingsManager == null || mLoginState == STATE_DISCONNECT) {
                mLoginState = -1;
            }
        }
        else {
            Bundle args = getIntent().getExtras();
            if (args != null) {
                if (args.containsKey(ARG_SWITCH_ACCOUNT)) {
                    mLoginType = FH_LOGIN_TYPE_SWITCH_ACCOUNT;
                    // The cam cache is cleared before switching so that no data from the previous
                    // account is kept.
                    CamsManager.getInstance(getApplicationContext()).clear();
                    mTargetSwitchAccount = args.getString(ARG_SWITCH_ACCOUNT);
                    mLoginState = STATE_SWITCHING_ACCOUNT;
                }
                else if (args.containsKey("apptentive_event")) {
                    ApptentiveConnector.engage(this, args.getString("apptentive_event"));
                }
            }
        }

        // The intent is parsed on both fresh and restored creation, so a notification tap is
        // handled whether or not the activity survived.
        mNotification = loadIntent(getIntent());
        CamsManager.getInstance(getApplicationContext()).clear();
        Log.i(TAG, "onCreate(): OUT - notification=" + mNotification);
    }

    /**
     * setIntent makes later getIntent calls return this intent; the notification is replaced here
     * and handled in the onResume that follows.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        Log.i(TAG, "onNewIntent(): IN - intent= " + intent);
        super.onNewIntent(intent);
        setIntent(intent);
        mNotification = loadIntent(intent);
        CamsManager.getInstance(getApplicationContext()).clear();
        Log.i(TAG, "onNewIntent(): OUT - notification =" + mNotification);
    }


    @Override
    protected void onStart() {
        Log.d(TAG, "onStart() - intent= " + getIntent());
        super.onStart();
    }


    /**
     * processNotification runs first because it can rewrite mLoginState (to STATE_INFO,
     * STATE_SWITCHING_ACCOUNT or -1), and loginFromState below reads that value. Example: a
     * notification for b@x while a@x is current sets STATE_SWITCHING_ACCOUNT with target b@x, so
     * loginFromState calls onAccountSelected("b@x").
     */
    @Override
    protected void onResume() {

        Log.d(TAG, "onResume() - intent= " + getIntent());

        super.onResume();

        // handle a notification this activity was started with
        if (mNotification != null) {
            processNotification(mNotification);
        }

        // Each action here has a case in mRequestsReceiver; an action missing from this filter
        // would never reach it.
        IntentFilter mRequestsFilter = new IntentFilter();
        mRequestsFilter.addAction("action.HTTP.LOGIN_SERVER");
        mRequestsFilter.addAction("action.HTTP.GET_SERVER_INFO");
        mRequestsFilter.addAction("action.HTTP.GET_ACCOUNT_INFO");
        mRequestsFilter.addAction("com.altara.FusionHome.xmpp.action.XMPP.CONNECTION_CHANGED");
        mRequestsFilter.addAction("action.HTTP.SWITCH_ACCOUNT");
        mRequestsFilter.addAction("action.HTTP.GET_SWITCH_ACCOUNT");
        mRequestsFilter.addAction("com.altara.FusionHome.action.HTTP_SERVICE_CONNECTED");

        // The receiver is registered before any request is sent from this method, so the reply to
        // the request started below cannot be missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(mRequestsReceiver, mRequestsFilter);

        getFusionService();
        // Without the service no request is sent; the receiver's HTTP_SERVICE_CONNECTED branch
        // later acquires it and calls loginFromState.
        if (mFusionService != null) {
            Log.i(TAG, "onResume() - loginFromState: mLoginState= " + mLoginState);
            loginFromState(mLoginState);
        }
        else {
            mApplication.setIsAutoLogin(true);
            Log.i(TAG, "onResume() - no FusionHomeService, setIsAutoLogin");
        }

    }

    @Override
    protected void onPause() {

        Log.d(TAG, "onPause()");

        super.onPause();

        // Pairs with the registration in onResume. Replies sent while paused are not delivered to
        // this activity, and onResume sends the stored step's request again.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mRequestsReceiver);

        Crouton.cancelAllCroutons();

        Log.d(TAG, "onPause() - loginState=" + mLoginState);
    }

    /**
     * Keys written here must match the ones onCreate reads when savedInstanceState is non-null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("mCurrentFragmentTag", mCurrentFragmentTag);
        outState.putInt("mLoginState", mLoginState);

        boolean bChangeConfig = false;
        if (isChangingConfigurations()) {
            bChangeConfig = true;
        }

        outState.putBoolean("bChangeConfig", bChangeConfig);

        // Saved only for the log output in onCreate.
        final int lastXmppState = mApplication.getXmppState();

        outState.putInt("lastXmppState", lastXmppState);

        outState.putInt("login_type", mLoginType);

        Log.d(TAG, "onSaveInstanceState(): mCurrentFragmentTag=" + mCurrentFragmentTag
                + ", mLoginState=" + mLoginState
                + ", bChangeConfig=" + bChangeConfig
                + ", lastXmppState=" + lastXmppState);
    }

    @Override
    protected void onStop() {

        Log.d(TAG, "onStop()");

        super.onStop();
    }

    @Override
    protected void onDestroy() {

        Log.d(TAG, "onDestroy()");

        super.onDestroy();

    }

    /**
     * Back from the account picker logs out fully (result 0); back on the loading screen is
     * ignored so a request in flight cannot be abandoned mid-step; otherwise the default behaviour
     * applies.
     */
    @Override
    public void onBackPressed() {

        Log.d(TAG, "onBackPressed()");

        if (SWITCH_ACCOUNT_FRAG_TAG.equals(mCurrentFragmentTag)) {
            logout(0, null);
        } else if(LOAD_FRAG_TAG.equals(mCurrentFragmentTag)) {
            // do nothing when loading;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Only logs; it is called only for the configuration changes the manifest declares handled,
     * and the activity is recreated for the rest.
     */
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        Log.d(TAG, "onConfigurationChanged(): orientation=" + newConfig.orientation
                + ", screenWidthDp=" + newConfig.screenWidthDp
                + ", screenHeightDp=" + newConfig.screenHeightDp
                + ", keyboard=" + newConfig.keyboard
                + ", keyboardHidden=" + newConfig.keyboardHidden
        );
    }

    /**
     * Starts a user login: the credentials are stored first because the login request works from
     * stored settings, and the reply arrives as the LOGIN_SERVER broadcast handled by
     * receiveLoginResult.
     */
    @Override
    public void onLoginClicked(String login, String password) {
        Log.d(TAG, "onLoginClicked(): Current Fragment = " + mCurrentFragmentTag);

        mLoginState = STATE_LOGIN;
        Log.i(TAG, "mLoginState= " + mLoginState);

        //
        // HTTP request to verify the UserId
        // use login service
        //
        storeCredential(login, password);
        if(mFusionService == null) {
            getFusionService();
        }
        mLoginProgressDialog.show();
        // log in to the server
        HttpManager.getInstance(getApplicationContext()).loginServer();
    }

    /**
     * Restarts at the server-info step; the reply arrives as GET_SERVER_INFO and, on 200, moves on
     * to STATE_UPDATING_ACCOUNT.
     */
    @Override
    public void onRetryConnectClicked() {
        Log.d(TAG, "onRetryConnectClicked()");

        mLoginState = STATE_INFO;
        // get server info
        HttpManager.getInstance(getApplicationContext()).connectApiServer();
        Log.i(TAG, "onRetryConnectClicked - OUT, mLoginState = " + mLoginState);
    }

    /**
     * Lazily caches the service and its XMPP service; calling it again once the service is cached
     * does nothing, and while acquireService returns null both stay null so a later call can
     * retry.
     */
    private void getFusionService() {
        // get FusionHomeService
        if (mFusionService == null) {
            mFusionService = mApplication.acquireService();
            if (mFusionService != null) {
                mXmppService = mFusionService.getXmppService();
                Log.d(TAG, "getFusionService: xmppService" + mXmppService);
            }
        }
    }

    /**
     * Besides answering, this sets mLoginState to STATE_INFO when both a cookie and a host are
     * stored, so callers resume from the server-info step. getCookie and getHost are compared with
     * equals, so they must not return null.
     */
    private boolean isAutoLogin() {
        boolean autoLogin = false;
        // retrieve stored http server settings
        final SettingsManager.ServerSettings httpSettings = mSettingsManager.getHttpServer();
        final String cookie = httpSettings.getCookie();
        final String host = httpSettings.getHost();
        // if have cookie and host info, no need to login
        if (!cookie.equals("") && !host.equals("")) {
            autoLogin = true;
            Log.d(TAG, "isAutoLogin: host="+host);
            Log.d(TAG, "isAutoLogin: use cookie");

            mLoginState = STATE_INFO;
            Log.i(TAG, "isAutoLogin - mLoginState = " + mLoginState);
        }
        return autoLogin;
    }

    /**
     * With no network the loading fragment shows an error and no request is sent. Otherwise it
     * continues from mLoginState, which isAutoLogin has set to STATE_INFO, or marks auto login on
     * the application when the service is not yet available.
     */
    private void useAutoLogin(){
        // check network connection
        getFusionService();
        if(!HttpUtil.isNetworkConnected(this)) {
            Log.e(TAG, "useAutoLogin: no network, skip auto login");
            changeFragment(LOAD_FRAG_TAG, MessageUtil.getErrorMessage(this, MessageUtil.ERR_LOGIN_NO_NETWORK));
        }
        else {
            changeFragment(LOAD_FRAG_TAG, null);

            if (mFusionService != null) {
                Log.d(TAG, "useAutoLogin: 1.get server info");
                loginFromState(mLoginState);
            } else {
                Log.d(TAG, "useAutoLogin: 2.connect api server");
                mApplication.setIsAutoLogin(true);
            }
        }
    }

    /**
     * A null login or password is ignored. resetServerCredential runs only when the login differs
     * from the stored one; entering the same login again just overwrites the pair.
     */
    private void storeCredential(String login, String password) {

        Log.d(TAG, "storeCredential: login="+login);

        final SettingsManager.ServerSettings loginSettings = mSettingsManager.getLoginServer();

        if (login != null && password != null) {
            final String username = loginSettings.getLogin();

            // Only reset the credentials if the user changed the login
            if (!login.equals(username)) {
                mSettingsManager.resetServerCredential();
            }
            mSettingsManager.setLoginServerCredentials(login, password);
        }
    }

    /**
     * Handles replies to both the login and the server-info requests. A 200 picks the next step
     * from the action and fetches the account list, whose handler branches on that step. Example:
     * GET_SERVER_INFO with 500 sets STATE_DISCONNECT and shows ERR_LOGIN_INFO_FAIL on the loading
     * fragment, while LOGIN_SERVER with -1 shows the timeout error on the connection fragment.
     */
    private void receiveLoginResult(Integer result, String action) {
        Log.i(TAG, "receiveLoginResult: mCurrentFragmentTag="+mCurrentFragmentTag+", result=" + result + ", action=" + action);

        if (result == 200) {
            if (action.equals("action.HTTP.LOGIN_SERVER")) {
                mLoginState = STATE_GETTING_ACCOUNT;
            }
            else if (action.equals("action.HTTP.GET_SERVER_INFO")) {
                mLoginState = STATE_UPDATING_ACCOUNT;
            }
            HttpManager.getInstance(getApplicationContext()).getSwitchAccount();
        } else if (result == HttpUtil.HTTP_UPGRADE) {
            // The step is left unchanged; the upgrade dialog stays until the user leaves for the
            // store.
            showUpgradeDialog();
        } else {

            // dismiss login progress dialog
            mLoginProgressDialog.dismiss();

            mLoginState = STATE_DISCONNECT;
            Log.i(TAG, "receiveLoginResult - mLoginState= " + mLoginState);

            String error;

            // 401 is checked before the action, so bad credentials from either request clear the
            // stored credentials and return to the login page.
            if (result == 401) {
                error = MessageUtil.getErrorMessage(this, MessageUtil.ERR_LOGIN_INCORRECT_CREDENTIAL);

                mSettingsManager.resetServerCredential();
                changeFragment(CONN_FRAG_TAG, error);
            } else if(action.equals("action.HTTP.LOGIN_SERVER")) {
                // -1 is the code the receiver uses when the broadcast carries no code, which is
                // reported here as a timeout.
                if (result == -1) {
                    error = MessageUtil.getErrorMessage(this, MessageUtil.ERR_LOGIN_LOGIN_TIMEOUT);
                }
                else {
                    error = MessageUtil.getErrorMessage(this, MessageUtil.ERR_LOGIN_LOGIN_FAIL);
                }
                changeFragment(CONN_FRAG_TAG, error);
            } else if(action.equals("action.HTTP.GET_SERVER_INFO")) {
                if (result == -1) {
                    error = MessageUtil.getErrorMessage(this, MessageUtil.ERR_LOGIN_INFO_TIMEOUT);
                }
                else {
                    error = MessageUtil.getErrorMessage(this, MessageUtil.ERR_LOGIN_INFO_FAIL);
                }
                showLoadingError(error);
            }
        }
    }

    /**
     * Also called with 200 from loginFromState(STATE_XMPP). The branch depends on the step the
     * previous reply set: STATE_GETTING_ACCOUNT picks how to choose an account,
     * STATE_UPDATING_ACCOUNT moves on to XMPP, and any other step only dismisses the dialog.
     * Example: after a 200 login reply with three accounts and no new EULA, the picker is shown;
     * with one account it is selected without asking.
     */
    private void receiveAccountListResult(Integer result) {

        Log.i(TAG, "receiveAccountListResult: mCurrentFragmentTag="
                + mCurrentFragmentTag
                + ", result=" + result);

        // dismiss login progress dialog
        mLoginProgressDialog.dismiss();

        if (result == 200) {
            int numAccount = mSettingsManager.getAccountList().size();

            // Zero accounts while the own account is not a normal one means the shared account is
            // gone, whatever the current step.
            if(numAccount == 0 && !mSettingsManager.getOwnAccount().isNormalAccount()) {
                // no account list
                String error;
                error = MessageUtil.getErrorMessage(this, MessageUtil.ERR_LOGIN_SHARED_ACCOUNT_REMOVED);
                changeFragment(CONN_FRAG_TAG, error);
            }
            // authorized request
            else if (mLoginState == STATE_GETTING_ACCOUNT) {

                //no account list on HUB mode
                if(numAccount == 0 && mSettingsManager.getOwnAccount().isNormalAccount()) {
                    // A normal account with no list needs no switch and goes straight to the
                    // server-info step; the loading fragment is placed after that request is sent.
                    onAccountSwitched();
                    changeFragment(LOAD_FRAG_TAG, null);
                }
                // only 1 account
                else if (numAccount == 1) {
                    // With a single account the EULA check is skipped here; it happens at XMPP
                    // connect if mShouldShowEula is still set.
                    onAccountSelected(mSettingsManager.getAccountList().get(0).getEmail());
                }
                else if (mSettingsManager.isNewEulaAvailable()) {
                    changeFragment(EULA_FRAG_TAG, null);
                    mShouldShowEula = false;
                }
                // more than 1 account
                else {
                    changeFragment(SWITCH_ACCOUNT_FRAG_TAG, null);
                    mShouldShowEula = false;
                }

            } else if (mLoginState == STATE_UPDATING_ACCOUNT) {
                // mLoginState becomes STATE_XMPP before either call below, because logout and
                // onEulaAccepted test that value.
                mLoginState = STATE_XMPP;
                Log.i(TAG, "mLoginState= " + mLoginState);

                Log.d(TAG, "receiveAccountListResult: isActive="+mSettingsManager.getOwnAccount().isAccountActive());
                    // check the xmpp connection
                    if (mXmppService != null && mXmppService.isConnected()) {
                        receiveXmppStateChanged(XmppManager.CONNECTING, XmppManager.CONNECTED, "com.altara.FusionHome.xmpp.action.CONNECT");
                    } else {
                        Log.d(TAG, "receiveAccountListResult: send ACTION_CONNECT to XMPP");
                        XmppHelper.sendAction(mContext, "com.altara.FusionHome.xmpp.action.CONNECT");
                    }

            }
        } else {
            String error;

            if (result == -1){
                error = MessageUtil.getErrorMessage(this, MessageUtil.ERR_LOGIN_ACCOUNT_TIMEOUT);
            }
            else {
                error = MessageUtil.getErrorMessage(this, MessageUtil.ERR_LOGIN_ACCOUNT_FAIL);
            }
            showLoadingError(error);
        }
    }

    /**
     * 200 means the server switched account, so the flow re-reads server info for it. 400 with a
     * pending notification means its account could not be used; the flag is cleared and the flow
     * continues with the current account, so loginCompleted shows a wrong-account warning.
     */
    private void receiveSwitchAccountResult(final int code) {

        Log.d(TAG, "receiveSwitchAccountResult - code = " + code);

        if(code == 200) {
            if(mNotification != null) {
                mIsNtfBelongToCurrentAccount = true;
            }
            onAccountSwitched();
        }
        else if (code == 400) {
            if(mNotification != null){
                mIsNtfBelongToCurrentAccount = false;
                mLoginState = STATE_INFO;
                HttpManager.getInstance(getApplicationContext()).connectApiServer();
            }
            else {
                showLoadingError(MessageUtil.getErrorMessage(this, MessageUtil.ERR_LOGIN_ACCOUNT_TIMEOUT));
            }
        }
        else {
            showLoadingError(MessageUtil.getErrorMessage(this, MessageUtil.ERR_LOGIN_ACCOUNT_TIMEOUT));
        }
    }

    /**
     * Last step of the flow: marks the user logged in, loads notification settings, then chooses
     * the target screen from the notification and its account flag.
     */
    private void loginCompleted() {

        mLoginState = STATE_SUCCEED;

        Log.d(TAG, "loginCompleted - mLoginState = " + mLoginState);

        mSettingsManager.setUserLoggedIn(true);
        // load notification settings from shared preferences
        mSettingsManager.getNotificationSettings().importNftPrefFromSharedPref();

        final Intent targetIntent;
        if(mNotification != null && mNotification.isValid()) {
            Log.d(TAG, "loginCompleted - mNotification != null , mIsNtfBelongToCurrentAccount= " + mIsNtfBelongToCurrentAccount);
            if(mIsNtfBelongToCurrentAccount) {
                targetIntent = getNtfIntent();
            }
            else {
                Log.d(TAG, "wrong account for notification");
                mNotification = null;
                targetIntent = new Intent(this, ContentActivity.class);
                targetIntent.putExtra(ContentActivity.ARG_WARNING, MessageUtil.ERR_NTF_WRONG_ACCOUNT);
            }
        }
        else {
            targetIntent = new Intent(this, ContentActivity.class);
        }


        // The target becomes the root of a new, cleared task, so back does not return to this
        // activity, which also finishes itself.
        targetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_TASK_ON_HOME);

        switch(mLoginType) {
            case FH_LOGIN_TYPE_USER:
                targetIntent.putExtra("apptentive_event", "login");
                break;
            case FH_LOGIN_TYPE_AUTO:
                targetIntent.putExtra("apptentive_event", "auto_login");
                break;
            default:
                Log.w(TAG, "loginCompleted - unhandled login type - " + mLoginType);
                break;
        }

        startActivity(targetIntent);
        finish();
    }

    /**
     * Only two transitions matter: CONNECTING or RECONNECTING to CONNECTED finishes the login,
     * going through the EULA first if needed (onEulaAccepted then sees STATE_XMPP and completes),
     * and any move to DISCONNECTED shows an error. Other transitions are ignored.
     */
    private void receiveXmppStateChanged(final int oldState, final int newState, final String action) {

        Log.i(TAG, "receiveXmppStateChanged - IN: state=" + XmppManager.statusAsString(oldState)
                + " => " + XmppManager.statusAsString(newState) + ", action=" + action);

        if ((oldState == XmppManager.CONNECTING || oldState == XmppManager.RECONNECTING) && newState == XmppManager.CONNECTED) {
            //
            //  Show a new EULA once; mShouldShowEula is cleared afterwards so that
            //  an xmpp disconnect-reconnect does not show it again.
            //

            if (mSettingsManager.isNewEulaAvailable() && mShouldShowEula) {
                changeFragment(EULA_FRAG_TAG, null);
                mShouldShowEula = false;
            } else {
                loginCompleted();
            }
        }
        else if (newState == XmppManager.DISCONNECTED) {

            String error;
            error = MessageUtil.getErrorMessage(this, MessageUtil.ERR_LOGIN_XMPP_FAIL);
            showLoadingError(error);
        }
    }

    /**
     * Ignored once the session is already STATE_DISCONNECT. With a cookie and network it only
     * records STATE_INFO and marks auto login; the request is sent when loginFromState next runs,
     * for example in onResume or on HTTP_SERVICE_CONNECTED.
     */
    @Override
    public void onXmppDisconnected() {
        Log.d(TAG, "onXmppDisconnected(): restart login");
        if(mLoginState!=STATE_DISCONNECT) {
            final String cookie = mSettingsManager.getHttpServer().getCookie();
            if (cookie.isEmpty()) {
                // no session, go back to connection view
                changeFragment(CONN_FRAG_TAG, null);
            } else {
                // check network connection
                boolean isNetworkConnected = HttpUtil.isNetworkConnected(this);
                if (isNetworkConnected) {
                    //set back to logged in status
                    mLoginState = STATE_INFO;
                    mApplication.setIsAutoLogin(true);
                    Log.d(TAG, "onXmppDisconnected - mLoginState= " + mLoginState);
                }
                else{
                    // Result 1 is neither a normal nor a forced logout, so logout still calls the
                    // server but keeps the stored login credentials and resets only the HTTP
                    // server credentials.
                    logout(1, MessageUtil.getErrorMessage(this, MessageUtil.ERR_LOGIN_NO_NETWORK));
                }
            }
        }
    }

    /**
     * Does nothing when no loading fragment is attached, such as while the connection or EULA
     * fragment is shown. changeFragment commits asynchronously, so a loading fragment added just
     * before may not be found yet.
     */
    private void showLoadingError(String error){
        Log.i(TAG, "showLoadingError - error= " + error);
        // try to show error on loading fragment, if possible
        final LoadingFragment fragment = (LoadingFragment) getSupportFragmentManager().findFragmentByTag(LOAD_FRAG_TAG);
        if(fragment != null) {
            fragment.setErrorMessage(error);
        }
    }

    /**
     * change fragment within main activity
     */
    private void changeFragment(final String tag, final String error){

        // An existing fragment with the tag is reused; only a reused connection fragment gets the
        // new error, so a reused loading fragment keeps its old message. The fragment is added
        // with its tag, which showLoadingError and later calls rely on, and commit applies the
        // change asynchronously.
        Log.i(TAG, "changeFragment- tag= " + tag + ", error= " + error);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment == null) {
            // create a new fragment for the requested tag
            switch (tag) {
                case LOAD_FRAG_TAG:
                    if(error == null) {
                        fragment = LoadingFragment.newInstance();
                    }
                    else{
                        fragment = LoadingFragment.newInstance(error);
                    }
                    Log.d(TAG, "LoadingFragment");
                    break;

                case CONN_FRAG_TAG:
                    fragment = ConnectionFragment.newInstance(error);
                    Log.d(TAG, "create new ConnectionFragment - error= " + error);
                    break;

                case EULA_FRAG_TAG:
                    fragment = EulaFragment.newInstance();
                    Log.d(TAG, "EULAFragment");
                    break;

                case SWITCH_ACCOUNT_FRAG_TAG:
                    fragment = SwitchAccountFragment.newInstance();
                    Log.d(TAG, "SwitchAccountFragment");
            }
        }
        else {
            if(tag.equals(CONN_FRAG_TAG)) {
                final ConnectionFragment connectionFragment = (ConnectionFragment)fragment;
                connectionFragment.setErrorMessage(error);
            }
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_frame_layout, fragment, tag)
                .commit();

        // update current fragment
        mCurrentFragmentTag = tag;
    }
    /**
     * Log the user out, display login screen with error message to show the reason for login out
     */
    private void logout(int result, String error){

        // Result 0 (user logout), 401 (unauthorized) and 419 (kicked off) clear notifications and
        // the login credentials; only 401 and 419 skip the server logout call. Example:
        // logout(419, msg) cancels all notifications, sends no logout request, resets both
        // credential sets and shows msg; logout(1, msg) sends the request and resets only the HTTP
        // credentials.
        Log.d(TAG, "logout - IN: result=" + result + ", error=" + error + ", mLoginState= " + mLoginState);

        boolean isLogout = false;
        boolean isForceLogout = false;

        mLoginProgressDialog.dismiss();

        mSettingsManager.setUserLoggedIn(false);

        // update server credential if 1) logout OK, 2) login unauthorized or 3) kicked off
        if(result == 0
                || result == 401
                || result == 419) {
            isLogout = true;
        }

        // unauthorized or kicked off
        if (result == 401
                || result == 419) {
            isForceLogout = true;
        }

        // need to disconnect xmpp
        if(mLoginState == STATE_XMPP || mLoginState == STATE_SUCCEED) {
            Log.d(TAG, "logout: send ACTION_DISCONNECT to xmpp");
            XmppHelper.sendAction(mContext, "com.altara.FusionHome.xmpp.action.DISCONNECT");
        }

        // clean up
        if(isLogout) {
            // clean up cam notification
            CamsManager.getInstance(getApplicationContext()).getCamNftList(false);

            // remove notifications from the notification bar
            NotificationManager manager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
            manager.cancelAll();
            Log.d(TAG, "registerNotification: cancel notification from notification bar after logout");
        }

        // forced logout: no need to logout to server
        if (!isForceLogout) {
            HttpManager.getInstance(getApplicationContext()).logoutServer();
        }

        // reset current http server settings
        mSettingsManager.resetHttpServerCredential();
        if(isLogout) {
            // reset main Altara account settings
            mSettingsManager.resetLoginServerCredential();
        }

        if(error != null) {
            final Bundle args = new Bundle();
            args.putString("error", error);
            changeFragment(CONN_FRAG_TAG, error);

        } else {
            changeFragment(CONN_FRAG_TAG, null);
        }

        CamsManager.getInstance(getApplicationContext()).clear();

        // STATE_DISCONNECT makes onXmppDisconnected a no-op and is turned into -1 if the activity
        // is recreated.
        mLoginType = FH_LOGIN_TYPE_USER;
        mLoginState = STATE_DISCONNECT;
        Log.d(TAG, "logout - OUT, mLoginState= " + mLoginState);
    }

    /**
     * At the XMPP step the EULA came from the connect transition, so login completes. Otherwise it
     * came from the account-list step: two or more accounts still need the picker, and fewer
     * complete the login.
     */
    public void onEulaAccepted() {
        Log.d(TAG, "onEulaAccepted() - IN");
        if(mLoginState == STATE_XMPP) {
            loginCompleted();
        }
        else{
            if(mSettingsManager.getAccountList().size() >= 2) {
                changeFragment(SWITCH_ACCOUNT_FRAG_TAG, null);
            }
            else{
                loginCompleted();
            }
        }
        Log.i(TAG, "onEulaAccepted() - OUT");
    }

    /**
     * This is called to load intent
     *
     * @param intent Intent Data
     */
    private Notification loadIntent(Intent intent) {
        // A data URI yields a notification; a "payload" extra replaces it if present. Without a
        // payload, email and password extras are stored as credentials. Returns null when the
        // intent carries no URI and no payload.
        Bundle b = intent.getExtras();
        Notification notification = null;
        Uri uri = intent.getData();
        if (uri != null) {
            notification = new Notification(uri);
            Log.d(TAG, "Notification Detail:" + notification.toString());
            Log.d(TAG, "Notification Detail:" + uri.toString());
        }
        if (b != null) {

            if (b.containsKey("payload")) {
                notification = new Notification(b.getString("payload"));
                Log.d(TAG, "Notification Detail:" + notification.toString());
                Log.d(TAG, "Notification Detail:" + b.getString("payload"));
            }
            else if (b.containsKey("email") && b.containsKey("password")) {
                storeCredential(b.getString("email"), b.getString("password"));
            }
        }
        return notification;
    }
    /**
     * This function is called when the user picks an account from the list
     *
     * @param account Account to use
     */
    public void onAccountSelected(String account) {
        // Called by the picker, by the single-account path and when resuming
        // STATE_SWITCHING_ACCOUNT. The reply arrives as the SWITCH_ACCOUNT broadcast handled by
        // receiveSwitchAccountResult.
        Log.d(TAG, "onAccountSelected");

        mLoginState = STATE_SWITCHING_ACCOUNT;

        mTargetSwitchAccount = account;
        // switch to the selected account on the server
        HttpManager.getInstance(getApplicationContext()).switchAccount(account);
        changeFragment(LOAD_FRAG_TAG, null);
    }

    /**
     * Re-runs the server-info step without changing mLoginState; it stays STATE_SWITCHING_ACCOUNT
     * until the GET_SERVER_INFO 200 sets STATE_UPDATING_ACCOUNT. No request is sent while the EULA
     * fragment is current.
     */
    private void onAccountSwitched() {
        Log.d(TAG, "onAccountSwitched() - IN");

        loginFromState(STATE_INFO);

        Log.i(TAG, "onAccountSwitched() - OUT, mLoginState= " + mLoginState);

    }

    /**
     * get Notification Intent
     */
    private Intent getNtfIntent() {
        // Relies on mNotification being non-null; loginCompleted checks this before calling.
        // Motion and sound notifications open the recording when a file name is present and the
        // camera's live view otherwise; all other types open the content screen.
        final Intent ntfIntent;

        switch (mNotification.getType()) {
            case "motion":
            case "sound":
                if (mNotification.getFilename() != null) {
                    Log.d(TAG, "Motion/sound notification - go to event playback");
                    ntfIntent = new Intent(this, RecDetailActivity.class);
                    ntfIntent.putExtra("notification", mNotification);
                } else {
                    Log.d(TAG, "Motion/sound notification - go to Live");
                    ntfIntent = new Intent(this, LiveViewActivity.class);
                    ntfIntent.putExtra(LiveViewActivity.TRIGGER_MODE, LiveViewActivity.LIVE_TRIGGER_MODE_NFT);
                    ntfIntent.putExtra("arg.live.cam_id",
                            mNotification.getCamId());
                }
                break;
            case "offline":
                Log.d(TAG, "Offline notification - go to cam list");
                ntfIntent = new Intent(this, ContentActivity.class);
                break;
            default:
                Log.d(TAG, "TYPE = " + mNotification.getType() + ", go to ContentActivity");
                ntfIntent = new Intent(this, ContentActivity.class);
                break;
        }

        return ntfIntent;
    }
    /**
     * process Notification at start from notification
     */
    private void processNotification(Notification notification) {
        // Runs on every onResume while a notification is pending. Without a stored session the
        // notification is dropped with a toast and the flow restarts from -1. With a session, a
        // valid notification for another account requests a switch, an email notification from
        // another environment clears the account flag, and an invalid one restarts from -1.
        boolean isAutoLogin = isAutoLogin();
        Log.d(TAG, "processNotification - isAutoLogin? " + isAutoLogin);
        if (isAutoLogin) {
            changeFragment(LOAD_FRAG_TAG, null);
            // valid notification
            if (notification.isValid()) {
                // getAccountId must not return null for a valid notification, since equals is
                // called on it.
                boolean isAccountEquals = notification.getAccountId()
                        .equals(mSettingsManager.getCurrentAccountEmail());
                if (notification.getNtfType() == Notification.NTF_TYPE_EMAIL){
                    if(notification.getEnvir().equals(mSettingsManager.getServerType())){
                        if (!isAccountEquals) {
                            // use account_id to switch account
                            switchToNtfAccount(notification);
                        }
                    }
                    else{
                        // not same environment, dummy
                        Log.d(TAG, "processNotification - environment not match, this notification is invalid");
                        mIsNtfBelongToCurrentAccount = false;
                        mLoginState = STATE_INFO;
                    }
                }
                else if(notification.getNtfType() == Notification.NTF_TYPE_GCM) {
                    if (!isAccountEquals) {
                        // use account_id to switch account
                        switchToNtfAccount(notification);
                    }
                }
            }
            else{
                // do nothing
                mLoginState = -1;
                Log.w(TAG, "processNotification - notification is not valid");
            }
            Log.i(TAG, "processNotification() OUT - mLoginState= " + mLoginState);
        } else {
            mLoginState = -1;
            Log.d(TAG, "processNotification - with notification but not logged in");
            MessageUtil.showLongToast(this, MessageUtil.ERR_NTF_NEED_LOGIN);
            mNotification = null;
        }
    }

    /**
     * Only records the target and step; onResume's loginFromState call right after sends the
     * actual switch request.
     */
    private void switchToNtfAccount(Notification notification){
        Log.d(TAG, "switchToNtfAccount() - " + "Notification account: "
                + notification.getAccountId() + "currentAccount= " + mSettingsManager.getCurrentAccountEmail());
        // switch to the correct account
        mTargetSwitchAccount = notification.getAccountId();
        mLoginState = STATE_SWITCHING_ACCOUNT;
    }

    /**
     * Sends the request for the given step but, apart from the -1 case and its callees, does not
     * change mLoginState itself. The login and info steps wait while the EULA fragment is current.
     * Unlisted values (STATE_UPDATING_ACCOUNT, STATE_FAILED, STATE_DISCONNECT) restart from -1;
     * for example 3 logs an error and then chooses between auto login and the login page.
     */
    private void loginFromState(final int state) {
        Log.d(TAG, "loginFromState() - state= " + state);
        switch (state) {

            case -1:
                // Only a fresh start allows the EULA at XMPP connect.
                mShouldShowEula = true;
                if (isAutoLogin()) {
                    mLoginType = FH_LOGIN_TYPE_AUTO;
                    useAutoLogin();
                }
                else {
                    // OK, show the login page
                    mLoginType = FH_LOGIN_TYPE_USER;
                    changeFragment(CONN_FRAG_TAG, null);
                }
                break;

            case STATE_LOGIN:
                if(!EULA_FRAG_TAG.equals(mCurrentFragmentTag)) {
                    // log in to the server
                    HttpManager.getInstance(getApplicationContext()).loginServer();
                }

                break;

            case STATE_INFO:
                if(!EULA_FRAG_TAG.equals(mCurrentFragmentTag)) {
                    HttpManager.getInstance(getApplicationContext()).connectApiServer();
                }

                break;

            case STATE_GETTING_ACCOUNT:
                HttpManager.getInstance(getApplicationContext()).getSwitchAccount();
                break;

            case STATE_SWITCHING_ACCOUNT:
                if(mTargetSwitchAccount != null) {
                    onAccountSelected(mTargetSwitchAccount);
                }
                break;

            case STATE_XMPP:
                // no need to send out ACTION_CONNECT again, just got state change
                receiveAccountListResult(200);
                break;

            case STATE_SUCCEED:
                loginCompleted();
                break;

            default:
                Log.e(TAG, "loginStateFrom - unhandled state- state= "+ state);
                loginFromState(-1);
        }
    }

    /**
     * The builder's listener is empty, and the button listener is replaced after show(), since
     * getButton returns null before the dialog is shown. This keeps the dialog open, and each tap
     * opens the store page, using the web address when no app handles the market scheme.
     */
    private AlertDialog showUpgradeDialog() {
        Log.d(TAG, "showUpgradeDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(MessageUtil.getErrorMessage(this, MessageUtil.ERR_LOGIN_FORCE_UPGRADE))
                .setNeutralButton(R.string.btn_common_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });

        final AlertDialog dialog = builder.create();
        dialog.show();

        Button button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String appPackageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        return dialog;
    }




    /*
             * Google Play Service related
             */

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        // Returns true only for SUCCESS; a resolvable error still returns false after showing the
        // resolution dialog, so onCreate skips GCM registration for that launch.
        final GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);

        boolean result;

        if (resultCode != ConnectionResult.SUCCESS) {
            if (GoogleApiAvailability.getInstance().isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
                Log.w(TAG, "checkPlayServices - show dialog that allows users to download the apk");
            } else {
                Log.i(TAG, "checkPlayService - No valid Google Play Services APK found.");
            }

            Log.e(TAG, "checkPlayServices() - false ");

            result = false;
        }
        else{
            Log.d(TAG, "checkPlayServices() - true ");
            result = true;
        }
        return result;
    }

    /**
     * Dispatches in two stages: the action string is first mapped to a STATE_* constant used only
     * as a routing key (not the login step), then routed to a handler. A 419 from any action logs
     * out first. A missing code reads as -1 and missing XMPP states as 0. Example: SWITCH_ACCOUNT
     * with code 200 maps to STATE_UPDATING_ACCOUNT and calls receiveSwitchAccountResult(200).
     */
    private BroadcastReceiver mRequestsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String status = intent.getStringExtra("status");
            final int code = intent.getIntExtra("code", -1);

            Log.d(TAG, "broadcastReceiver: action=" + action + ", status=" + status + ", code=" + code);

            if (code == 419) {
                logout(419, MessageUtil.getErrorMessage(MainActivity.this, MessageUtil.ERR_LOGIN_COOKIE_EXPIRED));
            } else {

                int actionNum = -1;

                // An action with no case leaves actionNum at -1, which the second switch ignores.
                switch (action) {
                    case "action.HTTP.LOGIN_SERVER":
                        actionNum = STATE_LOGIN;
                        break;

                    case "action.HTTP.GET_SERVER_INFO":
                        actionNum = STATE_INFO;
                        break;

                    case "action.HTTP.GET_SWITCH_ACCOUNT":
                        actionNum = STATE_GETTING_ACCOUNT;
                        break;

                    case "com.altara.FusionHome.xmpp.action.XMPP.CONNECTION_CHANGED":
                        actionNum = STATE_SWITCHING_ACCOUNT;
                        break;

                    case "action.HTTP.SWITCH_ACCOUNT":
                        actionNum = STATE_UPDATING_ACCOUNT;
                        break;

                    case "com.altara.FusionHome.action.HTTP_SERVICE_CONNECTED":
                        actionNum = STATE_XMPP;
                        break;
                }

                switch(actionNum) {
                    case STATE_LOGIN:
                        receiveLoginResult(code, "action.HTTP.LOGIN_SERVER");
                        break;

                    case STATE_INFO:
                        receiveLoginResult(code, "action.HTTP.GET_SERVER_INFO");
                        break;

                    case STATE_GETTING_ACCOUNT:
                        receiveAccountListResult(code);
                        break;

                    case STATE_UPDATING_ACCOUNT:
                        receiveSwitchAccountResult(code);
                        break;

                    case STATE_SWITCHING_ACCOUNT:
                        final int oldState = intent.getIntExtra("old_state", 0);
                        final int newState = intent.getIntExtra("new_state", 0);
                        final String xmppAction = intent.getStringExtra("current_action");

                        receiveXmppStateChanged(oldState, newState, xmppAction);
                        break;
                    // The service has become available: it is acquired and the stored step
                    // resumes, which completes the onResume path that had no service.
                    case STATE_XMPP:
                        getFusionService();
                        loginFromState(mLoginState);
                        break;
                }
            }
        }
    };
}
