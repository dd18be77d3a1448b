/*
 * Keeps one process-wide store of server endpoints, login state, account objects and
 * push-notification options, backed by the app's default SharedPreferences. getInstance builds it
 * once. The constructor applies fixed defaults for the login, XMPP, HTTP and notification servers,
 * then importPreferences overlays the persisted login name, HTTP cookie and host, notification
 * data and login timestamp. Persisted setters go through saveSetting, which commits at once. Each
 * commit that changes a value fires the preference listener, which re-imports those values and
 * then notifies registered OnSettingChangeListener objects. The password, XMPP, STUN and TURN data
 * live only in memory and are filled from login responses.
 */
package com.altara.FusionHome;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.altara.FusionHome.entity.Eula;
import com.altara.FusionHome.entity.LoginStunResponse;
import com.altara.FusionHome.entity.LoginTurnResponse;
import com.altara.FusionHome.entity.LoginXmppResponse;
import com.altara.FusionHome.entity.ProductInfo;
import com.altara.FusionHome.entity.account.Account;
import com.altara.FusionHome.entity.account.OwnAccount;
import com.altara.FusionHome.util.HttpUtil;

import java.util.ArrayList;

/**
 * The Class SettingsManager is a central storage space for settings used in the
 * application
 */
public class SettingsManager {
    /**
     * Base login host; getServerHostWithEnv derives the per-environment hosts from it by text
     * replacement.
     */
    private final static String mLoginDomain = "api.homehub.example";
    private final static String mLoginVersion = "1.7";
    private final static String mHttpVersion = "v3";
    /**
     * Copied from FusionApplication when this class is initialized, so it keeps whatever value
     * that field had at that moment.
     */
    private final static String mLoginSkinId = FusionApplication.appSkinID;
    public final static String HTTPS_PREFIX = "https";

    private static final String SECRET_KEY = "PLACEHOLDER_SECRET_KEY";
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    public final static String TAG = "SettingsManager";

    /**
     * Created lazily by getInstance; nothing in this class sets it back to null.
     */
    private static SettingsManager sSettingsManager = null;
    public Context mContext;
    private ServerSettings mLoginServer = null;
    private XmppSettings mXmppServer = null;
    private ServerSettings mHttpServer = null;
    private ServerSettings mNftServer = null;
    /**
     * Null until setStunServer receives a non-null response; initServerSettings puts it back to
     * null.
     */
    private ServerSettings mStunServer;
    /**
     * Same lifecycle as mStunServer, filled by setTurnServer.
     */
    private ServerSettings mTurnServer;

    /**
     * Plain flag with no lock, unlike mIsUserLoggingOut, whose accessors are synchronized.
     */
    private boolean mIsUserLoggedIn = false;
    private boolean mIsUserLoggingOut = false;

    private String mAndroidId;
    private String mAppVersion;
    private String mAudioUploadUrl;

    /**
     * Default preferences of the application context; every key this class persists lives here.
     */
    private final SharedPreferences mSharedPreferences;

    private NotificationSettings notificationSettings;
    /**
     * The product info
     */
    private ProductInfo mProductInfo;

    /**
     * Created once and refilled in place by setAccountList, so a list obtained from getAccountList
     * stays current.
     */
    private ArrayList<Account> mAccounts;
    private Account mCurrentAccount;
    private OwnAccount mOwnAccount;
    /**
     * Stored in seconds, not milliseconds; 0 means no login was recorded.
     */
    private long mLoginTimeStamp;

