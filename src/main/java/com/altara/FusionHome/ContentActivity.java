/*
 * Hosts the signed-in user's main screen: a navigation drawer switches between tagged fragments
 * shown in main_content_layout, and mCurrentFragmentTag records which one is current. While the
 * activity is resumed, a local broadcast receiver handles the replies to the HTTP requests sent
 * from here and XMPP connection changes, and it updates the drawer switch, the progress dialog and
 * the no-network crouton. When the account is not active, an email verification banner is shown
 * and a Timer polls the server every POLL_INTERVAL until a GET_SERVER_INFO reply finds the account
 * active. Logout resets the stored credentials and restarts MainActivity in a cleared task.
 */
package com.altara.FusionHome;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.altara.FusionHome.adapter.AccountListAdapter;
import com.altara.FusionHome.entity.Cam;
import com.altara.FusionHome.entity.Recording;
import com.altara.FusionHome.entity.account.Account;
import com.altara.FusionHome.http.HttpManager;
import com.altara.FusionHome.tabs.AboutFragment;
import com.altara.FusionHome.tabs.AccountFragment;
import com.altara.FusionHome.tabs.CamsFragment;
import com.altara.FusionHome.tabs.NFTFragment;
import com.altara.FusionHome.tabs.RecsFragment;
import com.altara.FusionHome.tabs.SupportFragment;
import com.altara.FusionHome.tabs.XmppServiceFragment;
import com.altara.FusionHome.util.HttpUtil;
import com.altara.FusionHome.util.MessageUtil;
import com.altara.FusionHome.util.NetworkUtil;
import com.altara.FusionHome.xmpp.XmppHelper;
import com.altara.FusionHome.xmpp.XmppManager;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Serves as the callback target for every hosted fragment and for the drawer's account ListView;
 * fragments call back here to open playback screens, change the toolbar title, or force a logout.
 */
