/*
 * HttpManager is a process-wide singleton that turns app actions into HTTP requests, runs them on
 * background HandlerThreads and reports each outcome as a local broadcast. Each public call
 * resolves the URL, method and body for an action string through HttpRequestHelper, attaches the
 * stored cookie or basic-auth credentials, and wraps them in an HttpRequestRunnable posted to the
 * critical, API or keep-alive thread. Each thread is started lazily on its first post. The
 * runnable performs the request through HttpUtil and stores the session cookie after a successful
 * login. It then passes the status and body to HttpResponseHelper, whose intent is broadcast with
 * the caller's args attached. SettingsManager is the shared state: it supplies the credentials and
 * cookie and holds the logging-out flag that suppresses requests.
 */
package com.altara.FusionHome.http;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.altara.FusionHome.SettingsManager;
import com.altara.FusionHome.util.HttpUtil;
import com.google.api.client.http.HttpResponse;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class HttpManager {

    private static final String    TAG = "HttpManager";

    /**
     * Each action string is the key HttpRequestHelper uses to pick a URL, method and body, and it
     * is what the runnable compares against to apply login and logout handling.
     */
    public static final String ACTION_HTTP_LOGIN_SERVER                 = "action.HTTP.LOGIN_SERVER";
    public static final String ACTION_HTTP_GET_SERVER_INFO              = "action.HTTP.GET_SERVER_INFO";
    public static final String ACTION_HTTP_LOGOUT_SERVER                = "action.HTTP.LOGOUT_SERVER";

    public static final String ACTION_HTTP_GET_SWITCH_ACCOUNT           = "action.HTTP.GET_SWITCH_ACCOUNT";
    public static final String ACTION_HTTP_SWITCH_ACCOUNT               = "action.HTTP.SWITCH_ACCOUNT";
    public static final String ACTION_HTTP_GET_NFT_INFO                 = "action.HTTP.GET_NTF_INFO";
    public static final String ACTION_HTTP_SEND_NFT_INFO                = "action.HTTP.SEND_NTF_INFO";
    public static final String ACTION_HTTP_SEND_ALL_NFT_INFO            = "action.HTTP.SEND_ALL_NTF_INFO";
    public static final String ACTION_HTTP_UPDATE_ALL_NFT_INFO          = "action.HTTP.UPDATE_ALL_NTF_INFO";
    public static final String ACTION_HTTP_GET_CAM_LIST                 = "action.HTTP.GET_CAM_LIST";
    public static final String ACTION_HTTP_GET_CAM_INFO                 = "action.HTTP.GET_CAM_INFO";
    public static final String ACTION_HTTP_GET_REC_INFO                 = "action.HTTP.GET_REC_INFO";
    public static final String ACTION_HTTP_SET_STANDBY                  = "action.HTTP.SET_CAM_STANDBY";
    public static final String ACTION_HTTP_GET_ACCOUNT_INFO             = "action.HTTP.GET_ACCOUNT_INFO";
    public static final String ACTION_HTTP_RESEND_EMAIL                 = "action.HTTP.RESEND_EMAIL";
    public static final String ACTION_HTTP_SET_HOME                     = "action.HTTP.SET_HOME";
    public static final String ACTION_HTTP_ACCEPT_EULA                  = "action.HTTP.ACCEPT_EULA";
    public static final String ACTION_HTTP_GET_LIVE_LOCAL_INFO          = "action.HTTP.GET_LIVE_LOCAL_INFO";
    public static final String ACTION_HTTP_GET_ALL_LOCAL_INFO           = "action.HTTP.GET_ALL_LOCAL_INFO";

    public static final String ACTION_HTTP_SETUP_POLL_CAM_NETWORK    = "action.http.setup.POLL_CAM_NETWORK";
    public static final String ACTION_HTTP_SETUP_POLL_OWN_NETWORK    = "action.http.setup.POLL_OWN_NETWORK";
    public static final String ACTION_HTTP_SETUP_CREATE_ACCOUNT      = "action.http.setup.CREATE_ACCOUNT";
    public static final String ACTION_HTTP_SETUP_ADD_DEVICE          = "action.http.setup.ADD_DEVICE";
    public static final String ACTION_HTTP_SETUP_SET_ATTRIBUTE      = "action.http.SETUP_SET_ATTRIBUTE";

    /**
     * Created once on the first getInstance call; later calls return the same object, so it keeps
     * the Context from that first call whatever context they pass.
     */
    private static HttpManager sHttpManager;

    private HttpRequestHelper       mRequestHelper;
    private HttpResponseHelper      mResponseHelper;
    private SettingsManager         mSettingsManager;

    private final Context           mContext;

    /**
     * Each thread runs its own message queue, so a slow API request does not hold up one on the
     * critical thread; each field stays null until its setter or its first send creates the
     * thread.
     */
    private HandlerThread           mCriticalHandlerThread;             // for critical requests that need to complete ASAP
    private HandlerThread           mApiHandlerThread;                  // for API requests
    private HandlerThread           mHandlerThread;                     // to keep alive service

    public static HttpManager getInstance(Context context) {
        if (sHttpManager == null) {
            sHttpManager = new HttpManager(context);
        }

        return sHttpManager;
    }

    /**
     * Prefers the stored session: with a cookie and a host it only asks for server info on the
     * critical thread. Otherwise, with both login and password stored, it logs in to get a new
     * cookie. For example, cookie "" with login and password set takes the login branch, and with
     * neither, nothing is sent.
     */
    public void connectApiServer() {
        SettingsManager.ServerSettings loginServerSettings = mSettingsManager.getLoginServer();
        SettingsManager.ServerSettings httpServerSettings = mSettingsManager.getHttpServer();

        String cookie = httpServerSettings.getCookie();
        String httpServerHost = httpServerSettings.getHost();

        if (!cookie.equals("") && !httpServerHost.equals("")) {          // use cookie to get HTTP server info
            Log.d(TAG, "connectApiServer: 1.host=" + httpServerHost);
            Log.d(TAG, "connectApiServer: 1.use cookie");
            sendCriticalRequest(ACTION_HTTP_GET_SERVER_INFO, null);
        } else {
            String login = loginServerSettings.getLogin();
            String password = loginServerSettings.getPassword();

            if (!login.equals("") && !password.equals("")) {             // do login to retrieve new cookie from login server
                Log.d(TAG, "connectApiServer: 2.login=" + login);
                Log.d(TAG, "connectApiServer: 2.do login");
                loginServer();
            } else {
                Log.d(TAG, "connectApiServer: no login or no password in SettingsManager");
            }
        }
    }

    public boolean loginServer() {
        return loginServer(null);
    }

    /**
     * args is created only when server_env is given, so the URL and body depend on the environment
     * only then; the same args ride along into the result broadcast.
     */
    public boolean loginServer(@Nullable String server_env) {
        Bundle args = null;

        if (server_env != null) {
            args = new Bundle();
            args.putString("server_env", server_env);
        }

        String url = mRequestHelper.getRequestUrl(ACTION_HTTP_LOGIN_SERVER, args);
        String method = mRequestHelper.getRequestMethod(ACTION_HTTP_LOGIN_SERVER);
        String body = mRequestHelper.getRequestBody(ACTION_HTTP_LOGIN_SERVER, args);

        String username = mSettingsManager.getLoginServer().getLogin();
        String password = mSettingsManager.getLoginServer().getPassword();

        Log.d(TAG, "loginServer: url=" + url);
        // Uses the credentials constructor, which leaves the cookie null, so the login request
        // authenticates with basic auth and never with an old cookie.
        return sendCriticalRequest(new HttpRequestRunnable(ACTION_HTTP_LOGIN_SERVER, url, method, body, username, password, args));
    }

    public boolean logoutServer() {
        return sendCriticalRequest(ACTION_HTTP_LOGOUT_SERVER, null);
    }

    /**
     * server_env is optional here and is simply left out of args when null; the request then goes
     * through the shared polling path below.
     */
    public boolean pollOwnNetwork(String cam_id, String server_env) {
        Bundle args = new Bundle();
        args.putString("cam_id", cam_id);
        if (server_env != null)
            args.putString("server_env", server_env);
        String action = ACTION_HTTP_SETUP_POLL_OWN_NETWORK;
        String url = mRequestHelper.getRequestUrl(action, args);
        return pollCamNetwork(action, url);
    }

    public boolean pollCamNetwork(String cam_id) {
        Bundle args = new Bundle();
        args.putString("cam_id", cam_id);
        String action = ACTION_HTTP_SETUP_POLL_CAM_NETWORK;
        String url = mRequestHelper.getRequestUrl(action, args);
        return pollCamNetwork(action, url);
    }

    /**
     * Both poll variants end here: no body, the stored cookie, and the keep-alive thread rather
     * than the API thread, so stopping only the API thread does not cancel pending polls.
     */
    public boolean pollCamNetwork(String action, String url) {
        String method = mRequestHelper.getRequestMethod(action);
        String cookie = mSettingsManager.getHttpServer().getCookie();
        return sendRequest(new HttpRequestRunnable(action, url, method, null, cookie, null));
    }

    /**
     * The "type" value is fixed to "camera" for every device added through this call.
     */
    public boolean addNewCam(String cam_id) {
        Bundle args = new Bundle();
        args.putString("cam_id", cam_id);
        args.putString("type", "camera");
        String action = ACTION_HTTP_SETUP_ADD_DEVICE;
        return sendApiRequestWithCookie(action, args);
    }

    /**
     * The five-argument constructor leaves both cookie and credentials null, so account creation
     * is sent as a plain request on the API thread.
     */
    public boolean createAccount(String cam_id, String server_env, String email, String password) {
        Bundle args = new Bundle();
        args.putString("account_username", email);
        args.putString("account_password", password);
        args.putString("cam_id", cam_id);
        args.putString("server_env", server_env);
        String action = ACTION_HTTP_SETUP_CREATE_ACCOUNT;
        String url = mRequestHelper.getRequestUrl(action, args);
        String method = mRequestHelper.getRequestMethod(action);
        String body = mRequestHelper.getRequestBody(action, args);
        Log.d(TAG, "createAccount: url=" + url);
        return sendApiRequest(new HttpRequestRunnable(action, url, method, body, args));
    }

    /**
     * The friendly-name parameter is stored under "nickname", the key the request helper reads for
     * this action.
     */
    public boolean setCamAttribute(String cam_id, String device_timezone_friendly_name, String timezone) {
        Bundle args = new Bundle();
        args.putString("cam_id", cam_id);
        args.putString("nickname", device_timezone_friendly_name);
        args.putString("timezone", timezone);
        String action = ACTION_HTTP_SETUP_SET_ATTRIBUTE;
        return sendApiRequestWithCookie(action, args);

    }

    /**
     * Shared path for most API calls; args may be null. The cookie is read now and copied into the
     * runnable, so a cookie stored by a later login does not reach requests already queued.
     */
    public boolean sendApiRequestWithCookie(String action, Bundle args) {
        String url = mRequestHelper.getRequestUrl(action, args);
        String method = mRequestHelper.getRequestMethod(action);
        String body = mRequestHelper.getRequestBody(action, args);
        String cookie = mSettingsManager.getHttpServer().getCookie();
        return sendApiRequest(new HttpRequestRunnable(action, url, method, body, cookie, args));
    }

    /**
     * An existing thread is always quit first, so passing true restarts with a fresh thread.
     * Looper quit drops messages still queued on the old thread, while one already running
     * finishes there.
     */
    public void setHandlerThread(boolean enabled) {
        Log.d(TAG, "setKeepAliveHandlerThread: enable=" + enabled);

        if (mHandlerThread != null) {
            Log.i(TAG, "setKeepAliveHandlerThread: stop handler thread, id=" + mHandlerThread.getId());
            mHandlerThread.quit();
            mHandlerThread = null;
        }

        if (enabled) {
            mHandlerThread = new HandlerThread("HandlerThread");
            mHandlerThread.start();
            Log.i(TAG, "setKeepAliveHandlerThread: start handler thread, id=" + mHandlerThread.getId());
        }
    }

    /**
     * Enable or disable API server handler thread.
     *
     * @param enable true to enable active thread, false to disable active thread
     */
    public synchronized void setApiHandlerThread(boolean enable) {
        // Quitting here discards API requests still waiting on the old thread's queue.
        if (mApiHandlerThread != null) {
            Log.i(TAG, "setApiHandlerThread: stop api handler thread, id=" + mApiHandlerThread.getId());
            mApiHandlerThread.quit();
            mApiHandlerThread = null;
        }

        if (enable) {
            mApiHandlerThread = new HandlerThread("ApiHandlerThread");
            mApiHandlerThread.start();
            Log.i(TAG, "setApiHandlerThread: start api handler thread, id=" + mApiHandlerThread.getId());
        }
    }

    /**
     * Enable or disable Critical server handler thread.
     *
     * @param enable true to enable active thread, false to disable active thread
     */
    public void setCriticalHandlerThread(boolean enable) {
        if (mCriticalHandlerThread != null) {
            Log.i(TAG, "setCriticalHandlerThread: stop api handler thread, id=" + mCriticalHandlerThread.getId());
            mCriticalHandlerThread.quit();
            mCriticalHandlerThread = null;
        }

        if (enable) {
            mCriticalHandlerThread = new HandlerThread("CriticalHandlerThread");
            mCriticalHandlerThread.start();
            Log.i(TAG, "setCriticalHandlerThread: start api handler thread, id=" + mCriticalHandlerThread.getId());
        }
    }

    /**
     * Starts the keep-alive thread on demand, then builds a new Handler on its looper for every
     * call. getLooper waits until the freshly started thread has created its looper.
     */
    public boolean sendRequest(Runnable runnable) {
        boolean status = true;
        if (mHandlerThread == null) {
            setHandlerThread(true);
        }

        Handler h = new Handler(mHandlerThread.getLooper());

        if (h == null) {
            Log.e(TAG, "sendRequest: failed to instantiate handler from handler thread");
            status = false;
        } else {
            h.post(runnable);
        }

        return status;
    }

    /**
     * Send API server request in an active thread.
     *
     * @param runnable HTTP request thread
     * @return true if request is posted to the handler thread
     */
    public synchronized boolean sendApiRequest(Runnable runnable) {
        // Synchronized together with setApiHandlerThread, so a concurrent stop cannot clear the
        // field between the null check and getLooper.
        boolean status = true;

        if (mApiHandlerThread == null)
            setApiHandlerThread(true);

        Handler h = new Handler(mApiHandlerThread.getLooper());

        if (h == null) {
            Log.e(TAG, "sendApiRequest: failed to instantiate handler from api handler thread");
            status = false;
        } else {
            h.post(runnable);
        }

        return status;
    }

    /**
     * Builds a cookie-authenticated request for the critical thread; server info and logout go
     * this way.
     */
    public boolean sendCriticalRequest(String action, Bundle args) {
        String url = mRequestHelper.getRequestUrl(action, args);
        String method = mRequestHelper.getRequestMethod(action);
        String body = mRequestHelper.getRequestBody(action, args);
        String cookie = mSettingsManager.getHttpServer().getCookie();
        return sendCriticalRequest(new HttpRequestRunnable(action, url, method, body, cookie, args));
    }

    /**
     * Send Critical server request in an active thread.
     *
     * @param runnable HTTP request thread
     * @return true if request is posted to the handler thread
     */
    public boolean sendCriticalRequest(Runnable runnable) {
        // Same lazy start and posting as the API path, but on the critical thread, which logout
        // leaves running.
        boolean status = true;

        if (mCriticalHandlerThread == null)
            setCriticalHandlerThread(true);

        Handler h = new Handler(mCriticalHandlerThread.getLooper());

        if (h == null) {
            Log.e(TAG, "sendCriticalRequest: failed to instantiate handler from api handler thread");
            status = false;
        } else {
            h.post(runnable);
        }

        return status;
    }

    /**
     * Private so that instances come only from getInstance; the settings and request helpers are
     * fetched once and reused for every request.
     */
    private HttpManager(Context context) {
        Log.d(TAG, "new HttpManager: context=" + context);
        mContext = context;
        mSettingsManager = SettingsManager.getInstance(mContext);
        mRequestHelper = HttpRequestHelper.getInstance(mContext);
        mResponseHelper = new HttpResponseHelper(mContext);
    }

    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
    }

    /**
     * Unlike the other getters, server info goes to the critical thread, the same one
     * connectApiServer uses.
     */
    public boolean getServerInfo() { return sendCriticalRequest(ACTION_HTTP_GET_SERVER_INFO, null); }

    public boolean getSwitchAccount() { return sendApiRequestWithCookie(ACTION_HTTP_GET_SWITCH_ACCOUNT, null); }

    public boolean switchAccount(String email) {
        Bundle args = new Bundle();
        args.putString("switch_account", email);
        return sendApiRequestWithCookie(ACTION_HTTP_SWITCH_ACCOUNT, args);
    }

    public boolean getNftInfo() { return sendApiRequestWithCookie(ACTION_HTTP_GET_NFT_INFO, null); }

    /**
     * The flag is stored as a boolean, not a string, so the request helper must read it with the
     * boolean getter.
     */
    public boolean sendNftInfo(String cam_id, boolean isNftEnabled) {
        Bundle args = new Bundle();
        args.putString("cam_id", cam_id);
        args.putBoolean("is_nft_enabled", isNftEnabled);
        return sendApiRequestWithCookie(ACTION_HTTP_SEND_NFT_INFO, args);
    }

    public boolean sendAllNftInfo(boolean isNftEnabled) {
        Bundle args = new Bundle();
        args.putBoolean("is_nft_enabled", isNftEnabled);
        return sendApiRequestWithCookie(ACTION_HTTP_SEND_ALL_NFT_INFO, args);
    }

    /**
     * camList is passed through as one string; any formatting of the list is up to the caller.
     */
    public boolean updateNftInfo(String camList) {
        Bundle args = new Bundle();
        args.putString("cam_list", camList);
        return sendApiRequestWithCookie(ACTION_HTTP_UPDATE_ALL_NFT_INFO, args);
    }

    public boolean getCamList() { return sendApiRequestWithCookie(ACTION_HTTP_GET_CAM_LIST, null); }

    public boolean getCamInfo(String cam_id) {
        Bundle args = new Bundle();
        args.putString("cam_id", cam_id);
        return sendApiRequestWithCookie(ACTION_HTTP_GET_CAM_INFO, args);
    }

    /**
     * Both cam_id and filename go into args so the request helper can build the request for this
     * recording.
     */
    public boolean getRecording(String cam_id, String filename) {
        Bundle args = new Bundle();
        args.putString("cam_id", cam_id);
        args.putString("filename", filename);
        return sendApiRequestWithCookie(ACTION_HTTP_GET_REC_INFO, args);
    }

    public boolean setStandby(boolean isStandby, String cam_id) {
        Bundle args = new Bundle();
        args.putBoolean("standby", !isStandby);
        args.putString("cam_id", cam_id);
        return sendApiRequestWithCookie(ACTION_HTTP_SET_STANDBY, args);
    }

    public boolean getAccountInfo() { return sendApiRequestWithCookie(ACTION_HTTP_GET_ACCOUNT_INFO, null); }

    public boolean resendEmail() { return sendApiRequestWithCookie(ACTION_HTTP_RESEND_EMAIL, null); }

    /**
     * degree is stored as an int under "degree" alongside the camera id.
     */
    public boolean setHome(int degree, String cam_id) {
        Bundle args = new Bundle();
        args.putInt("degree", degree);
        args.putString("cam_id", cam_id);
        return sendApiRequestWithCookie(ACTION_HTTP_SET_HOME, args);
    }

    public boolean acceptEula() { return sendApiRequestWithCookie(ACTION_HTTP_ACCEPT_EULA, null); }

    /**
     * Returns true only for 300, 301, 302, 303 and 307; for example 302 gives true, while 304 and
     * 308 give false.
     */
    private boolean isRedirectResponse(int httpStatus) {
        return httpStatus == 300 ||
                httpStatus == 301 ||
                httpStatus == 302 ||
                httpStatus == 303 ||
                httpStatus == 307;

    }

    /**
     * Runs only for the login action, and only the first Set-Cookie header is read. A null header
     * leaves the stored cookie unchanged.
     */
    private void retrieveCookie(String action, HttpResponse response) {
        if (action.equals(ACTION_HTTP_LOGIN_SERVER) || action.equals(ACTION_HTTP_LOGIN_SERVER)) {
            Log.d(TAG, "retrieveCookie: action=" + action);
            String cookie = response.getHeaders().getFirstHeaderStringValue("set-cookie");
            if (cookie != null) {
                // keep only the name=value part, without cookie attributes
                int end = cookie.indexOf(";");
                // Example: "sid=abc; Path=/; HttpOnly" becomes "sid=abc"; a value with no
                // semicolon is stored whole.
                if (end >= 0)
                    cookie = cookie.substring(0, end);
                mSettingsManager.setHttpServerCookie(cookie);
            }
        }
    }

    /**
     * HttpResponseHelper decides the intent; when it returns null, nothing is broadcast. args are
     * attached under "args" so receivers can tell which request, such as which cam_id, the reply
     * belongs to.
     */
    private void processSuccessResponse(String action, int statusCode, String responseBody, Bundle args) {
        Intent intent = mResponseHelper.processResponse(action, statusCode, responseBody);
        if (intent != null) {
            if (args != null)
                intent.putExtra("args", args);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            Log.d(TAG, "processSuccessResponse: action=" + action);
        }
    }

    /**
     * statusCode is -1 and message is null when no response arrived at all. Otherwise it carries
     * the HTTP code and the response body.
     */
    private void processFailResponse(String action, int statusCode, String message, Bundle args) {
        Intent intent = mResponseHelper.processFailResponse(action, statusCode, message);
        if (intent != null) {
            if (args != null)
                intent.putExtra("args", args);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            Log.d(TAG, "processFailResponse: action=" + action);
        }
    }

    /**
     * Builds the fail intent directly instead of through HttpResponseHelper: action, status "fail"
     * and code are always set; args and message are added only when non-null.
     */
    private void broadcastErrorResponse(String action, int statusCode, String errorResponse, Bundle args) {
        Log.i(TAG, "broadcastErrorResponse: action=" + action + ", args=" + args);
        Intent intent = new Intent(action);
        intent.putExtra("status", "fail");
        intent.putExtra("code", statusCode);
        if (args != null) {
            intent.putExtra("args", args);
        }
        if (errorResponse != null) {
            intent.putExtra("message", errorResponse);
        }
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Holds everything one request needs. The auth mode is chosen from which fields are non-null:
     * a cookie wins over username and password, and with neither the request goes out plain.
     */
    private class HttpRequestRunnable implements Runnable {

        String  action;
        String  url;
        String  method;
        String  body;
        String  username;
        String  password;
        String  cookie;

        Bundle  args;

        /**
         * Every shorter constructor passes null for the fields it omits and chains to the
         * eight-argument one.
         */
        public HttpRequestRunnable(String action, String url, String method, @Nullable String body,
                                   @Nullable Bundle args) {
            this(action, url, method, body, null, null, null, args);
        }

        public HttpRequestRunnable(String action, String url, String method, String body,
                                   @Nullable String cookie, @Nullable Bundle args) {
            this(action, url, method, body, null, null, cookie, args);
        }

        public HttpRequestRunnable(String action, String url, String method, @Nullable String body,
                                   String username, String password,
                                   @Nullable Bundle args) {
            this(action, url, method, body, username, password, null, args);
        }

        public HttpRequestRunnable(String action, String url, String method, String body,
                                   String username, String password,
                                   String cookie, Bundle args) {
            this.action = action;
            this.url = url;
            this.method = method;
            this.body = body;
            this.username = username;
            this.password = password;
            this.cookie = cookie;
            this.args = args;
        }

        @Override
        public void run() {
            // Before the logout request is sent, the logging-out flag is cleared so the check
            // below lets this request through. The API and keep-alive threads are stopped,
            // dropping any requests still queued on them.
            if (action.equals(ACTION_HTTP_LOGOUT_SERVER)) {
                mSettingsManager.setUserLoggingOut(false);
                setApiHandlerThread(false);
                setHandlerThread(false);
            }

            Log.d(TAG, "(tid=" + Thread.currentThread().getId() + ") HttpRequestRunnable - IN: " +
                    "action=" + action + ", url=" + url + ", method=" + method + ", " + Thread.currentThread());

            // While the flag is set, the request is skipped entirely and no broadcast of any kind
            // is sent.
            if (!mSettingsManager.isUserLoggingOut()) {
                HttpResponse response = null;

                try {
                    // Basic auth needs both username and password; with only one of them the
                    // request falls through to the plain variant.
                    if (cookie != null) {
                        Log.d(TAG, "HttpRequestRunnable: use cookie");
                        response = HttpUtil.sendHttpRequestWithCookie(url, method, body, cookie);
                    } else if (username != null && password != null) {
                        response = HttpUtil.sendHttpRequestWithBasicAuth(url, method, body, username, password);
                    } else {
                        response = HttpUtil.sendHttpRequest(url, method, body);
                    }
                } catch (SocketTimeoutException e) {
                    Log.w(TAG, "HttpRequestRunnable: failed - SocketTimeoutException, url=" + url);
                } catch (Exception e) {
                    Log.e(TAG, "HttpRequestRunnable: failed - Exception, url=" + url);

                }

                if (response == null) {
                    Log.d(TAG, "HttpRequestRunnable: failed - no HTTP response");
                    processFailResponse(action, -1, null, args);
                } else {
                    Log.d(TAG, "HttpRequestRunnable: result=" + HttpUtil.printNetHttpStatus(response));
                    int statusCode = response.getStatusCode();
                    // The body is read before disconnect, which releases the connection.
                    String responseBody = HttpUtil.getNetHttpResponse(response);

                    // isSuccessStatusCode is true for 2xx codes, so the cookie is stored only on a
                    // successful login; any other code, redirects included, is reported as a
                    // failure with its body.
                    if (response.isSuccessStatusCode()) {
                        retrieveCookie(action, response);
                        processSuccessResponse(action, statusCode, responseBody, args);
                    } else {
                        processFailResponse(action, statusCode, responseBody, args);
                    }

                    // Disconnect runs after both branches; an IOException here is printed and does
                    // not change the broadcast already sent.
                    try {
                        response.disconnect();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Log.d(TAG, "HttpRequestRunnable - OUT: " +
                            "url=" + url + ", " +
                            "action=" + action);
                }
            }
        }
    }
}
