/*
 * Turns an action name from HttpAdapter, plus a Bundle of arguments, into the three parts of an
 * HTTPS request: the URL, the HTTP method and the JSON body. A caller gets the shared instance
 * through getInstance and then asks getRequestUrl, getRequestMethod and getRequestBody about the
 * same action. Each of these is a separate switch over the action constants, so a new action needs
 * a case in all three, or the missing part comes back null. Base URLs are rebuilt on every call
 * from the hosts held by SettingsManager, and the notification bodies read camera state from
 * CamsManager.
 */
package com.altara.FusionHome.http;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.altara.FusionHome.CamsManager;
import com.altara.FusionHome.SettingsManager;

import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor and getInstance are both protected, so instances are created only from this
 * package or from subclasses.
 */
public class HttpRequestHelper {

    private static final String TAG = "HttpRequestHelper";

    /**
     * Bundle keys read from the args passed to getRequestUrl and getRequestBody. PARAM_REC_CAM_ID
     * has the same value as PARAM_CAM_ID, so both read the same bundle entry.
     */
    public static final String PARAM_CAM_ID = "cam_id";
    public static final String PARAM_IS_NFT_ENABLED = "is_nft_enabled";
    /**
     * Bundle key for JSON array text holding per-camera notification settings, which
     * getUpdateAllNftParam parses as it stands.
     */
    public static final String NFTLIST = "cam_list";
    public static final String PARAM_STANDBY = "standby";
    public static final String PARAM_FILENAME = "filename";
    public static final String PARAM_DEGREE = "degree";
    public static final String PARAM_REC_CAM_ID = "cam_id";
    public static final String PARAM_SWITCH_ACCOUNT = "switch_account";
    /**
     * Environment name passed to SettingsManager.getServerHostWithEnv to choose a host other than
     * the configured HTTP server. Account creation and the network polling actions use it.
     */
    public static final String PARAM_SERVER_ENV = "server_env";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_ACCOUNT_USERNAME = "account_username";
    public static final String PARAM_ACCOUNT_PASSWORD = "account_password";
    public static final String PARAM_CAM_NICKNAME = "nickname";
    public static final String PARAM_CAM_TIMEZONE = "timezone";

    private Context mContext;

    /**
     * Created on first use and then shared; it keeps the context of whichever call created it.
     */
    private static HttpRequestHelper sHttpRequestHelper;

    private SettingsManager mSettingsManager;
    private CamsManager mCamsManager;

    /**
     * Creates the instance on the first call only, so the context argument of every later call is
     * ignored.
     */
    protected static HttpRequestHelper getInstance(Context context) {

        if (sHttpRequestHelper == null) {
            sHttpRequestHelper = new HttpRequestHelper(context);
        }

        return sHttpRequestHelper;
    }

    /**
     * Keeps the settings and cams managers so the URL and body builders can read hosts, device id
     * and camera state.
     */
    protected HttpRequestHelper(Context context) {

        mContext = context;
        mSettingsManager = SettingsManager.getInstance(context);
        mCamsManager = CamsManager.getInstance(context);
    }