public class ContentActivity extends AppCompatActivity implements
        CamsFragment.Listener,
        RecsFragment.Listener,
        AboutFragment.Listener,
        AccountFragment.Listener,
        NFTFragment.Listener,
        SupportFragment.Listener,
        XmppServiceFragment.OnDisconnectedListener,
        AdapterView.OnItemClickListener {

    /**
     * Intent extra key; when the launching intent carries it on a fresh start, its int value is
     * passed to MessageUtil.showErrorDialog as an error code.
     */
    public static final String ARG_WARNING = "ARG_WARNING";
    /**
     * Period in milliseconds between account status requests made by pollAccountState; 10*1000
     * gives one request every 10 seconds, with the first sent immediately.
     */
    private static final int POLL_INTERVAL = 10*1000;

    private static final String TAG = "ContentActivity";

    /**
     * Tags are used both to look up existing fragments in the FragmentManager and to record the
     * current screen; changeFragment builds new fragments for CAMSFRA_TAG, RECSFRA_TAG,
     * NFTFRA_TAG, ACTFRA_TAG, ABTFRA_TAG and SUPFRAG_TAG.
     */
    private static final String CAMSFRA_TAG = "CamsFragment";
    private static final String WIFISETUP_TAG = "WifiSetupFragment";
    private static final String RECSFRA_TAG = "RecordingsFragment";
    private static final String NFTFRA_TAG = "NFTFRAG_TAG";
    private static final String ACTFRA_TAG = "AccountFragment";
    private static final String ABTFRA_TAG = "AboutFragment";
    private static final String SUPFRAG_TAG = "SupportFragment";

    /**
     * Tag of the fragment last committed by changeFragment, and empty until the first change. Menu
     * inflation, the verification banner, back handling and the Nft resets all compare against it,
     * and it is saved and restored across recreation.
     */
    private String mCurrentFragmentTag = "";
    /**
     * Shown while an Nft on/off request is pending; the SEND_ALL_NTF_INFO broadcast handler
     * dismisses it, and so does every onResume.
     */
    private ProgressDialog mProgressDialog;
    private FrameLayout mFrameLayout;
    private DrawerLayout mDrawerLayout;

    /**
     * The left navigation view
     */
    private NavigationView mNavigationView;

    /**
     * Toggle of the left navigation view
     * Set up the drawer indicator toggle
     */
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * XMPP service fragment added by this Activity
     */
    private XmppServiceFragment mXmppServiceFragment;

    /**
     * The Settings manager
     */
    private SettingsManager mSettingsManager;
    /**
     * Filled by setupDrawerContent; the drawer adapter is built from this same list, so
     * onItemClick can index it by the ListView position.
     */
    private ArrayList<Account> mAccountList;

    /**
     * Drawer switch whose listener is detached while updateNftSwitch sets it from code, so only
     * user toggles send requests.
     */
    private SwitchCompat mNftSwitch;
    /**
     * Set when a live view or recording screen is opened; checkApptentiveEngage reads and clears
     * it on the next onResume. The flag is saved in the instance state so it survives recreation
     * while the other screen is on top.
     */
    private boolean mIsCamPressed;
    private boolean mIsRecPressed;

    /**
     * Holds the running account poll; it is cancelled in onPause, when a new poll starts, or once
     * the account is seen active.
     */
    private Timer mPollAccountStatusTimer;

    /**
     * Used by updateNftSwitch to check whether the system allows this app's notifications.
     */
    NotificationManagerCompat mNotificationManager;
    /**
     * Runs only for user toggles. Turning the switch on is refused, and the switch is flipped
     * back, when the system blocks the app's notifications; because this listener is still
     * attached, setChecked(false) re-enters this method with isChecked false and follows the off
     * path below.
     */
    private CompoundButton.OnCheckedChangeListener mNftSwitchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Log.i(TAG, "notification toggle - onCheckChanged - isChecked" + isChecked);

            if (isChecked) {
                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());
                if (!notificationManagerCompat.areNotificationsEnabled()) {
                    showNotificationWarning();
                    buttonView.setChecked(false);
                    return;
                }
            }

            // The stored setting is not changed here; the SEND_ALL_NTF_INFO handler updates it
            // only on success and dismisses this dialog.
            mProgressDialog.show();
            HttpManager.getInstance(getApplicationContext()).sendAllNftInfo(isChecked);
            // The notification drawer entry is clickable only while the switch is on and the
            // account is active.
            findViewById(R.id.menu_notification).setClickable(isChecked && mSettingsManager.isAccountActive());
            ((TextView) findViewById(R.id.subtitle_notification)).setText(isChecked? getString(R.string.msg_menu_ntf_subtitle_on) : getString(R.string.msg_menu_ntf_subtitle_off));

            // Only when NFTFragment is the current screen is it told to reset its entries to the
            // new state.
            if (mCurrentFragmentTag.equals(NFTFRA_TAG)) {
                NFTFragment nftFragment = (NFTFragment) getSupportFragmentManager().findFragmentByTag(NFTFRA_TAG);
                nftFragment.resetAllNft(isChecked);
            }
        }
    };

    /**
     * Registered in onResume and unregistered in onPause, so broadcasts sent while the activity is
     * paused never reach this receiver.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // The status and code extras may be absent; code defaults to -1.
            String status = intent.getStringExtra("status");
            int errorCode = intent.getIntExtra("code", -1);

            Log.i(TAG, "onReceive - intent = " + action + ", status= " + status + ", code= " + errorCode);

            switch (action) {
                case "action.HTTP.RESEND_EMAIL":
                    Log.i(TAG, "resend_email" + status);

                    if (status.equalsIgnoreCase("success"))   {
                        MessageUtil.showToast(ContentActivity.this, getString(R.string.msg_account_resend_email_success));
                    } else {
                        MessageUtil.showErrorDialog(ContentActivity.this, MessageUtil.ERR_SERVER_RESEND_EMAIL);
                    }

                    // Hides the spinner that resendEmail showed, whatever the outcome.
                    findViewById(R.id.resend_email_progress_bar).setVisibility(View.INVISIBLE);
                    break;

                case "com.altara.FusionHome.xmpp.action.XMPP.CONNECTION_CHANGED":
                    int newStatus = intent.getIntExtra("new_state", 0);
                    String currentAction = intent.getStringExtra("current_action");

                    Log.i(TAG, "connectionChanged: new_state=" + XmppManager.statusAsString(newStatus) +
                            ", current_action=" + currentAction);

                    // WAITING_TO_RECONNECT shows the persistent no-network crouton and CONNECTED
                    // removes it; any other state leaves the screen unchanged.
                    if (newStatus == XmppManager.WAITING_TO_RECONNECT) {
                        showNetworkFailure();
                    } else if (newStatus == XmppManager.CONNECTED) {
                        Crouton.cancelAllCroutons();
                        HttpUtil.isNetworkConnected(context);
                    }
                    break;

                case "action.HTTP.SEND_ALL_NTF_INFO":
                    Log.i(TAG, "action = " + action);
                    Bundle argsBundle = intent.getBundleExtra("args");
                    mProgressDialog.dismiss();

                    // The requested state comes back in the args bundle; without the bundle it
                    // counts as false.
                    boolean isNftEnable = false;
                    if (argsBundle != null) {
                        isNftEnable = argsBundle.getBoolean("is_nft_enabled");
                    }
                    // On failure the stored setting keeps its old value, so updateNftSwitch below
                    // flips the switch back to it.
                    if (status.equals("success")) {
                        mSettingsManager.getNotificationSettings().setEnabled(isNftEnable);
                    } else {
                        MessageUtil.showToast(ContentActivity.this, MessageUtil.ERR_SERVER_SET_NFT_ON_OFF);
                    }

                    updateNftSwitch();

                    /// apptentive
                    ApptentiveConnector.engage(ContentActivity.this, "turn_on_off_alert");

                    // Resets the Nft screen to the stored state, which is the old value when the
                    // request failed.
                    if (mCurrentFragmentTag.equals(NFTFRA_TAG)) {
                        NFTFragment nftFragment = (NFTFragment) getSupportFragmentManager().findFragmentByTag(NFTFRA_TAG);
                        nftFragment.resetAllNft(mSettingsManager.getNotificationSettings().isEnabled());
                    }
                    break;

                // Reply to the requests sent by pollAccountState. If isAccountActive now reports
                // true, the banner is removed and polling stops. While the account is still
                // inactive nothing happens here and the timer keeps firing.
                case "action.HTTP.GET_SERVER_INFO":
                    if (mSettingsManager.isAccountActive()) {
                        dismissEmailVerification();
                        if (mPollAccountStatusTimer != null) {
                            mPollAccountStatusTimer.cancel();
                        }
                    }
                    break;

                default:
                    Log.e(TAG, "unhandled intent= "  + action + ", status=" + status + ", code= " + errorCode);
                    break;
            }
        }
    };

    /**
     * Each new intent delivered to this running instance sends the user back to the cams list.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent()");
        changeFragment(CAMSFRA_TAG);
    }


    /**
     * Override Activity methods
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate() - IN: savedInstanceState= " + savedInstanceState);
        super.onCreate(savedInstanceState);

        Bundle dataFromIntent = getIntent().getExtras();

        mSettingsManager = SettingsManager.getInstance(getApplicationContext());
        mNotificationManager = NotificationManagerCompat.from(getApplicationContext());

        setContentView(R.layout.activity_content);

        //create the drawer layout
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        //Create the toolbar navigation view
        mNavigationView = (NavigationView) findViewById(R.id.content_nav_view);
        mFrameLayout = (FrameLayout)findViewById(R.id.main_content_layout);

        mNftSwitch = (SwitchCompat) findViewById(R.id.switch_notification);

        // Created before the switch listener can fire, since that listener calls show() on it.
        mProgressDialog = MessageUtil.getProgressDialog(this, getString(R.string.msg_common_please_wait), false);

        // error handling
        if (dataFromIntent != null && savedInstanceState == null) {
            // Launch extras are acted on only for a fresh start, so a warning or event is not
            // repeated after rotation or restore; ARG_WARNING takes precedence over
            // apptentive_event.
            if (dataFromIntent.containsKey(ARG_WARNING)) {
                int errorCode = dataFromIntent.getInt(ARG_WARNING);
                MessageUtil.showErrorDialog(this, errorCode);
            } else if (dataFromIntent.containsKey("apptentive_event")) {
                String apptentiveEvent = dataFromIntent.getString("apptentive_event");
                engageApptentiveEvent(apptentiveEvent);
            }
        }


        //set the toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The fragments, the drawer and the XMPP fragment are set up only for a logged-in user;
        // otherwise mDrawerToggle and mAccountList stay null, and onResume redirects to
        // MainActivity.
        if (mSettingsManager.isUserLoggedIn()) {
            // After recreation the FragmentManager restores the previous fragment and
            // onRestoreInstanceState restores its tag, so no new fragment is committed.
            if (savedInstanceState == null) {
                changeFragment(CAMSFRA_TAG);
            }

            //setup the navigation drawer's content
            setupDrawerContent(mNavigationView);

            //Set up the Navigation Drawer Toggle
            mDrawerToggle = new ActionBarDrawerToggle(
                    this,
                    mDrawerLayout,
                    toolbar,
                    R.string.msg_open_menu,  /* "open drawer" description for accessibility */
                    R.string.msg_close_menu  /* "close drawer" description for accessibility */
            );

            mDrawerLayout.setDrawerListener(mDrawerToggle);
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            // Aligns the toolbar indicator with the drawer's current open or closed state.
            mDrawerToggle.syncState();

            // setup XMPP service fragment
            mXmppServiceFragment = (XmppServiceFragment) getSupportFragmentManager().findFragmentByTag("XmppServiceFragment");
            // Looking the headless fragment up by its tag first keeps a single instance across
            // recreation; it is added without a container view.
            if (mXmppServiceFragment == null) {
                Log.d(TAG, "onCreate: mXmppServiceFragment is null");
                mXmppServiceFragment = XmppServiceFragment.newInstance();
                getSupportFragmentManager().beginTransaction().add(mXmppServiceFragment, "XmppServiceFragment").commit();

            }
            // These values are only logged.
            int xmppState = mXmppServiceFragment.getConnStatus();
            boolean isXmppConnected = mXmppServiceFragment.isXmppConnected();

            Log.d(TAG, "onCreate: xmppState=" + xmppState +  ", isConnected=" + isXmppConnected);
        }

        Log.d(TAG, "onCreate() - OUT");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.i(TAG, "onCreateOptionsMenu()");

        // Toolbar actions are inflated only on the cams screen and only for an owner account; for
        // an inactive account they are inflated and then hidden. On any other screen the menu
        // stays empty, and changeFragment invalidates the menu so this check runs again after each
        // switch.
        if ((mCurrentFragmentTag.equals(CAMSFRA_TAG))
                && (mSettingsManager != null)
                && (mSettingsManager.getCurrentAccount() != null)
                && (mSettingsManager.getCurrentAccount().isOwner())) {

            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.toolbar_menu, menu);

            for (int i = 0; i < menu.size(); i++) {
                // Tints each action icon with the header text color.
                menu.getItem(i).getIcon().setColorFilter(getResources().getColor(R.color.header_text), PorterDuff.Mode.SRC_ATOP);
                menu.getItem(i).setVisible(true);;
            }

            if (!mSettingsManager.isAccountActive()) {
                for (int i = 0; i < menu.size(); i++) {
                    menu.getItem(i).setVisible(false);
                }
            }

        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "onOptionItemSelected()");

        switch (item.getItemId()) {
            case R.id.action_add:
                Log.i(TAG, "show wifi-setup Fragment");

                // Wi-Fi setup in new-cam mode opens only with a network connection; otherwise a
                // dialog that can't be cancelled waits for OK.
                if (NetworkUtil.isConnectedNetwork(getApplicationContext())) {
                    Intent intent = new Intent(this, WifiSetupActivity.class);
                    intent.putExtra(WifiSetupActivity.WIFI_SETUP_MODE, WifiSetupActivity.SETUP_MODE_NEW_CAM);
                    startActivity(intent);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setMessage(getString(R.string.err_setup_no_network))
                            .setPositiveButton(getString(R.string.btn_common_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setCancelable(false);

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart()");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i(TAG, "onRestoreInstanceState() - IN: savedInstanceState=" + savedInstanceState.toString());
        super.onRestoreInstanceState(savedInstanceState);

        // Reads the keys written in onSaveInstanceState; the title falls back to the monitors
        // label.
        mCurrentFragmentTag = savedInstanceState.getString("current_fragment_tag", "");
        getSupportActionBar().setTitle(savedInstanceState.getString("action_bar_title", getString(R.string.lbl_menu_monitors)));

        mIsCamPressed = savedInstanceState.getBoolean("is_cam_pressed", false);
        mIsRecPressed = savedInstanceState.getBoolean("is_rec_pressed", false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");

        // No broadcasts arrive while the activity is paused, so a dialog left open by an Nft
        // request would otherwise never be dismissed.
        mProgressDialog.dismiss();
        // When the login flag is off, for example after the process was restarted, MainActivity
        // starts in a cleared task; the rest of onResume still runs.
        if (mSettingsManager == null || !mSettingsManager.isUserLoggedIn()) {
            Log.d(TAG, "onResume: user is not logged in (e.g. app is killed)");
            Intent i = new Intent(this, MainActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
        }

        updateNftSwitch();

        // These four actions match the cases handled in mBroadcastReceiver.
        IntentFilter intentFilter = new IntentFilter("action.HTTP.RESEND_EMAIL");
        intentFilter.addAction("com.altara.FusionHome.xmpp.action.XMPP.CONNECTION_CHANGED");
        intentFilter.addAction("action.HTTP.SEND_ALL_NTF_INFO");
        intentFilter.addAction("action.HTTP.GET_SERVER_INFO");
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, intentFilter);

        // Sets the crouton from the current network state, since changes made while paused were
        // not received.
        if (!HttpUtil.isNetworkConnected(this)) {
            showNetworkFailure();
        } else {
            Crouton.cancelAllCroutons();
        }

        checkApptentiveEngage();
        // Passing true lets an inactive account start the periodic server poll; drawer navigation
        // passes false and only refreshes the banner.
        checkIsAccountActive(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(TAG, "onPause()");
        // Both the receiver and the poll are set up again by the next onResume.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);

        if (mPollAccountStatusTimer != null) {
            mPollAccountStatusTimer.cancel();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Each key here is read back in onRestoreInstanceState with a default value.
        outState.putString("current_fragment_tag", mCurrentFragmentTag);
        outState.putString("action_bar_title", getSupportActionBar().getTitle().toString());

        outState.putBoolean("is_cam_pressed", mIsCamPressed);
        outState.putBoolean("is_rec_pressed", mIsRecPressed);

        super.onSaveInstanceState(outState);
        Log.i(TAG, "onSavedInstanceState() - OUT: outState=" + outState.toString());
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy");
    }

    @Override
    public void onBackPressed() {
        Log.i(TAG, "onBackPressed - mCurrentFragmentTag= " + NFTFRA_TAG);

        // From the Nft screen, back returns to the cams list; from any other screen the task moves
        // to the background instead of the activity finishing.
        if (mCurrentFragmentTag.equals(NFTFRA_TAG)) {
            changeFragment(CAMSFRA_TAG);
        } else {
            moveTaskToBack(true);
        }
    }

    /**
     * Private methods
     */
    private void setupDrawerContent(NavigationView navigationView) {
        Log.d(TAG, "setUpDrawerContent() -IN");

        // Called from onCreate for a logged-in user only; it depends on getCurrentAccount
        // returning an account.
        final ListView accountListView = (ListView)findViewById(R.id.switch_account_list);
        final CheckBox arrowBox = (CheckBox) findViewById(R.id.drawer_account_list_switch);
        TextView currentAccountName = (TextView)findViewById(R.id.drawer_header_account_name);
        TextView currentAccount = (TextView) findViewById(R.id.drawer_header_account);

        // get account list
        mAccountList = mSettingsManager.getAccountList();
        accountListView.setAdapter(new AccountListAdapter(this, R.layout.item_switch_account, mAccountList, AccountListAdapter.MODE_DRAWER));
        accountListView.setOnItemClickListener(this);

        // show default account email
        String currentAccountNameString = mSettingsManager.getCurrentAccount().getName();
        String currentAccountEmailString = mSettingsManager.getCurrentAccount().getEmailWithServerType(getApplicationContext());
        if (currentAccountNameString == null || currentAccountNameString.length() == 0) {
            // With no stored name, the part of the email before the first "@" is shown instead.
            currentAccountNameString = currentAccountEmailString.split("@")[0]; // no user assigned name, use the email's local part instead
        }

        // The owner or shared role label is appended only when the account list is not empty.
        if (!mAccountList.isEmpty()) {
            currentAccountNameString += " (" + (mSettingsManager.getCurrentAccount().isOwner() ?
                    getString(R.string.msg_account_owner) : getString(R.string.msg_account_shared)) + ")";
        }

        currentAccountName.setText(currentAccountNameString);
        currentAccount.setText(currentAccountEmailString);

        // With two or more accounts a header tap toggles the arrow checkbox, and the checkbox
        // listener shows or hides the account list; with zero or one account the arrow is hidden
        // and the header has no click handler.
        if (!mAccountList.isEmpty() && mAccountList.size() > 1) {
            // toggle the account list from the header when more than one account exists
            findViewById(R.id.drawer_header).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    arrowBox.setChecked(!arrowBox.isChecked());
                }
            });

        } else {
            // hide account list arrow box when only default account exist
            arrowBox.setVisibility(View.GONE);
        }

        arrowBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                accountListView.setVisibility(isChecked? View.VISIBLE : View.GONE);
            }
        });

        updateNftSwitch();

        Log.d(TAG, "setUpDrawerContent() - OUT");
    }

    /**
     * Returns false without touching the UI when no user is logged in. An inactive account gets
     * the banner and, only when pollAccount is true, the periodic poll; an active account has the
     * banner removed.
     */
    private boolean checkIsAccountActive(boolean pollAccount) {
        boolean isAccountActive = false;

        if (mSettingsManager.isUserLoggedIn()) {
            isAccountActive = mSettingsManager.isAccountActive();

            if (!isAccountActive) {
                showEmailVerification();
                if (pollAccount) {
                    pollAccountState();
                }
            } else {
                dismissEmailVerification();
            }
        }

        return isAccountActive;
    }

    /**
     * The banner is shown only on the cams screen and hidden elsewhere, but the drawer entries are
     * disabled in both cases.
     */
    private void showEmailVerification() {
        Log.i(TAG, "showEmailVerification()");
        if (mCurrentFragmentTag.equals(CAMSFRA_TAG)) {
            String noticeString = getString(R.string.msg_account_verification_resend_email);
            SpannableStringBuilder clickableSpan = getSpannableString(noticeString, new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    resendEmail();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(getResources().getColor(R.color.blue));
                }
            });

            // Inserts the current account's email into the restart-setup text before its bracketed
            // link is found.
            String s = String.format(getString(R.string.msg_account_verification_restart_setup), mSettingsManager.getCurrentAccountEmail());
            SpannableStringBuilder restartSetup = getSpannableString(s, new ClickableSpan() {
                @Override
                public void onClick(View textView) {
                    logout();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(getResources().getColor(R.color.blue));
                }
            });

            TextView explain = (TextView) findViewById(R.id.resend_email_text);
            explain.setText(clickableSpan);
            // LinkMovementMethod is needed for taps on the ClickableSpan to reach its onClick.
            explain.setMovementMethod(LinkMovementMethod.getInstance());

            TextView restartSetupText = (TextView) findViewById(R.id.restart_setup_text);
            restartSetupText.setText(restartSetup);
            restartSetupText.setMovementMethod(LinkMovementMethod.getInstance());

            findViewById(R.id.resend_email_layout).setVisibility(View.VISIBLE);
            // Brings the banner to the front so it is drawn above the fragment content.
            findViewById(R.id.resend_email_layout).bringToFront();
        } else {
            findViewById(R.id.resend_email_layout).setVisibility(View.GONE);
        }

        setMenuEnable(false);

        Log.d(TAG, "show resend email notice");
    }

    /**
     * Makes the text between the first "[" and the first "]" clickable and removes the brackets.
     * For "Tap [here] to resend", open is 4 and close is 9, the span covers 4 to 10 ("[here]"),
     * and replacing that range with "here" leaves "Tap here to resend" with the span on 4 to 8,
     * kept by SPAN_INCLUSIVE_INCLUSIVE. Text without brackets, or with "]" before "[", is returned
     * plain.
     */
    private SpannableStringBuilder getSpannableString(String noticeString, ClickableSpan clickableSpan) {
        Log.i(TAG, "getSpannableString - noticeString= " + noticeString + "clickableSpan= null ? " + (clickableSpan == null));

        int openBracketIndex = noticeString.indexOf("[");
        int closeBracketIndex = noticeString.indexOf("]");
        // the clickable part is the text between "[" and "]"
        boolean hasLink = openBracketIndex != -1 && closeBracketIndex > openBracketIndex;
        String clickableString = hasLink ? noticeString.substring(openBracketIndex + 1, closeBracketIndex) : "";

        Log.i(TAG, "getSpannableString - " + clickableString);
        SpannableStringBuilder spannableString = new SpannableStringBuilder(noticeString);

        if (hasLink) {
            spannableString.setSpan(clickableSpan, openBracketIndex, closeBracketIndex + 1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            spannableString.replace(openBracketIndex, closeBracketIndex + 1, clickableString);
        }

        return spannableString;
    }

    private void dismissEmailVerification() {
        setMenuEnable(true);
        findViewById(R.id.resend_email_layout).setVisibility(View.GONE);
    }

    /**
     * The notification entry is clickable only when enabled and the switch is on; the events entry
     * follows isEnable alone, and other drawer entries are not affected.
     */
    private void setMenuEnable(boolean isEnable) {
        findViewById(R.id.text_notification).setEnabled(isEnable);
        findViewById(R.id.subtitle_notification).setEnabled(isEnable);
        mNftSwitch.setEnabled(isEnable);
        findViewById(R.id.menu_notification).setClickable(isEnable && mNftSwitch.isChecked());

        findViewById(R.id.text_events).setEnabled(isEnable);
        findViewById(R.id.menu_events).setClickable(isEnable);
    }

    /**
     * Dispatches drawer entry clicks by view id after closing the drawer. The monitors, account,
     * about and support entries re-check the account without polling; the notification and events
     * entries do not.
     */
    public void onItemClick(View view) {
        mDrawerLayout.closeDrawer(Gravity.START);

        switch (view.getId()) {
            case R.id.menu_notification:
                Log.i(TAG, "show notification fragment");
                changeFragment(NFTFRA_TAG);
                ApptentiveConnector.engage(this, "access_notification_page");
                break;

            case R.id.menu_monitors:
                Log.i(TAG, "show monitors Fragment");
                changeFragment(CAMSFRA_TAG);
                checkIsAccountActive(false);
                ApptentiveConnector.engage(this, "access_my_monitors");
                break;

            case R.id.menu_events:
                Log.i(TAG, "show events Fragment");
                changeFragment(RECSFRA_TAG);
                ApptentiveConnector.engage(this, "access_my_events");
                break;

            case R.id.menu_account:
                Log.i(TAG, "show account Fragment");
                changeFragment(ACTFRA_TAG);
                checkIsAccountActive(false);
                ApptentiveConnector.engage(this, "access_account_page");
                break;

            case R.id.menu_about:
                Log.i(TAG, "show about Fragment");
                changeFragment(ABTFRA_TAG);
                checkIsAccountActive(false);
                ApptentiveConnector.engage(this, "access_about_page");
                break;

            case R.id.menu_support:
                Log.i(TAG, "show support Fragment");
                changeFragment(SUPFRAG_TAG);
                checkIsAccountActive(false);
                ApptentiveConnector.engage(this, "access_support_page");
                break;

            case R.id.menu_logout:
                Log.i(TAG, "pressed logout");
                logout();
                break;

            default:
                break;
        }
    }

    /**
     * Position indexes mAccountList, the same list the adapter shows; MainActivity receives the
     * selected email, and this activity is not finished here.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        Log.d(TAG, "onItemClick() - position= " + position);
        Account selectedAccount = mAccountList.get(position);

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("switch_account", selectedAccount.getEmail());

        startActivity(intent);
    }

    /**
     * Reuses a fragment already registered under the tag or builds a new one, then replaces the
     * content and records the tag. Choosing the cams entry while the cams list is visible also
     * reloads it with loadCamList(true).
     */
    private void changeFragment(String fragmentTag) {

        // The toolbar menu depends on the current screen, so it is rebuilt on every switch.
        invalidateOptionsMenu();

        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
        if (getSupportFragmentManager().findFragmentByTag(fragmentTag) == null) {
            Log.d(TAG, "changeFragment() " + fragmentTag + " is null ");

            switch (fragmentTag) {
                case NFTFRA_TAG:
                    fragment = new NFTFragment();
                    break;

                case CAMSFRA_TAG:
                    fragment = CamsFragment.newInstance();
                    break;

                case RECSFRA_TAG:
                    fragment = RecsFragment.newInstance();
                    break;

                case ACTFRA_TAG:
                    fragment = new AccountFragment();
                    break;

                case ABTFRA_TAG:
                    fragment = new AboutFragment();
                    break;

                case SUPFRAG_TAG:
                    fragment = new SupportFragment();
                    break;

                default:
                    Log.e(TAG, "changeFragment()- unhandled fragmentTag " + fragmentTag);
                    break;
            }
        } else if (fragmentTag.equals(CAMSFRA_TAG) && fragment.isVisible()) {
            ((CamsFragment) fragment).loadCamList(true);
        }

        // The commit is asynchronous, but mCurrentFragmentTag is updated at once, so checks made
        // right after this call already see the new tag.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_content_layout, fragment, fragmentTag).commit();
        mCurrentFragmentTag = fragmentTag;
    }

    /**
     * The spinner stays visible until the RESEND_EMAIL broadcast arrives.
     */
    public void resendEmail() {
        Log.d(TAG, "resendEmail");
        findViewById(R.id.resend_email_progress_bar).setVisibility(View.VISIBLE);
        HttpManager.getInstance(getApplicationContext()).resendEmail();

    }

    /**
     * Existing croutons are cancelled first so that only one is shown; DURATION_INFINITE keeps it
     * until a reconnect or a resume with network cancels it.
     */
    private void showNetworkFailure() {
        Crouton.cancelAllCroutons();
        Crouton crouton = Crouton.makeText(this, getString(R.string.lbl_common_no_network), Style.INFO, mFrameLayout);
        crouton.setConfiguration(new Configuration.Builder().setDuration(Configuration.DURATION_INFINITE).build());
        crouton.show();
    }

    /**
     * Replaces any running timer, so only one poll exists. The TimerTask runs on the Timer's own
     * thread, first with zero delay and then every POLL_INTERVAL, and each run only sends the
     * request; the reply arrives as a GET_SERVER_INFO broadcast.
     */
    private void pollAccountState() {
        Log.d(TAG, "pollAccountState()");
        if (mPollAccountStatusTimer != null) {
            mPollAccountStatusTimer.cancel();
        }
        mPollAccountStatusTimer = new Timer();
        mPollAccountStatusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                HttpManager.getInstance(ContentActivity.this.getApplicationContext()).getServerInfo();
            }
        }, 0, POLL_INTERVAL);
    }

    @Override
    public void onCamClicked(Cam clickedCam, boolean isLocalConnected) {
        Log.d(TAG, "onCamClicked(): camId=" + clickedCam.getCamId() + ", camName=" + clickedCam.getName());

        // Lets checkApptentiveEngage send the exit event when this activity resumes.
        mIsCamPressed = true;
        Intent i = new Intent(this, LiveViewActivity.class);
        i.putExtra("arg.live.cam_id", clickedCam.getCamId());
        i.putExtra("arg.live.is_local", isLocalConnected);
        startActivity(i);
    }

    @Override
    public void onRecordingClicked(Recording clickedRecording) {
        mIsRecPressed = true;
        Intent i = new Intent(this, RecDetailActivity.class);

        i.putExtra("video_type", "rec");
        i.putExtra("video_url", clickedRecording.getUrl());
        i.putExtra("video_filename", clickedRecording.getFilename());

        i.putExtra("video_time", clickedRecording.getTimeLong());
        i.putExtra("video_duration", clickedRecording.getDuration());
        i.putExtra("video_trigger", clickedRecording.getTriggerType());
        i.putExtra("video_timezone", clickedRecording.getTimezone());
        i.putExtra("video_cam_name", clickedRecording.getCamName());
        i.putExtra("video_cam_id", clickedRecording.getCamId());

        //add cam's privacy area
        if (clickedRecording.getMetadata() != null && clickedRecording.getMetadata().getPrivacy() != null) {
            i.putExtra("video_cam_privacy", true);
            i.putExtra("video_cam_width", clickedRecording.getMetadata().getPrivacy().getWidth());
            i.putExtra("video_cam_height", clickedRecording.getMetadata().getPrivacy().getHeight());
            i.putParcelableArrayListExtra("video_cam_area", clickedRecording.getMetadata().getPrivacy().getAreaList());
        } else {
            i.putExtra("video_cam_privacy", false);
        }

        startActivity(i);
    }

    /**
     * The session is already rejected, so the HTTP logout call is skipped (first argument false)
     * while every other reset still runs.
     */
    @Override
    public void onCookieUnauthorized() {
        Log.i(TAG, "onCookieUnauthorized()");
        MessageUtil.showLongToast(this, MessageUtil.ERR_GENERAL_COOKIE_EXPIRED);
        logout(false, true, true, true, true);
    }

    @Override
    public void onActionBarTitleChange(String title) {
        getSupportActionBar().setTitle(title);
    }

    @Override
    public void onXmppDisconnected() {
        Log.i(TAG, "onXmppDisconnected()");
        // Asks for a new XMPP connection each time the service fragment reports a disconnect.
        XmppHelper.sendAction(getBaseContext(), "com.altara.FusionHome.xmpp.action.CONNECT");
    }

    public void logout() {
        logout(true, true, true, true, true);
    }

    /**
     * Each flag enables one optional step. The login flag is always cleared and the cam list
     * always emptied, and MainActivity always starts in a cleared task with a "logout" event
     * extra.
     */
    public void logout(boolean logoutHttpServer, boolean logoutXmppServer, boolean resetLoginServerCredential, boolean resetHttpCredential, boolean cancelNotification) {
        Log.i(TAG, "logout");

        if (logoutHttpServer) {
            HttpManager.getInstance(getApplicationContext()).logoutServer();
        }

        if (logoutXmppServer) {
            XmppHelper.sendAction(getBaseContext(), "com.altara.FusionHome.xmpp.action.DISCONNECT");
        }

        // reset login status
        mSettingsManager.setUserLoggedIn(false);

        if (resetLoginServerCredential) {
            mSettingsManager.resetLoginServerCredential();
        }

        if (cancelNotification) {
            NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancelAll();
            Log.d(TAG, "registerNotification: cancel notification from notification bar after logout");
        }

        if (resetHttpCredential) {
            mSettingsManager.resetHttpServerCredential();
        }

        // clear the cam list for the next login
        CamsManager.getInstance(getApplicationContext()).clear();

        //  show the main activity to log in
        Intent i = new Intent(this, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.putExtra("apptentive_event", "logout");
        startActivity(i);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        Log.d(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The listener is removed while the state is set, so the change sends no request. The switch
     * is on only when the stored setting is enabled and the system allows notifications.
     */
    private void updateNftSwitch() {
        Log.i(TAG, "updateNftSwitch - mSettingsManager.getNotificationSettings().isEnabled()" + mSettingsManager.getNotificationSettings().isEnabled() +
                ", mNotificationManager.areNotificationsEnabled()= " + mNotificationManager.areNotificationsEnabled());
        mNftSwitch.setOnCheckedChangeListener(null);
        mNftSwitch.setChecked(mSettingsManager.getNotificationSettings().isEnabled() && mNotificationManager.areNotificationsEnabled());
        mNftSwitch.setOnCheckedChangeListener(mNftSwitchListener);
    }


    /**
     * The cam flag takes precedence; each flag is cleared after use, so an exit event is sent only
     * once for each return.
     */
    private void checkApptentiveEngage() {
        Log.d(TAG, "checkApptentiveEngage() - mIsCamPressed= " + mIsCamPressed + ", mIsRecPressed= " + mIsRecPressed);
        if (mIsCamPressed) {
            ApptentiveConnector.engage(this, "exit_live_playback");
            mIsCamPressed = false;
        } else if (mIsRecPressed){
            ApptentiveConnector.engage(this, "exit_event_playback");
            mIsRecPressed = false;
        }
    }

    /**
     * The positive button opens this app's system details settings; with a negative request code
     * startActivityForResult delivers no result, so it acts like startActivity.
     */
    private void showNotificationWarning() {
        Log.i(TAG, "showNotificationWarning() - android system blocks notifications, ask user to reopen it.");

        new AlertDialog.Builder(this)
                .setTitle(R.string.lbl_common_nft)
                .setMessage(R.string.err_nft_system_not_allowed)

                // Set up the "ok" button
                .setNegativeButton(R.string.btn_common_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })

                // Set up the "open settings" button
                .setPositiveButton(R.string.btn_common_open_settings, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent i = new Intent( android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(i, -1);
                    }
                })
                .create()
                .show();
    }

    /**
     * Handles the "login" and "auto_login" events passed in the launch extras; any other value is
     * only logged.
     */
    private void engageApptentiveEvent(String apptentiveEvent) {
        Log.d(TAG, "engageApptentiveEvent - event= " + apptentiveEvent);
        switch (apptentiveEvent) {
            case "login":
                ApptentiveConnector.engage(this, apptentiveEvent);
                break;

            case "auto_login":
                // The current time is passed in seconds.
                int day = mSettingsManager.getLoggedInDay(System.currentTimeMillis() / 1000);
                Log.d(TAG, "engageApptentiveEvent - day = " + day);

                engageAutoLoginEvent(day);

                break;
            default:
                Log.w(TAG, "onCreate - wrong apptentive event - " + apptentiveEvent);
                break;
        }
    }

    /**
     * Tries the highest reached threshold first and stops at the first engage call that returns
     * true. For day 12 the 30-day check is skipped, "logged_in_10_days" is tried, then
     * "logged_in_5_days" if that returns false, and finally "auto_login"; for day 3 only
     * "auto_login" is sent.
     */
    private void engageAutoLoginEvent(int day) {

        // hit the first engage
        Log.d(TAG, "engageAutoLoginEvent() - day= " + day);

        if (day >= 30 && ApptentiveConnector.engage(this, "logged_in_30_days")) {
            return;
        }
        if (day >= 10 && ApptentiveConnector.engage(this, "logged_in_10_days")) {
            return;
        }
        if (day >= 5 && ApptentiveConnector.engage(this, "logged_in_5_days")) {
            return;
        }

        ApptentiveConnector.engage(this, "auto_login");
    }

}