    /**
     * Kept in a final field because SharedPreferences holds registered listeners only weakly, and
     * an unreferenced listener could be collected and stop firing. On a change it reloads the
     * persisted values before notifying, so OnSettingChanged sees updated fields. A failed reload
     * is logged, and listeners are still notified.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener mSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            Log.i(TAG, "Preferences updated: key=" + key);
            try {
                importPreferences();
            } catch (Exception e) {
                Log.e(TAG, "Failed to load settings", e);
            }
            // Iterates the live list, so a listener must not add or remove listeners inside
            // OnSettingChanged; doing so makes the loop throw ConcurrentModificationException.
            for (OnSettingChangeListener listener : mSettingChangeListeners) {
                listener.OnSettingChanged();
            }
        }
    };

    //server API
    public XmppSettings getXmppServer() {
        return mXmppServer;
    }

    public ServerSettings getLoginServer() {
        return mLoginServer;
    }

    public ServerSettings getNotificationServer() {
        return mNftServer;
    }

    public NotificationSettings getNotificationSettings() {
        return notificationSettings;
    }

    public ServerSettings getHttpServer() {
        return mHttpServer;
    }

    /**
     * Get STUN server
     *
     * @return STUN server
     */
    public ServerSettings getStunServer() {
        return mStunServer;
    }

    /**
     * Get TURN server
     *
     * @return TURN server (null if not configured)
     */
    public ServerSettings getTurnServer() {
        return mTurnServer;
    }

    public String getAudioUploadUrl() {
        return mAudioUploadUrl;
    }

    public void setAudioUploadUrl(String audioUploadUrl) {
        mAudioUploadUrl = audioUploadUrl;
    }

    public ProductInfo getProductInfo() {
        return mProductInfo;
    }

    /**
     * Returns this so calls can be chained.
     */
    public SettingsManager setProductInfo(ProductInfo productInfo) {
        mProductInfo = productInfo;
        return this;
    }

    public interface OnSettingChangeListener {
        public void OnSettingChanged();
    }

    /**
     * The list of settings listeners to notify about settings changes
     */
    private ArrayList<OnSettingChangeListener> mSettingChangeListeners = new ArrayList<OnSettingChangeListener>();

    /**
     * Get singleton instance
     *
     * @param context The context
     * @return The settings instance
     */
    public static synchronized SettingsManager getInstance(Context context) {
        // Synchronized so two threads can't both build an instance. Only the application context
        // is kept, so the long-lived singleton doesn't hold on to an Activity.
        if (sSettingsManager == null) {
            Log.d(TAG, "getInstance: sSettingsManager is null, Context=" + context + ", ApplicationContext="
                    + context.getApplicationContext());
            sSettingsManager = new SettingsManager(context.getApplicationContext());
        }
        return sSettingsManager;
    }

    /**
     * Private constructor
     *
     * @param context The context
     */
    private SettingsManager(Context context) {
        mContext = context;

        // Opened before initServerSettings, because its importPreferences reads from these
        // preferences.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Created before initServerSettings, because importPreferences writes the stored sender
        // ID, token and version into this object.
        notificationSettings = new NotificationSettings();
        mProductInfo = new ProductInfo();
        mAccounts = new ArrayList<Account>();
        initServerSettings();
        HttpUtil.disableHttpKeepAlive();

        // Sets a JVM-wide system property that the ice4j library reads, so it takes effect for the
        // whole process.
        System.setProperty("org.ice4j.ipv6.DISABLED", "true");
        setAndroidId(context);
        setAppVersion();
        // Registered last, so the defaults that the getters write during construction don't fire
        // callbacks into a half-built object.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(mSharedPreferenceChangeListener);
    }

    /**
     * Init all server settings
     */
    public void initServerSettings() {
        Log.d(TAG, "initServerSettings: login");
        // Creates new server objects instead of clearing the old ones, so objects returned by
        // earlier getter calls are not updated. A repeat call also drops the XMPP credentials,
        // STUN and TURN until the next login response. Defaults are set before the import so that
        // persisted host and cookie values take precedence.
        mLoginServer = new ServerSettings();
        mXmppServer = new XmppSettings();
        mHttpServer = new ServerSettings();
        mNftServer = new ServerSettings();
        mStunServer = null;
        mTurnServer = null;
        initLoginServer();
        initXmppServer();
        initNftServer();
        initHttpServer();
        // An import failure, such as a stored notification version that isn't a number, is only
        // logged and leaves the defaults in place.
        try {
            importPreferences();
            Log.d(TAG, "initSeverSettings - importPreferences completed");
        } catch (Exception e) {
            Log.e(TAG, "initServerSettings: failed to load settings from persist", e);
        }
    }

