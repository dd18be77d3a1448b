/*
 * Builds the URLs, HTTP method and JSON request bodies that a camera client sends, covering
 * access-point-mode Wi-Fi setup and local streaming, keep-alive and pan/tilt motor commands. A
 * caller passes a command action string and a Bundle keyed by the PARAM_ constants to
 * getRequestBody. That method hands off to a per-command builder, which fills a JSONObject and
 * returns its string form. getRequestUrl and getRequestMethod take the same command strings.
 * Streaming bodies nest a "p2p_udp" or "p2p_ice" object, chosen by streaming type. Static
 * counterparts of the ICE streaming, keep-alive and rotor builders produce the same JSON without
 * an instance, while instance use goes through the single object held by getInstance.
 */
package com.altara.FusionHome.cam;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.altara.FusionHome.SettingsManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CamRequestHelper {

    private static final String TAG = "CamRequestHelper";

    /**
     * Bundle keys that getRequestBody reads for each command. A missing key falls back to the
     * Bundle defaults: null for strings, false for booleans and 0 for ints. That default then goes
     * into the JSON body unchanged.
     */
    public static final String PARAM_SESSION = "session";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_ESSID = "essid";
    public static final String PARAM_KEY = "key";
    public static final String PARAM_SECURITY = "security";
    public static final String PARAM_TIMEOUT = "timeout";
    public static final String PARAM_IS_NEW_SETUP = "is_new_setup";
    public static final String PARAM_URI = "uri";
    public static final String PARAM_IS_SECURE = "isSecure";
    public static final String PARAM_IS_PAN_ABSOLUTE = "isPanAbsolute";
    public static final String PARAM_PAN = "pan";
    public static final String PARAM_TILE = "tile";
    public static final String PARAM_ZOOM = "zoom";

    /**
     * The one shared instance, created lazily by getInstance on its first call.
     */
    private static CamRequestHelper sCamRequestHelper;

    private Context mContext;
    private SettingsManager mSettingsManager;

    /**
     * The context given on the first call is the one the shared instance keeps. Later calls return
     * that same object and ignore their context argument.
     */
    protected static CamRequestHelper getInstance(Context context) {
        if (sCamRequestHelper == null) {
            sCamRequestHelper = new CamRequestHelper(context);
        }
        return sCamRequestHelper;
    }

    protected CamRequestHelper(Context context) {
        mContext = context;
        mSettingsManager = SettingsManager.getInstance(context);
    }

    protected String getRequestUrl(String camIp, int port) {
        return "https://" + camIp + ":" + port + "/fusionhome";
    }

    /**
     * Only the five local streaming and rotor commands yield a URL, and the isSecure flag picks
     * the scheme. No port is added, so the scheme's default applies. Setup commands and unknown
     * strings return null, so callers need the other overload or their own URL for those. A null
     * command throws NullPointerException from the string switch.
     */
    protected String getRequestUrl(String command, boolean isSecure, String selectedCameraIP) {
        String url = null;
        switch (command) {
            case "action.local.action.HTTP.START_STREAMING":
            case "action.local.action.HTTP.STOP_STREAMING":
            case "action.local.action.HTTP.KEEP_ALIVE":
            case "action.local.action.HTTP.GET_ROTOR_ANGLE":
            case "action.local.action.HTTP.SET_ROTOR_CONTROL":
                url = isSecure ? "https://" + selectedCameraIP + "/fusionhome" : "http://" + selectedCameraIP + "/fusionhome";
                break;
        }
        return url;
    }

    /**
     * Every command, listed or not, falls through to the default and gets "POST". The case labels
     * change nothing about the result.
     */
    protected String getRequestMethod(String command) {
        String method;

        switch (command) {
            case "action.HTTP.SETUP_GET_WIFI_LIST":
            case "action.HTTP.SETUP_GET_CAM_SESSION":
            case "action.HTTP.SETUP_SET_WIFI_AP":
            case "action.HTTP.SETUP_DELETE_CAM_SESSION":
            case "action.HTTP.SETUP_KEEP_CAM_SESSION_ALIVE":
            case "action.local.action.HTTP.START_STREAMING":
            case "action.local.action.HTTP.STOP_STREAMING":
            case "action.local.action.HTTP.KEEP_ALIVE":
            case "action.local.action.HTTP.GET_ROTOR_ANGLE":
            case "action.local.action.HTTP.SET_ROTOR_CONTROL":
            default:
                method = "POST";
                break;
        }

        return method;
    }

    /**
     * Looks up the body builder by command and reads that command's arguments from args. Any
     * command that reads arguments throws NullPointerException if args is null. Unknown commands
     * only log and return null, so callers must be ready for a null body.
     */
    protected String getRequestBody(String command, Bundle args) {
        String param = null;

        switch (command) {
            case "action.HTTP.SETUP_GET_WIFI_LIST":
                param = composeGetWifiListParam(args.getString(PARAM_SESSION), args.getString(PARAM_PASSWORD));
                break;
            case "action.HTTP.SETUP_GET_CAM_SESSION":
                param = composeLoginAPmodeParam(args.getBoolean(PARAM_IS_NEW_SETUP));
                break;
            case "action.HTTP.SETUP_SET_WIFI_AP":
                param = composeSetWifiParam(args.getString(PARAM_SESSION), args.getString(PARAM_PASSWORD),
                        args.getString(PARAM_ESSID), args.getString(PARAM_KEY),
                        args.getString(PARAM_SECURITY), args.getInt(PARAM_TIMEOUT));
                break;
            case "action.HTTP.SETUP_DELETE_CAM_SESSION":
                param = composeLogoutAPmodeParam(args.getString(PARAM_SESSION));
                break;
            case "action.HTTP.SETUP_KEEP_CAM_SESSION_ALIVE":
                param = composeKeepAliveParam(args.getString(PARAM_SESSION));
                break;
            case "action.local.action.HTTP.START_STREAMING":
                // A start enables the stream and has no session yet.
                param = getUdpStreamingParam(true, null,
                        args.getString(PARAM_PASSWORD), args.getString(PARAM_URI));
                break;
            case "action.local.action.HTTP.STOP_STREAMING":
                // Unlike a start, a stop sends the session from args, because
                // getLiveStreamingParam only adds "session" when enable is false.
                param = getUdpStreamingParam(false,
                        args.getString(PARAM_SESSION), args.getString(PARAM_PASSWORD),
                        args.getString(PARAM_URI));
                break;
            case "action.local.action.HTTP.KEEP_ALIVE":
                param = getKeepAliveParam(args.getString(PARAM_SESSION), args.getString(PARAM_PASSWORD));
                break;
            case "action.local.action.HTTP.GET_ROTOR_ANGLE":
                param = getRotorAngleParam(args.getString(PARAM_PASSWORD));
                break;
            case "action.local.action.HTTP.SET_ROTOR_CONTROL":
                // A missing pan, tile or zoom key becomes 0 and is sent as 0, and a missing
                // absolute flag means a relative move.
                param = getRotorControlParam(args.getString(PARAM_PASSWORD),
                        args.getBoolean(PARAM_IS_PAN_ABSOLUTE),
                        args.getInt(PARAM_PAN),
                        args.getInt(PARAM_TILE),
                        args.getInt(PARAM_ZOOM));
                break;
            default:
                Log.d(TAG,"NO this Body");
                break;
        }

        return param;

    }

    /**
     * Builds the set_wifi_ap body. If put throws partway, the exception is printed and the partly
     * filled object is still returned as a string, not null. The compose helpers below behave the
     * same way.
     */
    private String composeSetWifiParam(String session, String password, String essid, String key, String security, int timeout) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "set_wifi_ap");
            jsonObject.put("session", session);
            jsonObject.put("password", password);
            jsonObject.put("essid", essid);
            // The "key" field is left out when key is null or empty. For example, essid "Home"
            // with key "" gives action, session, password, essid, security and timeout but no
            // "key".
            if (key != null && !key.equals("")) {
                jsonObject.put("key", key);
            }
            jsonObject.put("security", security);
            jsonObject.put("timeout", timeout);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * The boolean from PARAM_IS_NEW_SETUP is sent as is_new_setup. It defaults to false when
     * absent from the Bundle.
     */
    private String composeLoginAPmodeParam(boolean isNewCam) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "login_ap_mode");
            jsonObject.put("is_new_setup", isNewCam);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private String composeLogoutAPmodeParam(String session) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "logout_ap_mode");
            jsonObject.put("session", session);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Setup keep-alive uses action "get_status" with only the session. The local getKeepAliveParam
     * sends the same action plus a password.
     */
    private String composeKeepAliveParam(String session) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "get_status");
            jsonObject.put("session", session);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    private String composeGetWifiListParam(String session, String password) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("action", "get_scan_wifi_list");
            jsonObject.put("session", session);
            jsonObject.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Public entry for UDP streaming. It passes a null STUN server and reliable=false, which the
     * UDP branch never reads.
     */
    public String getUdpStreamingParam(boolean enable, String session, String password, String uri) {
        return getLiveStreamingParam(enable, session, password, "p2p_udp", uri, null, false);
    }

    /**
     * Public entry for ICE streaming. It passes a null uri, which the ICE branch never reads.
     */
    public String getIceStreamingParam(boolean enable, String session, String password, String stunServer, boolean reliable) {
        return getLiveStreamingParam(enable, session, password, "p2p_ice", null, stunServer, reliable);
    }

    /**
     * Shared body for both streaming types. The top level carries action, password and
     * streaming_type, and a nested object is added under a key equal to streamingType. For
     * example, "p2p_udp" adds {"p2p_udp":{enable,resolution,servers}}.
     */
    private String getLiveStreamingParam(boolean enable, String session, String password, String streamingType, String uri,
                                         String stunServer, boolean reliable) {
        try {
            JSONObject baseInfo = new JSONObject();
            baseInfo.put("action", "video_streaming");
            // Only a stop (enable false) includes the session. A start sends none, so a session
            // passed with enable true is dropped.
            if (!enable) {
                baseInfo.put("session", session);
            }
            baseInfo.put("password", password);
            baseInfo.put("streaming_type", streamingType);
            // Only "p2p_udp" and "p2p_ice" get a nested object. Any other type yields just the
            // top-level fields.
            if (streamingType.equals("p2p_udp")) {
                JSONObject udpInfo = getUdpStreamingParam(enable, uri);
                baseInfo.put("p2p_udp", udpInfo);
            } else if (streamingType.equals("p2p_ice")) {
                JSONObject iceInfo = getIceStreamingParam(enable, stunServer, reliable);
                baseInfo.put("p2p_ice", iceInfo);
            }
            return baseInfo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached only when put throws. Unlike the compose helpers, this returns null instead of a
        // partial body.
        return null;
    }

    /**
     * Local keep-alive body with action "get_status", session and password. It returns null if
     * JSON building fails.
     */
    public String getKeepAliveParam(String session, String password) {
        String param = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "get_status");
            jsonObject.put("session", session);
            jsonObject.put("password", password);
            param = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Body that asks for the motor angle with action "get_motor_angle", needing only the password.
     */
    public String getRotorAngleParam(String password) {
        String param = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "get_motor_angle");
            jsonObject.put("password", password);
            param = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Builds a rotor_control move. The pan, tile and zoom values are written as given, with no
     * range check.
     */
    public String getRotorControlParam(String password, boolean isPanAbsolute, int pan, int tile, int zoom) {
        String param = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "rotor_control");
            jsonObject.put("password", password);
            // In absolute mode the same pan value is written twice, under "pan_absolute" and
            // "pan". For example, pan 30 absolute gives {"pan_absolute":30,"pan":30,...}, while
            // relative mode sends only "pan":30.
            if (isPanAbsolute) {
                jsonObject.put("pan_absolute", pan);
            }
            jsonObject.put("pan", pan);
            jsonObject.put("tile", tile);
            jsonObject.put("zoom", zoom);
            param = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Same rotor_control action, but "pan" holds the string "Home" instead of a number, with tile
     * and zoom as ints.
     */
    public String getPanHomeParam(String password, int tile, int zoom) {
        String param = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "rotor_control");
            jsonObject.put("password", password);
            jsonObject.put("pan", "Home");
            jsonObject.put("tile", tile);
            jsonObject.put("zoom", zoom);
            param = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Nested ICE object with a fixed "wqvga" resolution. It holds a one-element "servers" array
     * whose entry carries reliable and the stunServer string as "credential". It returns null if
     * put throws.
     */
    private JSONObject getIceStreamingParam(boolean enable, String stunServer, boolean reliable) {
        JSONObject iceInfo = null;
        try {
            iceInfo = new JSONObject();
            iceInfo.put("enable", enable);
            iceInfo.put("resolution", "wqvga");
            JSONObject stun = new JSONObject();
            stun.put("reliable", reliable);
            stun.put("credential", stunServer);
            JSONArray stunArr = new JSONArray();
            stunArr.put(stun);
            iceInfo.put("servers", stunArr);
        } catch (JSONException e) {
            e.printStackTrace();
            iceInfo = null;
        }
        return iceInfo;
    }

    /**
     * Nested UDP object with a fixed "wqvga" resolution and a one-element "servers" array holding
     * {"url": uri}. It returns null if put throws.
     */
    private JSONObject getUdpStreamingParam(boolean enable, String uri) {
        JSONObject udpInfo = null;
        try {
            udpInfo = new JSONObject();
            udpInfo.put("enable", enable);
            udpInfo.put("resolution", "wqvga");
            JSONObject udp = new JSONObject();
            udp.put("url", uri);
            JSONArray urlArr = new JSONArray();
            urlArr.put(udp);
            udpInfo.put("servers", urlArr);
        } catch (JSONException e) {
            e.printStackTrace();
            udpInfo = null;
        }
        return udpInfo;
    }



    /**
     * Static form of getIceStreamingParam. It builds the same ICE streaming body without needing
     * an instance or context.
     */
    public static String getIceStreamingParamStatic(boolean enable, String session, String password, String stunServer, boolean reliable) {
        return getLiveStreamingParamStatic(enable, session, password, "p2p_ice", null, stunServer, reliable);
    }

    /**
     * Static form of getLiveStreamingParam with the same rules: session only when enable is false,
     * a nested object keyed by the streaming type, and null if JSON building fails.
     */
    private static String getLiveStreamingParamStatic(boolean enable, String session, String password, String streamingType, String uri,String stunServer, boolean reliable) {
        try {
            JSONObject baseInfo = new JSONObject();
            baseInfo.put("action", "video_streaming");
            if (!enable) {
                baseInfo.put("session", session);
            }
            baseInfo.put("password", password);
            baseInfo.put("streaming_type", streamingType);
            if (streamingType.equals("p2p_udp")) {
                JSONObject udpInfo = getUdpStreamingParamStatic(enable, uri);
                baseInfo.put("p2p_udp", udpInfo);
            } else if (streamingType.equals("p2p_ice")) {
                JSONObject iceInfo = getIceStreamingParamStatic(enable, stunServer, reliable);
                baseInfo.put("p2p_ice", iceInfo);
            }
            return baseInfo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Static form of getKeepAliveParam, giving action get_status with session and password.
     */
    public static String getKeepAliveParamStatic(String session, String password) {
        String param = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "get_status");
            jsonObject.put("session", session);
            jsonObject.put("password", password);
            param = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Static form of getRotorAngleParam.
     */
    public static String getRotorAngleParamStatic(String password) {
        String param = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "get_motor_angle");
            jsonObject.put("password", password);
            param = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Static form of getRotorControlParam. In absolute mode pan is again written under both
     * "pan_absolute" and "pan".
     */
    public static String getRotorControlParamStatic(String password, boolean isPanAbsolute,
                                                    int pan, int tile, int zoom) {
        String param = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "rotor_control");
            jsonObject.put("password", password);
            if (isPanAbsolute) {
                jsonObject.put("pan_absolute", pan);
            }
            jsonObject.put("pan", pan);
            jsonObject.put("tile", tile);
            jsonObject.put("zoom", zoom);
            param = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Static form of getPanHomeParam, sending the string "Home" as pan.
     */
    public static String getPanHomeParamStatic(String password, int tile, int zoom) {
        String param = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("action", "rotor_control");
            jsonObject.put("password", password);
            jsonObject.put("pan", "Home");
            jsonObject.put("tile", tile);
            jsonObject.put("zoom", zoom);
            param = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return param;
    }

    /**
     * Static form of the nested UDP builder, with the same one-element servers array and fixed
     * resolution.
     */
    private static JSONObject getUdpStreamingParamStatic(boolean enable, String uri) {
        JSONObject udpInfo = null;
        try {
            udpInfo = new JSONObject();
            udpInfo.put("enable", enable);
            udpInfo.put("resolution", "wqvga");
            JSONObject udp = new JSONObject();
            udp.put("url", uri);
            JSONArray urlArr = new JSONArray();
            urlArr.put(udp);
            udpInfo.put("servers", urlArr);
        } catch (JSONException e) {
            e.printStackTrace();
            udpInfo = null;
        }
        return udpInfo;
    }

    /**
     * Static form of the nested ICE builder, with the same one-element servers array and fixed
     * resolution.
     */
    private static JSONObject getIceStreamingParamStatic(boolean enable, String stunServer, boolean reliable) {
        JSONObject iceInfo = null;
        try {
            iceInfo = new JSONObject();
            iceInfo.put("enable", enable);
            iceInfo.put("resolution", "wqvga");
            JSONObject stun = new JSONObject();
            stun.put("reliable", reliable);
            stun.put("credential", stunServer);
            JSONArray stunArr = new JSONArray();
            stunArr.put(stun);
            iceInfo.put("servers", stunArr);
        } catch (JSONException e) {
            e.printStackTrace();
            iceInfo = null;
        }
        return iceInfo;
    }


}
