/*
 * Turns camera HTTP and streaming response bodies into broadcast Intents keyed by the request's
 * action string. processResponse is the dispatcher: it picks a per-action parser, and each parser
 * either builds a success Intent with the fields the caller needs or falls back to a "fail"
 * Intent. There are two failure builders. processFailResponse copies error fields out of the body,
 * and parseErrorResponse fills fixed values. Bodies are read either with org.json directly or by
 * binding them to entity classes through a Jackson-backed JsonParser. A single instance is shared
 * through getInstance.
 */
package com.altara.FusionHome.cam;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.altara.FusionHome.entity.KeepAliveResponse;
import com.altara.FusionHome.entity.StatusResponse;
import com.altara.FusionHome.entity.VideoStreamingResponse;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.jackson2.JacksonFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class CamResponseHelper {
    private static final String TAG = "CamResponseHelper";

    /**
     * Used as the "code" extra when the HTTP exchange itself worked but the body reported a
     * failure or could not be understood.
     */
    public static final int ERR_CODE_RECV_OK = 200;

    /**
     * Error number paired with ERR_MSG_INVALID_ARG whenever a body cannot be parsed or its
     * contents do not fit the request, for example the wrong stream type.
     */
    public static final int ERR_CODE_INVALID_ARG = 9;
    public static final String ERR_MSG_INVALID_ARG = "Invalid argument";

    private static CamResponseHelper sCamResponseHelper = null;

    private Context mContext;

    /**
     * Lazily creates the shared instance. Only the context from the first call is kept, and later
     * calls return the same object whatever context they pass.
     */
    public static CamResponseHelper getInstance(Context context) {
        if(sCamResponseHelper == null) {
            sCamResponseHelper = new CamResponseHelper(context);
        }

        return sCamResponseHelper;
    }

    protected CamResponseHelper(Context context) {
        mContext = context;
    }


    /**
     * Chooses a parser by exact action string and returns its Intent. STOP_STREAMING and any
     * unlisted action return null, so callers must allow for no broadcast. GET_ROTOR_ANGLE and
     * SET_ROTOR_CONTROL go to the overloads that take the code, so the result carries the "code"
     * extra.
     */
    protected Intent processResponse(String action, int code, String message) {
        Intent intent = null;

        switch (action) {
            case "action.HTTP.SETUP_SET_WIFI_AP":
                intent = parseResponse(action, code, message);
                break;
            case "action.HTTP.SETUP_DELETE_CAM_SESSION":
                intent = parseResponse(action, code, message);
                break;
            case "action.HTTP.SETUP_GET_WIFI_LIST":
                intent = parseWifiListResponse(action, code, message);
                break;
            case "action.HTTP.SETUP_KEEP_CAM_SESSION_ALIVE":
                intent = parseWifiKeepAliveResponse(action, code, message);
                break;
            case "action.HTTP.SETUP_GET_CAM_SESSION":
                intent = parseLoginAPResponse(action, code, message);
                break;
            case "action.local.action.HTTP.START_STREAMING":
                intent = parseUdpStreamingResponse(action, code, message);
                break;
            case "action.local.action.HTTP.KEEP_ALIVE":
                intent = parsekeepPlayBackAliveResponse(action, code, message);
                break;
            case "action.local.action.HTTP.GET_ROTOR_ANGLE":
                intent = parseRotorAngleResponse(action, code, message);
                break;
            case "action.local.action.HTTP.SET_ROTOR_CONTROL":
                intent = parseRotorControlResponse(action, code, message);
                break;
            case "action.local.action.HTTP.STOP_STREAMING":
                break;
            default:
                Log.w(TAG, "processResponse: unhandled response - " + action);
                break;
        }

        return intent;
    }

    /**
     * Builds a "fail" Intent carrying the given status code. It then copies error, error_code,
     * description and error_page from the body, each only when that key is present.
     */
    protected Intent processFailResponse(String action, int httpStatus, String message) {
        Log.d(TAG, "processFailResponse: action=" + action + ", code=" + httpStatus +
            ", message=" + message);
        Intent intent = new Intent(action);
        intent.putExtra("status", "fail");
        intent.putExtra("code", httpStatus);

        // A null or non-JSON body leaves only status and code. A key holding a value that getInt
        // cannot convert throws, so only the extras copied before it remain.
        if(message != null) {
            try {
                JSONObject jsonObject = new JSONObject(message);

                if(jsonObject.has("error")) {
                    intent.putExtra("error",
                            jsonObject.getInt("error"));
                }

                if(jsonObject.has("error_code")) {
                    intent.putExtra("error_code",
                            jsonObject.getInt("error_code"));
                }

                if(jsonObject.has("description")) {
                    intent.putExtra("description",
                            jsonObject.getString("description"));
                }

                if(jsonObject.has("error_page")) {
                    intent.putExtra("error_page",
                            jsonObject.getString("error_page"));
                }
            } catch (JSONException e) {
                Log.e(TAG, "processFailResponse: failed - " + e);
            }
        }

        return intent;
    }

    /**
     * Returns true only when the body parses as a JSON object whose "status" equals "success". A
     * null body, broken JSON or a missing status all end in false rather than an exception.
     */
    private boolean isResponseSuccess(String response) {
        String status;

        try {
            JSONObject jsonObject = new JSONObject(response);
            status = jsonObject.getString("status");
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            return false;
        }

        return status.equals("success");
    }

    /**
     * Generic success path: the raw body is forwarded whole in the "message" extra for the
     * receiver to read.
     */
    private Intent parseResponse(String action, int code, String message) {
        Intent intent = new Intent(action);

        try {
            if(isResponseSuccess(message)) {
                Log.d(TAG, "parseLoginAp - body= " + message);
                intent.putExtra("status", "success");
                intent.putExtra("code", code);
                intent.putExtra("message", message);
            } else {
                // A well-formed response whose status is not "success" keeps the real HTTP code.
                // Only unexpected exceptions below report -1.
                return processFailResponse(action, code, message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return processFailResponse(action, -1, message);
        }

        return intent;
    }

    /**
     * Same as parseResponse, but the body must also carry "wifi_list", which is copied out as a
     * string.
     */
    private Intent parseWifiListResponse(String action, int code, String message) {
        Intent intent = new Intent(action);
        JSONObject jsonObject;

        try {
            if(isResponseSuccess(message)) {
                jsonObject = new JSONObject(message);
                Log.d(TAG, "parseLoginAp - body= " + message);
                intent.putExtra("status", "success");
                intent.putExtra("code", code);
                intent.putExtra("message", message);
                // A missing wifi_list throws JSONException here, so the whole reply becomes a fail
                // Intent with code -1 even though the status was success.
                intent.putExtra("wifi_list", jsonObject.getString("wifi_list"));

            } else {
                return processFailResponse(action, code, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return processFailResponse(action, -1, message);
        }

        return intent;
    }

    /**
     * Binds the body to KeepAliveResponse and copies its ssid, signal, standby and angle on
     * success. Unlike parsekeepPlayBackAliveResponse it adds no "code" extra.
     */
    public Intent parseVideoKeepAliveResponse(String action, String responseContent) {
        Intent intent;
        try {
            JsonFactory jfactory = new JacksonFactory();
            JsonParser jparser = jfactory.createJsonParser(responseContent);
            KeepAliveResponse response = jparser.parse(KeepAliveResponse.class);
            String responseStatus = response.getStatus();
            // A body without "status" makes this equals call throw. The catch then reports the
            // reply as invalid argument instead of a device error.
            if (responseStatus.equals("fail")) {
                intent = parseErrorResponse(action, ERR_CODE_RECV_OK, response.getError(), response.getDescription());
            } else {
                intent = new Intent(action);
                intent.putExtra("status", response.getStatus());
                intent.putExtra("ssid", response.getSsid());
                intent.putExtra("signal", response.getSignal());
                intent.putExtra("standby", response.isStandby());
                intent.putExtra("angle", response.getAngle());
            }
        } catch (Exception e) {
            e.printStackTrace();
            intent = parseErrorResponse(action, ERR_CODE_RECV_OK, ERR_CODE_INVALID_ARG, ERR_MSG_INVALID_ARG);
        }

        return intent;
    }

    /**
     * Success path is like parseResponse. An "error" number is still forwarded when present, so a
     * reply can be "success" and carry an error value at once.
     */
    private Intent parseWifiKeepAliveResponse(String action, int code, String message) {
        Intent intent = new Intent(action);
        JSONObject jsonObject;

        try {
            if(isResponseSuccess(message)) {
                jsonObject = new JSONObject(message);
                Log.d(TAG, "parseLoginAp - body= " + message);
                intent.putExtra("status", "success");
                intent.putExtra("code", code);
                intent.putExtra("message", message);
                if (jsonObject.has("error"))
                {
                    intent.putExtra("error",
                            jsonObject.getInt("error"));
                }

            } else {
                return processFailResponse(action, code, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return processFailResponse(action, -1, message);
        }

        return intent;
    }

    /**
     * Login to the camera's access point. All three of session, device_name and server_type are
     * required, and device_name is exposed as the "camId" extra.
     */
    private Intent parseLoginAPResponse(String action, int code, String message) {
        Intent intent = new Intent(action);
        JSONObject jsonObject;

        try {
            if(isResponseSuccess(message)) {
                jsonObject = new JSONObject(message);
                // Any of these three keys missing throws JSONException. That turns a successful
                // status into a fail Intent with code -1.
                String session = jsonObject.getString("session");
                String camId = jsonObject.getString("device_name");
                String serverType = jsonObject.getString("server_type");

                Log.d(TAG, "parseLoginAp - body= " + message);

                intent.putExtra("status", "success");
                intent.putExtra("code", code);
                intent.putExtra("message", message);
                intent.putExtra("session", session);
                intent.putExtra("camId", camId);
                intent.putExtra("serverType", serverType);
            } else {
                return processFailResponse(action, code, message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return processFailResponse(action, -1, message);
        }

        return intent;
    }

    /**
     * Accepts only "p2p_udp" replies whose enable flag matches the request. START_STREAMING needs
     * enable true and STOP_STREAMING needs it false.
     */
    public Intent parseUdpStreamingResponse(String action, int code, String output) {
        Intent intent;
        try {
            JsonFactory jfactory = new JacksonFactory();
            JsonParser jparser = jfactory.createJsonParser(output);
            VideoStreamingResponse response = jparser.parse(VideoStreamingResponse.class);
            if (response.getType().equals("p2p_udp")) {
                // Example: a START_STREAMING reply with enable false falls to the else branch and
                // yields error 9, "Invalid argument".
                if ((action.equals("action.local.action.HTTP.START_STREAMING") && response.isEnable())
                        || (action.equals("action.local.action.HTTP.STOP_STREAMING") && !response.isEnable())) {
                    // The device's own "fail" status is checked only after type and enable match.
                    // A failed reply with a mismatched flag is therefore reported as invalid
                    // argument, not with the device's error.
                    if (response.getStatus().equals("fail")) {
                        intent = parseErrorResponse(action, ERR_CODE_RECV_OK, response.getError(), response.getDescription());
                    } else {
                        intent = new Intent(action);
                        intent.putExtra("status", response.getStatus());
                        intent.putExtra("session", response.getSession());
                        intent.putExtra("url", response.getUrl());
                        intent.putExtra("code", code);
                    }
                } else {
                    intent = parseErrorResponse(action, ERR_CODE_RECV_OK, ERR_CODE_INVALID_ARG, ERR_MSG_INVALID_ARG);
                }
            } else {
                intent = parseErrorResponse(action, ERR_CODE_RECV_OK, ERR_CODE_INVALID_ARG, ERR_MSG_INVALID_ARG);
            }
        } catch (Exception e) {
            e.printStackTrace();
            intent = parseErrorResponse(action, ERR_CODE_RECV_OK, ERR_CODE_INVALID_ARG, ERR_MSG_INVALID_ARG);
        }
        return intent;
    }

    /**
     * The broadcast action is chosen by the reply's enable flag, not by the caller. Status is
     * checked before the "p2p_ice" type, so a failed reply keeps the device's error whatever its
     * type.
     */
    public Intent parseIceStreamingResponse(String output) {
        Intent intent;
        // Stays empty if parsing throws before the enable flag is read, and the error Intent from
        // the catch then has this action.
        String action = "";
        try {
            JsonFactory jfactory = new JacksonFactory();
            JsonParser jparser = jfactory.createJsonParser(output);
            VideoStreamingResponse response = jparser.parse(VideoStreamingResponse.class);
            if (response.isEnable()) {
                action = "com.altara.FusionHome.public.action.XMPP.START_STREAMING";
            } else {
                action = "com.altara.FusionHome.public.action.XMPP.STOP_STREAMING";
            }
            if (response.getStatus().equals("fail")) {
                intent = parseErrorResponse(action, ERR_CODE_RECV_OK, response.getError(), response.getDescription());
            } else {
                if (response.getType().equals("p2p_ice")) {
                    intent = new Intent(action);
                    intent.putExtra("status", response.getStatus());
                    intent.putExtra("session", response.getSession());
                    intent.putExtra("reliable", response.isReliable());
                    intent.putExtra("credential", response.getCredential());
                } else {
                    intent = parseErrorResponse(action, ERR_CODE_RECV_OK, ERR_CODE_INVALID_ARG, ERR_MSG_INVALID_ARG);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            intent = parseErrorResponse(action, ERR_CODE_RECV_OK, ERR_CODE_INVALID_ARG, ERR_MSG_INVALID_ARG);
        }
        return intent;
    }


    /**
     * Same mapping as parseVideoKeepAliveResponse, plus the request's HTTP code on success.
     */
    public Intent parsekeepPlayBackAliveResponse(String action, int code, String responseContent) {
        Intent intent;
        try {
            JsonFactory jfactory = new JacksonFactory();
            JsonParser jparser = jfactory.createJsonParser(responseContent);
            KeepAliveResponse response = jparser.parse(KeepAliveResponse.class);
            String responseStatus = response.getStatus();
            if (responseStatus.equals("fail")) {
                intent = parseErrorResponse(action, ERR_CODE_RECV_OK,
                        response.getError(), response.getDescription());
            } else {
                intent = new Intent(action);
                intent.putExtra("status", response.getStatus());
                intent.putExtra("ssid", response.getSsid());
                intent.putExtra("signal", response.getSignal());
                intent.putExtra("standby", response.isStandby());
                intent.putExtra("angle", response.getAngle());
                intent.putExtra("code", code);
            }
        } catch (Exception e) {
            e.printStackTrace();
            intent = parseErrorResponse(action, ERR_CODE_RECV_OK,
                    ERR_CODE_INVALID_ARG, ERR_MSG_INVALID_ARG);
        }

        return intent;
    }

    /**
     * Gets status and error fields from the StatusResponse binding. The "angle" comes from a
     * second org.json parse of the same body.
     */
    public Intent parseRotorAngleResponse(String action, String response) {
        JSONObject jsonObject;
        try {
            JsonFactory jfactory = new JacksonFactory();
            JsonParser jparser = jfactory.createJsonParser(response);
            StatusResponse statusResponse = jparser.parse(StatusResponse.class);
            String status = statusResponse.getStatus();
            if (status.equals("fail")) {
                return parseErrorResponse(action, ERR_CODE_RECV_OK, statusResponse.getError(), statusResponse.getDescription());
            } else {
                jsonObject = new JSONObject(response);
                // A body with a success status but no integer "angle" throws JSONException. This
                // parser then returns null rather than a fail Intent.
                int angle = jsonObject.getInt("angle");
                Intent intent = new Intent(action);
                intent.putExtra("status", status);
                intent.putExtra("angle", angle);

                return intent;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same as the two-argument overload, but it also records the HTTP code on success.
     * processResponse uses this one.
     */
    public Intent parseRotorAngleResponse(String action, int code, String response) {
        JSONObject jsonObject;
        try {
            JsonFactory jfactory = new JacksonFactory();
            JsonParser jparser = jfactory.createJsonParser(response);
            StatusResponse statusResponse = jparser.parse(StatusResponse.class);
            String status = statusResponse.getStatus();
            if (status.equals("fail")) {
                return parseErrorResponse(action, ERR_CODE_RECV_OK,
                        statusResponse.getError(), statusResponse.getDescription());
            } else {
                jsonObject = new JSONObject(response);
                int angle = jsonObject.getInt("angle");
                Intent intent = new Intent(action);
                intent.putExtra("status", status);
                intent.putExtra("angle", angle);
                intent.putExtra("code", code);

                return intent;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Only the status matters on success. Any parse exception gives null instead of an error
     * Intent, so callers must check for null.
     */
    public Intent parseRotorControlResponse(String action, int code, String response) {
        Intent intent;

        try {
            JsonFactory jfactory = new JacksonFactory();
            JsonParser jparser = jfactory.createJsonParser(response);
            StatusResponse statusResponse = jparser.parse(StatusResponse.class);

            String status = statusResponse.getStatus();

            if (status.equals("fail")) {
                intent = parseErrorResponse(action, ERR_CODE_RECV_OK,
                        statusResponse.getError(), statusResponse.getDescription());
            } else {
                intent = new Intent(action);
                intent.putExtra("status", status);
                intent.putExtra("code", code);
            }
        } catch (Exception e) {
            e.printStackTrace();
            intent = null;
        }

        return intent;
    }

    /**
     * Same as the overload above without the "code" extra. It also returns null on any parse
     * exception.
     */
    public Intent parseRotorControlResponse(String action, String response) {
        Intent intent;

        try {
            JsonFactory jfactory = new JacksonFactory();
            JsonParser jparser = jfactory.createJsonParser(response);
            StatusResponse statusResponse = jparser.parse(StatusResponse.class);

            String status = statusResponse.getStatus();

            if (status.equals("fail")) {
                intent = parseErrorResponse(action, ERR_CODE_RECV_OK,
                        statusResponse.getError(), statusResponse.getDescription());
            } else {
                intent = new Intent(action);
                intent.putExtra("status", status);
            }
        } catch (Exception e) {
            e.printStackTrace();
            intent = null;
        }

        return intent;
    }

    /**
     * Success when the body's cameraId matches the expected camId. Otherwise it builds a fail
     * Intent with code -1, error 0 and no description.
     */
    public Intent parseLocalInfoResponse(String action, String response, String camId) {
        Intent intent;
        boolean result;

        result = parseLocalInfoResponse(response, camId);
        if(result) {
            intent = new Intent(action);
            intent.putExtra("status", "success");
            intent.putExtra("camId", camId);
        } else {
            intent = parseErrorResponse(action, -1, 0, null);
        }

        return intent;
    }

    /**
     * Compares the body's "cameraId" to camId exactly, so case matters. A missing key, broken JSON
     * or a null camId all return false.
     */
    public boolean parseLocalInfoResponse(String response,  String camId) {
        JSONObject jsonObject;
        String cameraId;

        try {
            jsonObject = new JSONObject(response);
            cameraId = jsonObject.getString("cameraId");

            if(cameraId != null && cameraId.equals(camId)) {
                return true;
            } else {
                Log.e(TAG, "parseLocalInfoResponse: camId not match, cameraId=" + cameraId + ", camId=" + camId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Uses the same extra keys as processFailResponse (status, code, error, description).
     * Receivers can read either kind of failure the same way.
     */
    public Intent parseErrorResponse(String broadcast, int statusCode, int errorCode, String errMessage) {
        Intent intent = new Intent();
        intent.setAction(broadcast);
        intent.putExtra("status", "fail");
        intent.putExtra("code", statusCode);
        intent.putExtra("error", errorCode);
        intent.putExtra("description", errMessage);

        return intent;
    }
}