    /**
     * Set login server credentials
     *
     * @param username
     * @param password
     */
    public void setLoginServerCredentials(String username, String password) {
        Log.d(TAG, "setLoginServerCredentials - " + username);
        // Only the username is persisted; the password stays in memory.
        setLoginServerUsername(username);
        setLoginServerPassword(password);
    }

    public void setLoginServerUsername(String username) {
        // saveSetting returns its argument, so the value is stored and applied to the server
        // object in one step.
        mLoginServer.setLogin(saveSetting("LoginServer.login", username));
    }

    public void setLoginTimeStamp(long timeStamp) {
        Log.d(TAG, "setLoginTimeStamp - " + timeStamp);
        // Converts milliseconds to whole seconds before storing; 5,999 ms is stored as 5 through
        // integer division.
        mLoginTimeStamp = saveSettingLong("Login.timestamp", timeStamp / 1000);
    }

    public void setLoginServerPassword(String password) {
        // Not written to preferences, so the password is gone after a process restart and
        // importPreferences can't restore it.
        mLoginServer.setPassword(password);
    }

    /**
     * Set http server cookie and save in SharedPreference
     *
     * @param cookie
     */
    public void setHttpServerCookie(String cookie) {
        mHttpServer.setCookie(saveSetting("HttpServer.cookie", cookie));
    }

    /**
     * Set http server host and save in SharedPreference
     *
     * @param host
     */
    public void setHttpServerHost(String host) {
        mHttpServer.setHost(saveSetting("HttpServer.host", host));
    }

    /**
     * Get language settings
     *
     * @return The language to be used by the application
     */
    public String getLanguage() {
        // When the key is missing, the first call writes the empty default into preferences, as
        // getString does for every missing key.
        return getString("language", "");
    }

    /**
     * Save language settings
     *
     * @param language The language to be used by the application
     */
    public void setLanguage(String language) {
        Log.d(TAG, "setLanguage - " + language);
        saveSetting("language", language);
    }

    /**
     * resetServerCredentials
     */
    public void resetServerCredential() {
        Log.d(TAG, "resetSeverCredential()");
        resetLoginServerCredential();
        resetHttpServerCredential();
    }

    public void resetLoginServerCredential() {
        Log.d(TAG, "resetLoginServerCredential");
        // Clears only the in-memory password; the persisted login name stays.
        setLoginServerPassword("");
    }

    public void resetHttpServerCredential() {
        Log.d(TAG, "resetHttpServerCredential()");
        // Empty strings are persisted, so a later importPreferences restores blanks instead of the
        // old cookie and host.
        setHttpServerCookie("");
        setHttpServerHost("");
        // Clearing the current account leaves its persisted email in place, and
        // getCurrentAccountEmail still returns it.
        setCurrentAccount(null);
        setOwnAccount(null);
    }

    /**
     * Set xmpp server
     *
     * @param response
     */
    public void setXmppServer(LoginXmppResponse response) {
        // The response must be non-null. Port and security flags from initXmppServer are kept;
        // only the credentials, host and service change.
        mXmppServer.setLogin(response.getUsername());
        mXmppServer.setPassword(response.getPassword());
        mXmppServer.setHost(response.getDomain());
        mXmppServer.setService(response.getService());
    }

    public void setStunServer(LoginStunResponse response) {
        // A null response keeps any earlier STUN server instead of clearing it.
        if (response != null) {
            mStunServer = new ServerSettings();
            mStunServer.setHost(response.getDomain());
            mStunServer.setPort(response.getPort());
        }
    }