    protected String getRequestUrl(String action, Bundle params) {
        String requestUrl = null;

        try {
        	
        	 switch (action) {
            case HttpAdapter.ACTION_HTTP_LOGIN_SERVER:
                requestUrl = getLoginServerUrl() + "/login";
                break;

            case HttpAdapter.ACTION_HTTP_LOGOUT_SERVER:
                requestUrl = getHttpServerUrl() + "/logout";
                break;
        	
            case HttpAdapter.ACTION_HTTP_GET_SERVER_INFO:
                requestUrl = getHttpServerUrl() + "/info";
                break;

            // Reading and changing the switched account share one URL; only the method and the
            // body differ.
            case HttpAdapter.ACTION_HTTP_GET_SWITCH_ACCOUNT:
            	requestUrl = getHttpServerAPIUrl() + "/account/switch";
            	break;
            case HttpAdapter.ACTION_HTTP_SWITCH_ACCOUNT:
            	requestUrl = getHttpServerAPIUrl() + "/account/switch";
            	break;

            // Every notification action targets the notification server rather than the HTTP
            // server.
            case HttpAdapter.ACTION_HTTP_SEND_NTF_INFO:
            case HttpAdapter.ACTION_HTTP_SEND_ALL_NTF_INFO:
            case HttpAdapter.ACTION_HTTP_UPDATE_ALL_NTF_INFO:
            	requestUrl = getNftServerUrl() + "/notification";
            	break;
            case HttpAdapter.ACTION_HTTP_GET_NTF_INFO:
            	requestUrl = getNftServerUrl() + "/notification";
            	break;

            case HttpAdapter.ACTION_HTTP_GET_CAM_LIST:
            	// The detail flag is part of the fixed string, so it is not encoded by the URI
            	// builder.
            	requestUrl = getHttpServerAPIUrl() + "/cam?detail=1";
            	break;

            case HttpAdapter.ACTION_HTTP_GET_CAM_INFO:
            	// Uses get rather than getString, so concatenation turns a non-string id into
            	// text, and a missing id becomes "null" in the path.
            	requestUrl = getHttpServerAPIUrl() + "/cam/" + params.get(PARAM_CAM_ID);
            	break;

            case HttpAdapter.ACTION_HTTP_SET_CAM_STANDBY:
            	requestUrl = getHttpServerAPIUrl() + "/cam/" + params.getString(PARAM_CAM_ID) + "/standby";
            	break;

            case HttpAdapter.ACTION_HTTP_GET_REC_INFO:
            	// Ids and filenames are joined without percent-encoding, so a value containing "/"
            	// or "?" would change the path's structure.
            	requestUrl = getHttpServerAPIUrl() + "/cam/" + params.getString(PARAM_REC_CAM_ID) + "/rec/" + params.getString(PARAM_FILENAME);
            	break;

            case HttpAdapter.ACTION_HTTP_GET_ACCOUNT_INFO:
            	requestUrl = getHttpServerAPIUrl() +"/account";
            	break;

            case HttpAdapter.ACTION_HTTP_RESEND_EMAIL:
            	requestUrl = getHttpServerAPIUrl() + "/account/sendVerification";
            	break;

            case HttpAdapter.ACTION_HTTP_SET_HOME:
            	requestUrl = getHttpServerAPIUrl() + "/cam/" + params.getString(PARAM_CAM_ID) + "/pan_home";
            	break;

            case HttpAdapter.ACTION_HTTP_ACCEPT_EULA:
            	requestUrl = getHttpServerAPIUrl() + "/eula";
            	break;

            // Polling can target another environment: when PARAM_SERVER_ENV is present, that
            // environment's host replaces the configured HTTP server.
            case HttpAdapter.ACTION_HTTP_SETUP_POLL_OWN_NETWORK:
            case HttpAdapter.ACTION_HTTP_SETUP_POLL_CAM_NETWORK:
                String hostUrl;
                if (params.containsKey(PARAM_SERVER_ENV)) {
                    hostUrl = getHttpServerApiUrl(params.getString(PARAM_SERVER_ENV));
                } else {
                    hostUrl = getHttpServerAPIUrl();
                }
                requestUrl = hostUrl + "/cam/" + params.getString(PARAM_CAM_ID) + "/network_ready";
                break;

            case HttpAdapter.ACTION_HTTP_ADD_DEVICE:
                requestUrl = getHttpServerUrl() + "/devices";
                break;

            case HttpAdapter.ACTION_HTTP_CREATE_ACCOUNT:
                // Reads PARAM_SERVER_ENV without checking for it, and builds on the server root
                // rather than the api/version prefix.
                requestUrl = getHttpServerUrl(params.getString(PARAM_SERVER_ENV)) + "/account";
                break;

            case HttpAdapter.ACTION_HTTP_SETUP_SET_ATTRIBUTE:
                requestUrl = getHttpServerAPIUrl() + "/cam/" + params.getString(PARAM_CAM_ID);
                break;

        }

        } catch (Exception e) {
            Log.e(TAG, "getRequestUrl: " + e);
        }

        return requestUrl;
    }