    public void setTurnServer(LoginTurnResponse response) {
        // As with STUN, a null response keeps the previous TURN server.
        if (response != null) {
            mTurnServer = new ServerSettings();
            mTurnServer.setHost(response.getDomain());
            mTurnServer.setPort(response.getPort());
            mTurnServer.setLogin(response.getUsername());
            mTurnServer.setPassword(response.getPassword());
        }
    }

    /**
     * Add a change listener
     *
     * @param listener The listener to add
     */
    public void addSettingChangeListener(OnSettingChangeListener listener) {
        // Duplicates aren't checked, so a listener added twice is notified twice, and each remove
        // call takes out one entry.
        mSettingChangeListeners.add(listener);
    }

    /**
     * Delete a change listener
     *
     * @param listener The listener to delete
     */
    public void delSettingChangeListener(OnSettingChangeListener listener) {
        // Removal relies on equals; a listener that was never added is ignored.
        mSettingChangeListeners.remove(listener);
    }

    /**
     * Import preferences from Android framework
     */
    private void importPreferences() {
        // Reads only the login name, notification data, HTTP cookie and host, and timestamp. Each
        // getX helper writes its default into preferences when the key is missing, so a first run
        // stores every default.
        Log.d(TAG, "importPreferences");
        mLoginServer.setLogin(getString("LoginServer.login", ""));
        // Each stored notification value replaces the matching constructor default in the
        // NotificationSettings object.
        notificationSettings.setSenderId(getString("Notification.senderId", "YOUR_SENDER_ID"));
        notificationSettings.setRegToken(getString("Notification.token", ""));
        // Read through getInt, which parses a string because saveSetting(Integer) stores integers
        // as text. The default matches the NotificationSettings constructor.
        notificationSettings.setRegAppVersion(getInt("Notification.regAppVersion", Integer.MIN_VALUE));
        mHttpServer.setCookie(getString("HttpServer.cookie", ""));
        mHttpServer.setHost(getString("HttpServer.host",""));
        // A missing timestamp becomes 0, which getLoggedInDay treats as "no login recorded".
        mLoginTimeStamp = getLong("Login.timestamp", 0);
    }

    /**
     * Get shared preferences editor
     *
     * @return The editor instance
     */
    private SharedPreferences.Editor getEditor() {
        return mSharedPreferences.edit();
    }

    /**
     * Save boolean setting
     *
     * @param key   The key associated with the setting
     * @param value The value to save
     * @return The saved value
     */
    public Boolean saveSetting(String key, Boolean value) {
        // commit writes synchronously and blocks the caller until the value is stored; a null
        // Boolean fails when it is unboxed.
        getEditor().putBoolean(key, value).commit();
        return value;
    }

    /**
     * Save string setting
     *
     * @param key   The key associated with the setting
     * @param value The value to save
     * @return The saved value
     */
    public String saveSetting(String key, String value) {
        // Android's putString treats a null value as removing the key, so saving null deletes the
        // setting.
        getEditor().putString(key, value).commit();
        Log.i(TAG, "saveSetting: " + key);
        return value;
    }

    /**
     * Save integer setting
     *
     * @param key   The key associated with the setting
     * @param value The value to save
     * @return The saved value
     */
    public Integer saveSetting(String key, Integer value) {
        // Stored as text, not as an int, so it must be read back through getInt; a null value
        // throws in Integer.toString.
        getEditor().putString(key, Integer.toString(value)).commit();
        return value;
    }

    /**
     * Save long setting
     *
     * @param key   The key associated with the setting
     * @param value The value to save
     * @return The saved value
     */
    public long saveSettingLong(String key, long value) {
        // Used for the login timestamp, which getLong reads back.
        getEditor().putLong(key, value).commit();
        return value;
    }

    public boolean SharedPreferencesContains(String key) {
        // Unlike the getX helpers, this check never writes a default.
        return mSharedPreferences.contains(key);
    }