    /**
     * Maps each action to POST, GET or PUT and returns null for an action not listed.
     * GET_SERVER_INFO goes out as POST because it carries the login body.
     */
    protected String getRequestMethod(String action){

        String httpMethod = null;

        switch (action) {

            case HttpAdapter.ACTION_HTTP_LOGIN_SERVER:
            case HttpAdapter.ACTION_HTTP_LOGOUT_SERVER:
            case HttpAdapter.ACTION_HTTP_SEND_NTF_INFO:
            case HttpAdapter.ACTION_HTTP_SEND_ALL_NTF_INFO:
            case HttpAdapter.ACTION_HTTP_UPDATE_ALL_NTF_INFO:
            case HttpAdapter.ACTION_HTTP_RESEND_EMAIL:
            case HttpAdapter.ACTION_HTTP_ACCEPT_EULA:
            case HttpAdapter.ACTION_HTTP_GET_SERVER_INFO:
            case HttpAdapter.ACTION_HTTP_SWITCH_ACCOUNT:
            case HttpAdapter.ACTION_HTTP_ADD_DEVICE:
            case HttpAdapter.ACTION_HTTP_CREATE_ACCOUNT:
                httpMethod = "POST";
                break;

            case HttpAdapter.ACTION_HTTP_GET_NTF_INFO:
            case HttpAdapter.ACTION_HTTP_GET_CAM_LIST:
            case HttpAdapter.ACTION_HTTP_GET_SWITCH_ACCOUNT:
            case HttpAdapter.ACTION_HTTP_GET_CAM_INFO:
            case HttpAdapter.ACTION_HTTP_GET_REC_INFO:
            case HttpAdapter.ACTION_HTTP_GET_ACCOUNT_INFO:
            case HttpAdapter.ACTION_HTTP_SETUP_POLL_OWN_NETWORK:
            case HttpAdapter.ACTION_HTTP_SETUP_POLL_CAM_NETWORK:
                httpMethod = "GET";
                break;

            case HttpAdapter.ACTION_HTTP_SET_CAM_STANDBY:
            case HttpAdapter.ACTION_HTTP_SET_HOME:
            case HttpAdapter.ACTION_HTTP_SETUP_SET_ATTRIBUTE:
            	httpMethod = "PUT";
            	break;


        }

        return httpMethod;
    }

    /**
     * Returns JSON text for actions that send a body, and null for the read-only actions and for
     * unknown ones. A JSONException inside a builder is caught and leaves the body null, so a POST
     * or PUT action can also end up with a null body.
     */
    protected String getRequestBody(String action, Bundle args) {

        String body = null;

        switch (action) {

            case HttpAdapter.ACTION_HTTP_LOGIN_SERVER:
            // Server info is requested with the same device payload as login.
            case HttpAdapter.ACTION_HTTP_GET_SERVER_INFO:          
               	body = getLoginParam();
                break;

            case HttpAdapter.ACTION_HTTP_LOGOUT_SERVER:
            	body = getLogoutParam();
                break;

            case HttpAdapter.ACTION_HTTP_SWITCH_ACCOUNT:
            	try  {
            		// Uses get, so the value keeps its bundle type in the JSON; for example, a
            		// boolean stays a boolean rather than becoming text.
            		JSONObject switchParam = new JSONObject().put(PARAM_SWITCH_ACCOUNT,args.get(PARAM_SWITCH_ACCOUNT));
            		Log.d(TAG, PARAM_SWITCH_ACCOUNT + "= " + args.get(PARAM_SWITCH_ACCOUNT));
                	body = switchParam.toString();
                } catch (JSONException e) {
            		e.printStackTrace();
            	}
                break;

            case HttpAdapter.ACTION_HTTP_SET_CAM_STANDBY:
            	try {
            		JSONObject standbyParam = new JSONObject().put(PARAM_STANDBY, args.get(PARAM_STANDBY));
            		body = standbyParam.toString();
            	} catch (JSONException e) {
            		e.printStackTrace();
            	}
                break;

            case HttpAdapter.ACTION_HTTP_SEND_NTF_INFO:
                body = getNftParam(args);
                break;

            case HttpAdapter.ACTION_HTTP_SEND_ALL_NTF_INFO:
                body = getSendAllNftParam(args);
                break;

            case HttpAdapter.ACTION_HTTP_UPDATE_ALL_NTF_INFO:
            body = getUpdateAllNftParam(args);
            break;
            
            case HttpAdapter.ACTION_HTTP_SET_HOME:
            	try {
            		JSONObject degreeParam = new JSONObject().put(PARAM_DEGREE,args.get(PARAM_DEGREE));
            		body = degreeParam.toString();
            	} catch (JSONException e) {
            		e.printStackTrace();
            	}
            	break;
            // None of these actions sends a body; the two groups behave the same way.
            case HttpAdapter.ACTION_HTTP_GET_CAM_LIST:
            case HttpAdapter.ACTION_HTTP_GET_ACCOUNT_INFO:
            case HttpAdapter.ACTION_HTTP_RESEND_EMAIL:
            case HttpAdapter.ACTION_HTTP_GET_SWITCH_ACCOUNT:
                break;
            case HttpAdapter.ACTION_HTTP_GET_CAM_INFO:
            case HttpAdapter.ACTION_HTTP_GET_NTF_INFO:
            case HttpAdapter.ACTION_HTTP_GET_REC_INFO:
            case HttpAdapter.ACTION_HTTP_SETUP_POLL_OWN_NETWORK:
            case HttpAdapter.ACTION_HTTP_SETUP_POLL_CAM_NETWORK:
                break;

            case HttpAdapter.ACTION_HTTP_ACCEPT_EULA:
                body = getAcceptEulaParam();
                break;

            case HttpAdapter.ACTION_HTTP_ADD_DEVICE:
                body = getAddDeviceParam(args);
                break;

            case HttpAdapter.ACTION_HTTP_CREATE_ACCOUNT:
                body = getCreateAccountParam(args);
                break;

            case HttpAdapter.ACTION_HTTP_SETUP_SET_ATTRIBUTE:
                body = getSetAttributeParam(args);
                break;
        }

        return body;
    }

    private String getLoginServerUrl() {

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority(mSettingsManager.getLoginServer().getHost());

        return builder.build().toString();
    }

    /**
     * Same shape as getLoginServerUrl but from the HTTP server setting, for paths at the server
     * root such as /logout and /devices.
     */
    private String getHttpServerUrl() {

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority(mSettingsManager.getHttpServer().getHost());


        return builder.build().toString();
    }

    /**
     * Same shape again, from the notification server setting.
     */
    private String getNftServerUrl() {

	    Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority(mSettingsManager.getNotificationServer().getHost());

        return builder.build().toString();
    }
    
    private String getHttpServerAPIUrl() {

        Uri.Builder builder = new Uri.Builder();
        builder.scheme("https").authority(mSettingsManager.getHttpServer().getHost()).appendPath("api")
                .appendPath(mSettingsManager.getHttpVersion());

        return builder.build().toString();
    }

    /**
     * Resolves the host for the named environment through SettingsManager instead of using the
     * stored HTTP server.
     */
    private String getHttpServerUrl(String env) {
        //for using special host
        Log.d(TAG, "getHttpServerUrl: use special host, env="+ env);

        Uri.Builder builder = new Uri.Builder();
        String host = mSettingsManager.getServerHostWithEnv(env);
        builder.scheme("https").authority(host);

        return builder.build().toString();
    }