    /**
     * Get user login version
     *
     * @return The user login version
     */
    public String getLoginVersion() {
        return mLoginVersion;
    }

    /**
     * Get login skin ID
     *
     * @return The login skin ID
     */
    public String getLoginSkinId() {
        return mLoginSkinId;
    }

    /**
     * Get http version
     *
     * @return The http version
     */
    public String getHttpVersion() {
        return mHttpVersion;
    }

    /**
     * Get android ID
     *
     * @return The android ID
     */
    public String getAndroidId() {
        return mAndroidId;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public long getLoginTimeStamp() {
        return mLoginTimeStamp;
    }

    public int getLoggedInDay(long currentSecond) {
        int day;
        // A zero timestamp means no login was recorded, so the count is 0 instead of the number of
        // days since the epoch.
        if (getLoginTimeStamp() == 0) {
            Log.w(TAG, "getLoggedInDay - no record when logged in");
            day = 0;
        } else {
            // The difference is cast to int before it is divided, and integer division truncates.
            // With current 200000 and stamp 10000 the result is 190000 / 86400 = 2 days.
            // currentSecond must be in seconds to match the stored stamp.
            day = (int) (currentSecond - getLoginTimeStamp())/86400;
            Log.d(TAG, "getLoggedInday - currentSecond= "+currentSecond+", loginTimeStamp= "+getLoginTimeStamp()+", day = "+day);
        }

        return day;
    }

    /**
     * The synchronized getter and setter make a flag set on one thread visible to readers on
     * another.
     */
    synchronized public boolean isUserLoggingOut() {
        return mIsUserLoggingOut;
    }

    synchronized public void setUserLoggingOut(boolean isUserLoggingOut) {
        Log.d(TAG, "setUserLoggingOut - isUserLoggingOut= " + isUserLoggingOut);
        mIsUserLoggingOut = isUserLoggingOut;
    }

    public boolean isUserLoggedIn() {
        return mIsUserLoggedIn;
    }

    public void setUserLoggedIn(boolean isUserLoggedIn) {
        mIsUserLoggedIn = isUserLoggedIn;
    }

    /**
     * Whether the own account is requested to accept a new Eula
     */
    public boolean isNewEulaAvailable() {
        boolean ret = false;

        try {
            // Any null along the chain, including no own account yet, lands in the catch and reads
            // as "no new EULA to accept".
            ret = mOwnAccount.getEula().getEulaAndroid().getRequestAccept();
        } catch (Exception e) {
            e.printStackTrace();
            ret = false; //return false by default
        }
        return ret;
    }

    /**
     * Whether the current account is active
     *
     * @return
     */
    public boolean isAccountActive() {
        boolean isActive = true;

        // Needs a non-null current account, and a non-null own account whenever the current one is
        // the owner. Accounts that aren't the owner's stay active.
        if (mCurrentAccount.isOwner()) { //only the OwnAccount records this, other accounts are always active
            isActive = mOwnAccount.isAccountActive();
        }
        return isActive;
    }

    /**
     * Return the accepted Eula Url, or null if unavailable
     *
     * @return
     */
    public String getAcceptedEulaUrl() {
        String localUrl = null;

        try {
            // Any missing step in the chain returns null.
            localUrl = mOwnAccount.getEula().getEulaAndroid().getAcceptedInfo().getUrl();
        } catch (Exception e) {
            e.printStackTrace();
            localUrl = null;
        }

        return localUrl;
    }

    /**
     * return the new Eula URL,
     * return accepted source if App is using latest eula.
     *
     * @return
     */
    public String getLatestEulaUrl() {
        Eula latestofEula;
        String latestUrl = null;

        try {
            latestofEula = mOwnAccount.getEula();
            // When acceptance is requested this returns the latest URL, otherwise the URL already
            // accepted, so callers get the one the user should be shown.
            if (latestofEula.getEulaAndroid().getRequestAccept()) { //if App needs to update the Eula
                latestUrl = latestofEula.getEulaAndroid().getLatestInfo().getUrl();
            } else {
                latestUrl = latestofEula.getEulaAndroid().getAcceptedInfo().getUrl();
            }
        } catch (Exception e) {
            e.printStackTrace();
            latestUrl = null;
        }

        return latestUrl;
    }

    /**
     * Update the Eula info of the own account
     */
    public void updateEulaInfo() {
        try {
            // Failures, including a missing own account, are only logged, so callers can't tell
            // whether the update happened.
            mOwnAccount.getEula().getEulaAndroid().updateEulaInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setAccountList(ArrayList<Account> list) {
        // Copies into the existing list. A null argument throws in addAll after clear has already
        // emptied the list.
        mAccounts.clear();
        mAccounts.addAll(list);
    }

    public ArrayList<Account> getAccountList() {
        return mAccounts;
    }

    private void setAndroidId(Context context) {
        // Falls back to the Wi-Fi MAC address when the secure ID is null.
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null) {
            mAndroidId = androidId;
        } else {
            WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            androidId = wimanager.getConnectionInfo().getMacAddress();
            mAndroidId = androidId;
        }
    }

    private void setAppVersion() {
        // A fixed build label plus the OS release; release "11" gives "1.6.2_build68_11".
        mAppVersion = "1.6.2_build68_" + Build.VERSION.RELEASE;
        Log.d(TAG, "setAppVersion: mAppVersion=" + mAppVersion);
    }


    private void initLoginServer() {
        // The login host is the fixed base domain on port 80 with the secure flag off; the
        // environment hosts come only from getServerHostWithEnv.
        mLoginServer.setHost(mLoginDomain);
        mLoginServer.setPort(80);
        mLoginServer.setSecure(false);
        mLoginServer.setTrustAllCerts(false);
    }

    private void initXmppServer() {
        // The XMPP host, login and service arrive later through setXmppServer; only the port and
        // flags are set here.
        mXmppServer.setPort(5222);
        mXmppServer.setSecure(true);
        mXmppServer.setTrustAllCerts(false);
    }

    private void initNftServer() {
        // The notification host is left as the empty default; only the port and flags are set.
        mNftServer.setPort(80);
        mNftServer.setSecure(false);
        mNftServer.setTrustAllCerts(false);
    }

    private void initHttpServer() {
        // The HTTP host is empty at this point and is replaced by the persisted value in
        // importPreferences.
        mHttpServer.setPort(80);
        mHttpServer.setSecure(false);
        mHttpServer.setTrustAllCerts(false);
    }

    /**
     * Class defining a server settings
     */
    public class ServerSettings {

        /**
         * The server name
         */
        private String host;

        /**
         * The server port
         */
        private int port;

        /**
         * The isSecure flag
         */
        private boolean isSecure;

        /**
         * trust all certificates
         */
        private boolean isTrustAllCerts;

        /**
         * The user login
         */
        private String login;

        /**
         * The user password
         */
        private String password;

        /**
         * Cookie
         */
        private String cookie;

        /**
         * Default constructor
         */
        public ServerSettings() {
            // An inner class, so creating one needs an enclosing SettingsManager. The cookie stays
            // null until it is set, and the trust-all flag starts false by field default.
            host = "";
            port = 0;
            isSecure = false;
            login = "";
            password = "";
        }

        /**
         * Constructor
         *
         * @param host     The server host
         * @param port     The server port
         * @param isSecure The secure flag
         * @param login    The user login
         * @param password The user password
         */
        public ServerSettings(String host, int port, boolean isSecure, String login, String password) {
            // Leaves the cookie null and the trust-all flag false.
            this.host = host;
            this.port = port;
            this.isSecure = isSecure;
            this.login = login;
            this.password = password;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public boolean isSecure() {
            return isSecure;
        }

        public void setSecure(boolean isSecure) {
            this.isSecure = isSecure;
        }

        public String getLogin() {
            return login;
        }

        public void setLogin(String login) {
            this.login = login;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public void setCookie(String cookie) {
            this.cookie = cookie;
        }

        public String getCookie() {
            return this.cookie;
        }

        public boolean isTrustAllCerts() {
            return isTrustAllCerts;
        }

        public void setTrustAllCerts(boolean trustAllCerts) {
            this.isTrustAllCerts = trustAllCerts;
        }

    }

    /**
     * Class defining xmpp server settings
     */
    public class XmppSettings extends ServerSettings {
        /**
         * The service name
         */
        private String service;

        /**
         * Default constructor
         */
        public XmppSettings() {
            // The service starts empty and is filled by setXmppServer.
            super();
            service = "";
        }

        /**
         * Constructor
         *
         * @param host     The server host
         * @param port     The server port
         * @param isSecure The secure flag
         * @param login    The user login
         * @param password The user password
         * @param service  The service name
         */
        public XmppSettings(String host, int port, boolean isSecure, String login, String password, String service) {
            super(host, port, isSecure, login, password);
            this.service = service;
        }

        public String getService() {
            return service;
        }

        public void setService(String service) {
            this.service = service;
        }
    }


    /**
     * Push notification settings, with the enabled flag stored per account pair
     */
    public class NotificationSettings {
        private boolean isEnabled;
        private String senderId;
        private String regToken;
        private int regAppVersion;

        public NotificationSettings() {
            // Enabled until setEnabled or importNftPrefFromSharedPref changes it; the other values
            // are replaced by importPreferences.
            isEnabled = true;
            senderId = "";
            regToken = "";
            regAppVersion = Integer.MIN_VALUE;
            Log.d(TAG, "NotificationSettings() - isEnable= " + isEnabled);
        }

        public NotificationSettings(String senderId, String registrationToken, int regAppVersion, boolean isEnabled) {
            this.senderId = senderId;
            this.regToken = registrationToken;
            this.regAppVersion = regAppVersion;
            this.isEnabled = isEnabled;
        }

        public String getSenderId() {
            return senderId;
        }

        public void setSenderId(String senderId) {
            this.senderId = senderId;
        }

        public String getRegToken() {
            Log.i(TAG, "notificationSettings.getRegToken()");
            return regToken;
        }

        public void setRegToken(String regToken) {
            this.regToken = regToken;
        }

        public int getRegAppVersion() {
            return regAppVersion;
        }

        public void setRegAppVersion(int regAppVersion) {
            this.regAppVersion = regAppVersion;
            Log.d(TAG, "setRegAppVersion() - regAppVersion" + regAppVersion);
        }

        public boolean isEnabled() {
            return isEnabled;
        }

        public void setEnabled(boolean isEnabled) {
            Log.d(TAG, "NotificationSettings setEnabled - " + isEnabled);
            // Persists only when both accounts are known, because the key is built from their
            // emails. The in-memory flag changes either way.
            if (getCurrentAccount() != null && getOwnAccount() != null)
                saveSetting(getNtfPrefKey(), isEnabled);
            else
                Log.e(TAG, "setEnabled without accounts");

            this.isEnabled = isEnabled;
        }

        public boolean importNftPrefFromSharedPref() {

            // With both accounts known, a missing key defaults to true and is written back.
            // Without them, the current in-memory value is returned unchanged.
            if (getCurrentAccount() != null && getOwnAccount() != null)
                isEnabled = getBoolean(getNtfPrefKey(), true);
            else
                Log.e(TAG, "importNftPrefFromSharedPref without accounts ");

            return isEnabled;
        }

        private String getNtfPrefKey() {
            String key;

            // Own "A" with current "A" gives "Notification.isEnabled.A"; own "A" with current "B"
            // gives "Notification.isEnabled.A|B". Each viewed account thus gets its own flag under
            // the owner. The current account's email must not be null.
            if (getCurrentAccount().getEmail().equals(getOwnAccount().getEmail())) {
                key = "Notification.isEnabled." + getOwnAccount().getEmail();
            } else {
                key = "Notification.isEnabled." + getOwnAccount().getEmail() + "|" + getCurrentAccount().getEmail();
            }

            Log.d(TAG, "getNftPrefKKey - " + key);

            return key;
        }
    }

    private String getString(String id, String defValue) {
        try {
            // Checks contains first, so a missing key takes the path below that stores the
            // default.
            if (mSharedPreferences.contains(id)) {
                return mSharedPreferences.getString(id, defValue);
            }
        } catch (ClassCastException e) {
            // A value stored under another type ends up here and is then overwritten with the
            // default.
            Log.e(TAG, "Failed to retrieve setting " + id, e);
        }
        // Writing the default fires the change listener once it is registered.
        saveSetting(id, defValue);
        return defValue;
    }

    private int getInt(String id, int defValue) {
        try {
            if (mSharedPreferences.contains(id)) {
                String defValueAsString = Integer.toString(defValue);
                // A stored string that isn't a number throws NumberFormatException. This catch
                // doesn't handle it, so it reaches the caller; importPreferences' callers catch
                // it.
                return Integer.parseInt(mSharedPreferences.getString(id, defValueAsString));
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "Failed to retrieve setting " + id, e);
        }
        saveSetting(id, defValue);
        return defValue;
    }

    private boolean getBoolean(String id, boolean defValue) {
        try {
            if (mSharedPreferences.contains(id)) {
                return mSharedPreferences.getBoolean(id, defValue);
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "Failed to retrieve setting " + id, e);
        }
        saveSetting(id, defValue);
        return defValue;
    }

    private long getLong(String id, long defValue) {
        try {
            if (mSharedPreferences.contains(id)) {
                // Values saved through saveSettingLong use putLong, so they read back here without
                // conversion.
                return mSharedPreferences.getLong(id, defValue);
            }
        } catch (ClassCastException e) {
            Log.e(TAG, "Failed to retrieve setting " + id, e);
        }
        saveSettingLong(id, defValue);
        return defValue;
    }


    public Account getCurrentAccount() {
        return mCurrentAccount;
    }

    public String getCurrentAccountEmail() {
        // A missing key yields null, and the null saved by getString removes the key instead of
        // storing a value.
        return getString("LoginServer.currentAccount", null);
    }

    public void setCurrentAccount(Account account) {
        mCurrentAccount = account;
        // A null account leaves the stored email unchanged.
        if (account != null)
            saveSetting("LoginServer.currentAccount", mCurrentAccount.getEmail());
    }

    public OwnAccount getOwnAccount() {
        return mOwnAccount;
    }

    public void setOwnAccount(OwnAccount account) {
        mOwnAccount = account;
    }

    /**
     * get loginServer type from the login name
     *
     * @return server Label
     */
    public String getServerType() {
        String login = getLoginServer().getLogin();
        String type;

        // Login "user#lab" gives "#lab", keeping the '#'. Without a '#' the type is empty, and a
        // null login throws.
        int typeIndex = login.indexOf("#");
        if (typeIndex == -1) type = "";
        else type = login.substring(typeIndex);

        Log.i(TAG, "getServerType() - " + type);
        return type;
    }

    public String getServerHostWithEnv(String env) {
        String host = mLoginDomain;
        // A switch on a null String throws NullPointerException, so env must not be null.
        switch (env) {
            case "dev":
            case "alpha":
            case "beta":
                // replace swaps every "api" in the base domain, so a host starting with "api."
                // becomes "api-beta." for env "beta".
                host = mLoginDomain.replace("api", "api-" + env);
                break;

            case "":
                host = mLoginDomain;
                break;

            // Unknown environments fall back to the base host and log a warning.
            default:
                host = mLoginDomain;
                Log.w(TAG, "getServerHostWithEnv: invalid env = " + env);
                break;
        }

        return host;
    }

}