    private String getHttpServerApiUrl(String env) {
        //for using special host
        Log.d(TAG, "getHttpServerApiUrl: use special host, env="+ env);
        Uri.Builder builder = new Uri.Builder();
        builder.encodedPath(getHttpServerUrl(env))
                .appendPath("api")
                .appendPath(mSettingsManager.getHttpVersion());
        return builder.build().toString();
    }


    /**
     * device_mac carries the Android ID from SettingsManager, not a hardware address. device_name
     * is the model string from Build.MODEL.
     */
    private String getLoginParam(){
        String param = null;
        try {
            JSONObject loginParam = new JSONObject();
            loginParam.put("device_mac", mSettingsManager.getAndroidId());
            loginParam.put("device_name", Build.MODEL);
            loginParam.put("device_os", "android");
            loginParam.put("keep_login", true);
            loginParam.put("skin_id", mSettingsManager.getLoginSkinId());
            loginParam.put("version", mSettingsManager.getLoginVersion());
            loginParam.put("app_version", mSettingsManager.getAppVersion());
            param = loginParam.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param;
    }

    private String getLogoutParam() {

        String body = null;

        try {
            JSONObject logoutParam = new JSONObject();
            // Sends the notification registration token held in the notification settings.
            logoutParam.put("reg_id", mSettingsManager.getNotificationSettings().getRegToken());
            body = logoutParam.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return body;
    }

    /**
     * Builds the full notification list from CamsManager for the given enabled flag, wrapped in
     * the device fields that all three notification bodies share. A null args bundle returns null,
     * a missing flag reads as false, and any failure is logged and leaves the body null.
     */
    private String getSendAllNftParam(Bundle args){

        String body = null;

        if(args != null) {

            boolean isEnabled = args.getBoolean(PARAM_IS_NFT_ENABLED);

            JSONObject nftParam = new JSONObject();

            try {
                // Whatever CamsManager returns for the flag is wrapped in a JSONArray, so it is
                // nested as an array under cam_list.
                JSONArray nftList = new JSONArray(mCamsManager.getCamNftList(isEnabled));
                nftParam.put("reg_id", mSettingsManager.getNotificationSettings().getRegToken());
                nftParam.put("device_os", "android");
                nftParam.put("device_mac", mSettingsManager.getAndroidId());
                nftParam.put("device_timezone", TimeZone.getDefault().getID());
                nftParam.put("cam_list", nftList);

                Log.i(TAG, "getSendAllNftParam - request=" + nftList.toString());
                body = nftParam.toString();
            } catch (JSONException e) {
                Log.e(TAG, "getSendAllNftParam - failed - " + e);
            } catch (Exception e) {
                Log.e(TAG, "getSendAllNftParam - failed - " + e);
            }


        }

        return body;
    }

    /**
     * Same envelope as getSendAllNftParam, but the camera list arrives ready-made as JSON text
     * under NFTLIST. Text that is missing or is not a JSON array makes parsing fail; the failure
     * is logged and the body stays null.
     */
    private String getUpdateAllNftParam(Bundle args){

        String body = null;

        if(args != null) {

            String param = args.getString(NFTLIST);

            JSONObject nftParam = new JSONObject();

            try {
                JSONArray nftList = new JSONArray(param);
                nftParam.put("reg_id", mSettingsManager.getNotificationSettings().getRegToken());
                nftParam.put("device_os", "android");
                nftParam.put("device_mac", mSettingsManager.getAndroidId());
                nftParam.put("device_timezone", TimeZone.getDefault().getID());
                nftParam.put("cam_list", nftList);

                Log.i(TAG, "getUpdateAllNftParam - request=" + nftList.toString());
                body = nftParam.toString();
            } catch (JSONException e) {
                Log.e(TAG, "getUpdateAllNftParam - failed - " + e);
            } catch (Exception e) {
                Log.e(TAG, "getUpdateAllNftParam - failed - " + e);
            }
        }
        return body;
    }




    /**
     * Wraps one camera's setting in a cam_list with a single element, so the server gets the same
     * shape as in the bulk requests.
     */
    private String getNftParam(Bundle args){

        String body = null;

        if(args != null) {

            String camId = args.getString(PARAM_CAM_ID);
            boolean isEnabled = args.getBoolean(PARAM_IS_NFT_ENABLED);
            // JSONObject.quote escapes the id, so quotes inside it cannot break the array text,
            // and String.valueOf turns a missing id into the string "null". Example: id c1 with
            // notifications enabled gives [{ "cam_id":"c1","enable":true}].
            String param = "[{ \"cam_id\":" + JSONObject.quote(String.valueOf(camId)) + ",\"enable\":" + isEnabled + "}]";

            JSONObject nftParam = new JSONObject();

            try {
                // The text is parsed back here so that cam_list is nested as a real array rather
                // than a string.
                JSONArray nftList = new JSONArray(param);
                nftParam.put("reg_id", mSettingsManager.getNotificationSettings().getRegToken());
                nftParam.put("device_os", "android");
                nftParam.put("device_mac", mSettingsManager.getAndroidId());
                nftParam.put("device_timezone", TimeZone.getDefault().getID());
                nftParam.put("cam_list", nftList);

                Log.i(TAG, "getNftParam - request=" + nftList.toString());
                body = nftParam.toString();
            } catch (JSONException e) {
                Log.e(TAG, "getNftParam failed - "+  e);
            } catch (Exception e) {
                Log.e(TAG, "getNftParam failed - "+ e);
            }


        }

        return body;
    }






    /**
     * The accepted version is the latest Android EULA version, read through the account data held
     * by SettingsManager.
     */
    private String getAcceptEulaParam(){
        String param = null;
        JSONObject eulaParam = new JSONObject();
        try {
            eulaParam.put("device_type", "android");
            eulaParam.put("version", mSettingsManager.getOwnAccount().getEula().getEulaAndroid().getLatestInfo().getVersion());
            param = eulaParam.toString();
            Log.d(TAG, "acceptEula() - params"+param);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Android's JSONObject.put removes a key whose value is null, so a bundle entry that is absent
     * is left out of the JSON rather than sent as null.
     */
    private String getAddDeviceParam(Bundle args){

        String param = null;
        JSONObject addDeviceParam = new JSONObject();
        try {
            addDeviceParam.put("id", args.getString(PARAM_CAM_ID));
            addDeviceParam.put("type",  args.getString(PARAM_TYPE));
            Log.d(TAG, "getAddDeviceParam: param=" + addDeviceParam.toString() );
            param = addDeviceParam.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param;


    }

    /**
     * Combines the camera id, email and password from args with the login skin id from settings.
     */
    private String getCreateAccountParam(Bundle args){
        String param = null;
        JSONObject createAccountParam = new JSONObject();
        try {
            createAccountParam.put("cam_id", args.getString(PARAM_CAM_ID));
            createAccountParam.put("skin_id", mSettingsManager.getLoginSkinId());
            createAccountParam.put("email", args.getString(PARAM_ACCOUNT_USERNAME));
            // logged before the password is added so it never reaches the log
            Log.d(TAG, "getCreateAccountParam: param=" + createAccountParam.toString() );
            createAccountParam.put("password", args.getString(PARAM_ACCOUNT_PASSWORD));
            param = createAccountParam.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param;

    }

    /**
     * Sends nickname and timezone together. If either one is absent from args, it is left out of
     * the JSON rather than sent as null.
     */
    private String getSetAttributeParam(Bundle args){
        String param = null;
        JSONObject setAttributeParam = new JSONObject();
        try {
            setAttributeParam.put("nickname", args.getString(PARAM_CAM_NICKNAME));
            setAttributeParam.put("timezone", args.getString(PARAM_CAM_TIMEZONE));
            Log.d(TAG, "getSetAttributeParam: param=" + setAttributeParam.toString() );
            param = setAttributeParam.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param;


    }

}
