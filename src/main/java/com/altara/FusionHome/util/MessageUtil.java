/*
 * Turns the app's numeric error codes into user-facing text and shows that text as dialogs and
 * toasts. getErrorMessage is the hub: it maps each code to a string resource, and by default adds
 * the code itself as a suffix. Every int-taking helper below first passes its code through it,
 * then hands the text to a dialog builder or Toast. All members are static and the class keeps no
 * state besides the log tag, so the helpers can be called in any order. Each helper needs a
 * Context that can resolve the app's string resources.
 */
package com.altara.FusionHome.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.altara.FusionHome.R;

/**
 * Static-only holder; the code constants double as case labels in getErrorMessage, so every value
 * used there must differ from all the others or the switch will not compile.
 */
public class MessageUtil {
    /**
     * Log tag shared by showToast and getErrorMessage; it is not final, so assigning it elsewhere
     * would change the tag for every later log line.
     */
    private static String TAG = "ErrorLogHelper";

    /**
     * User Event Log Definition
     */
    public static final int ERR_LOGIN_INCORRECT_CREDENTIAL = 201;
    /**
     * Has no case in getErrorMessage, so it resolves to the default "error" text, e.g. "error
     * (e202)".
     */
    public static final int ERR_LOGIN_EMAIL_NOT_EXIST = 202;
    public static final int ERR_LOGIN_NO_NETWORK = 203;
    /**
     * Maps to its own upgrade message rather than the shared login failure text.
     */
    public static final int ERR_LOGIN_FORCE_UPGRADE = 204;
    /**
     * Shares err_login_unsuccessful with 207, 209 and 211; the matching timeouts 206, 208, 210 and
     * 212 share err_login_timeout.
     */
    public static final int ERR_LOGIN_LOGIN_FAIL = 205;
    public static final int ERR_LOGIN_LOGIN_TIMEOUT = 206;
    public static final int ERR_LOGIN_INFO_FAIL = 207;
    public static final int ERR_LOGIN_INFO_TIMEOUT = 208;
    public static final int ERR_LOGIN_ACCOUNT_FAIL = 209;
    public static final int ERR_LOGIN_ACCOUNT_TIMEOUT = 210;
    public static final int ERR_LOGIN_XMPP_FAIL = 211;
    public static final int ERR_LOGIN_XMPP_TIMEOUT = 212;
    public static final int ERR_LOGIN_MISSING_CREDENTIAL = 213;
    /**
     * Has no case in getErrorMessage and falls to the default text.
     */
    public static final int ERR_LOGIN_GENERAL_TIMEOUT = 214;
    /**
     * Codes 215 through 218 have no case in getErrorMessage, so each yields "error" plus its code
     * suffix.
     */
    public static final int ERR_LOGIN_GET_ACCOUNT_LIST_FAIL = 215;
    public static final int ERR_LOGIN_GET_ACCOUNT_LIST_TIMEOUT = 216;
    public static final int ERR_LOGIN_SWITCH_ACCOUNT_FAIL = 217;
    public static final int ERR_LOGIN_SWITCH_ACCOUNT_TIMEOUT = 218;
    /**
     * Shares the cookie-expired message with ERR_GENERAL_COOKIE_EXPIRED (919).
     */
    public static final int ERR_LOGIN_COOKIE_EXPIRED = 219;
    public static final int ERR_LOGIN_SHARED_ACCOUNT_REMOVED = 220;

    /**
     * General Error Log
     */
    public static final int ERR_GENERAL_NETWORK_ISSUE = 901;
    public static final int ERR_GENERAL_CLIENT_ERROR = 904;
    public static final int ERR_GENERAL_SERVER_ERROR = 905;
    public static final int ERR_GENERAL_COOKIE_EXPIRED = 919;
    /**
     * The constants in this group are not in numeric order. 902 and 903 fall under the generic
     * operation-unsuccessful text together with 904 and 905.
     */
    public static final int ERR_GENERAL_NO_XMPP_RESPONSE_FROM_CAM = 902;
    public static final int ERR_GENERAL_NO_HTTP_RESPONSE_FROM_CAM = 903;

    /**
     * WiFi Setup Error Log
     */
    public static final int ERR_WIFI_SETUP_DOMAIN_NOT_MATCH = 101;
    public static final int ERR_WIFI_SETUP_MONITOR_NOT_REGISTERED = 103;
    public static final int ERR_WIFI_SETUP_MONITOR_NO_SUBSCRIBER = 104;
    public static final int ERR_WIFI_SETUP_MONITOR_NO_SERVICES = 105;
    public static final int ERR_WIFI_SETUP_EMAIL_USED = 106;
    public static final int ERR_WIFI_SETUP_MONITOR_SUSPENDED = 107;
    public static final int ERR_WIFI_SETUP_VIDEO_SERVER = 108;
    public static final int ERR_WIFI_SETUP_CONNECT_FAIL = 111;
    public static final int ERR_WIFI_SETUP_GET_SESSION_FAIL = 112;
    public static final int ERR_WIFI_SETUP_GET_SESSION_TIMEOUT = 113;
    public static final int ERR_WIFI_SETUP_GET_WIFI_LIST_FAIL = 114;
    public static final int ERR_WIFI_SETUP_GET_WIFI_LIST_TIMEOUT = 115;
    public static final int ERR_WIFI_SETUP_KEEP_ALIVE_FAIL = 121;
    public static final int ERR_WIFI_SETUP_SET_MONITOR_WIFI_FAIL = 122;
    public static final int ERR_WIFI_SETUP_SET_MONITOR_WIFI_TIMEOUT = 123;
    /**
     * Maps to the cannot-resume-network text, so its code and message refer to the same step.
     */
    public static final int ERR_WIFI_SETUP_RESUME_NETWORK = 130;
    public static final int ERR_WIFI_SETUP_MONITOR_RESCANNED = 131;
    public static final int ERR_WIFI_SETUP_CREATE_ACCOUNT_FAIL = 140;
    public static final int ERR_WIFI_SETUP_CREATE_ACCOUNT_TIMEOUT = 141;
    public static final int ERR_WIFI_SETUP_ADD_DEVICE_FAIL = 142;
    public static final int ERR_WIFI_SETUP_ADD_DEVICE_TIMEOUT = 143;
    public static final int ERR_WIFI_SETUP_CONFIG_MONITOR_FAIL = 144;
    public static final int ERR_WIFI_SETUP_CONFIG_MONITOR_TIMEOUT = 145;
    /**
     * 119 falls in the 1xx setup range although it is declared last; it maps to the not-supported
     * text.
     */
    public static final int ERR_WIFI_SETUP_MONITOR_NOT_SUPPORT = 119;
    /**
     * Has an explicit case mapping to the setup other-error text, unlike unknown codes, which get
     * the bare default "error".
     */
    public static final int ERR_WIFI_SETUP_OTHER_ERROR = 199;

    /**
     * Invitation Error Log
     */
    public static final int ERR_NTF_NEED_LOGIN = 230;
    public static final int ERR_NTF_WRONG_ACCOUNT = 231;

    /**
     * Streaming Session Error Log
     */
    public static final int ERR_LIVE_GET_MONITOR_INFO = 307;
    public static final int ERR_LIVE_NO_STREAMING_SESSION = 308;
    public static final int ERR_LIVE_LOCAL_KEEP_ALIVE_TIMEOUT = 311;
    public static final int ERR_LIVE_PUBLIC_KEEP_ALIVE_TIMEOUT = 312;
    public static final int ERR_LIVE_LOCAL_KEEP_ALIVE_FAIL = 313;
    public static final int ERR_LIVE_PUBLIC_KEEP_ALIVE_FAIL = 314;

    /**
     * The calibration codes get separate fail and timeout texts.
     */
    public static final int ERR_MONITOR_CALIBRATE_PANNING_FAIL = 701;
    public static final int ERR_MONITOR_CALIBRATE_PANNING_TIMEOUT = 702;

    public static final int ERR_LIVE_LOCAL_START_TIMEOUT = 301;
    public static final int ERR_LIVE_PUBLIC_START_TIMEOUT = 302;
    public static final int ERR_LIVE_LOCAL_START_FAIL = 303;
    public static final int ERR_LIVE_PUBLIC_START_FAIL = 304;

    public static final int ERR_LIVE_CAM_OFFLINE = 321;
    /**
     * 322 and 422 share the player-exception message.
     */
    public static final int ERR_LIVE_EXOPLAYER_ERROR = 322;
    public static final int ERR_EVENT_EXOPLAYER_ERROR = 422;
    /**
     * Has no case in getErrorMessage and falls to the default text.
     */
    public static final int ERR_LIVE_UDPDATASOURCE_ACCEPT_TIMEOUT = 323;
    public static final int ERR_LIVE_ICE_FAIL = 341;
    public static final int ERR_LIVE_ICE_TIMEOUT = 342;
    public static final int ERR_EVENT_PLAYLIST_OUTDATED = 401;
    /**
     * Has no case in getErrorMessage and falls to the default text.
     */
    public static final int ERR_EVENT_DOWNLOAD_DECRYPTION_KEY = 402;
    public static final int ERR_EVENT_GET_EVENT_INFO = 403;

    /**
     * Pan/Tilt Error Log
     */
    public static final int ERR_LIVE_PAN_NOT_READY = 501;
    public static final int ERR_LIVE_PAN_MONITOR_TIMEOUT = 502;
    public static final int ERR_LIVE_PAN_MONITOR_FAIL = 503;
    public static final int ERR_LIVE_SET_HOME_TIMEOUT = 504;
    public static final int ERR_LIVE_SET_HOME_FAIL = 505;

    /**
     * Push To Talk Error Log
     */

    public static final int ERR_LIVE_PTT_GET_SESSION_TIMEOUT = 511;
    public static final int ERR_LIVE_PTT_GET_SESSION_FAIL = 512;
    public static final int ERR_LIVE_PTT_UPLOAD_AUDIO_FAIL = 513;
    public static final int ERR_LIVE_PTT_NOTIFY_MONITOR_TIMEOUT = 514;
    public static final int ERR_LIVE_PTT_INIT_RECORDER_FAIL = 515;
    public static final int ERR_LIVE_PTT_INIT_FAIL = 516;

    /**
     * Server Related Error Log
     */
    public static final int ERR_SERVER_GET_MONITOR_LIST = 801;
    public static final int ERR_SERVER_GET_ALL_EVENT = 802;
    public static final int ERR_SERVER_GET_MONITOR_EVENT = 803;
    public static final int ERR_SERVER_SET_NFT_ON_OFF = 805;
    public static final int ERR_SERVER_SET_STANDBY = 806;
    public static final int ERR_SERVER_RESEND_EMAIL = 807;
    public static final int ERR_SERVER_ACCEPT_EULA = 808;
    public static final int ERR_SERVER_GET_NFT_LIST = 809;
    public static final int ERR_SERVER_SET_PER_MONITOR_ALERT_CONTROL = 810;


    /**
     * Shows an untitled dialog at once with the mapped message, including the code suffix. Dialogs
     * need a Context that can host a window, such as an Activity.
     */
    public static void showErrorDialog(Context context, int errorCode){
        AlertDialog dialog = getErrorDialog(context, null, getErrorMessage(context, errorCode));
        dialog.show();
    }

    /**
     * Shows a dialog with caller-supplied text, so no error-code lookup or suffix is involved.
     */
    public static void showErrorDialog(Context context, String title, String message){
        AlertDialog dialog = getErrorDialog(context, title, message);
        dialog.show();
    }

    /**
     * Same as the int overload but with a title. The message still carries the "(eNNN)" suffix.
     */
    public static void showErrorDialog(Context context, String title, int errorCode){
        String message = getErrorMessage(context, errorCode);
        AlertDialog dialog = getErrorDialog(context, title, message);
        dialog.show();
    }

    /**
     * Builds the dialog but does not show it, so callers can adjust it first. A null title means
     * no title row is set.
     */
    public static AlertDialog getErrorDialog(Context context, @Nullable String title, String message){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        if (title != null){
            dialogBuilder.setTitle(title);
        }
        // The single neutral OK button has an empty listener. The button click alone closes an
        // AlertDialog, so nothing more is needed there.
        dialogBuilder.setMessage(message).setNeutralButton(context.getString(R.string.btn_common_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
        AlertDialog dialog = dialogBuilder.create();
        return dialog;
    }

    /**
     * Returns an unshown, untitled dialog whose message is the mapped text plus the code suffix.
     */
    public static AlertDialog getErrorDialog(Context context, int errorCode){
        AlertDialog dialog = getErrorDialog(context, null, getErrorMessage(context, errorCode));
        return dialog;
    }

    /**
     * Short toast of the mapped message. For example, 203 gives the no-network text followed by "
     * (e203)".
     */
    public static Toast showToast(Context context, int error){
        return showToast(context, getErrorMessage(context, error));
    }

    public static Toast showToast(Context context, String error){
        return showToast(context, error, Toast.LENGTH_SHORT);
    }

    /**
     * Long-duration variant; the code is resolved through getErrorMessage first, then sent to the
     * String overload.
     */
    public static Toast showLongToast(Context context, int error){
        return showLongToast(context, getErrorMessage(context, error));
    }

    public static Toast showLongToast(Context context, String error){
        return showToast(context, error, Toast.LENGTH_LONG);
    }

    /**
     * Every toast helper ends here. It returns the shown Toast so the caller can cancel it early.
     * The debug log also prints the context's toString.
     */
    public static Toast showToast(Context context, String error, int duration){
        Log.d(TAG, "showToast: error="+error+", context="+context);
        Toast toast = Toast.makeText(context, error, duration);
        toast.show();
        return toast;
    }

    /**
     * Convenience form that always appends the code suffix.
     */
    public static String getErrorMessage(Context context, int errorCode){
        return getErrorMessage(context, errorCode,true);
    }

    /**
     * Resolves a code through the switch to a string resource. Codes without a case get the
     * literal "error", and displayErrorCode controls the suffix. For example, 205 gives the
     * login-unsuccessful text plus " (e205)", while 42 with displayErrorCode false gives just
     * "error".
     */
    public static String getErrorMessage(Context context, int errorCode, boolean displayErrorCode){
        Log.i(TAG, "getErrorMessage , errorCode= " + errorCode);
        // This empty start value is replaced on every path, since the default branch also assigns
        // a value.
        String strMessage = "";
        switch (errorCode) {
            case ERR_LOGIN_MISSING_CREDENTIAL:
                strMessage = context.getString(R.string.err_login_missing_credential);
                break;

            case ERR_LOGIN_INCORRECT_CREDENTIAL:
                strMessage = context.getString(R.string.err_login_incorrect_credential);
                break;
            // Fall-through groups let several codes share one resource. Adding a code to a group
            // changes only which text it gets.
            case ERR_LOGIN_ACCOUNT_FAIL:
            case ERR_LOGIN_LOGIN_FAIL:
            case ERR_LOGIN_INFO_FAIL:
                strMessage = context.getString(R.string.err_login_unsuccessful);
                break;
            case ERR_LOGIN_ACCOUNT_TIMEOUT:
            case ERR_LOGIN_LOGIN_TIMEOUT:
            case ERR_LOGIN_INFO_TIMEOUT:
                strMessage = context.getString(R.string.err_login_timeout);
                break;
            // Both cookie codes, 219 and 919, share one message.
            case ERR_LOGIN_COOKIE_EXPIRED:
            case ERR_GENERAL_COOKIE_EXPIRED:
                strMessage = context.getString(R.string.err_common_cookie_expired);
                break;
            case ERR_LOGIN_SHARED_ACCOUNT_REMOVED:
                strMessage = context.getString(R.string.err_login_shared_account_removed);
                break;
            case ERR_LOGIN_XMPP_FAIL:
                strMessage = context.getString(R.string.err_login_unsuccessful);
                break;
            case ERR_LOGIN_XMPP_TIMEOUT:
                strMessage = context.getString(R.string.err_login_timeout);
                break;
            case ERR_LOGIN_FORCE_UPGRADE:
                strMessage = context.getString(R.string.err_login_force_upgrade);
                break;
            case ERR_NTF_NEED_LOGIN:
                strMessage = context.getString(R.string.err_ntf_need_login);
                break;
            case ERR_NTF_WRONG_ACCOUNT:
                strMessage = context.getString(R.string.err_ntf_wrong_account);
                break;
            case ERR_LIVE_LOCAL_KEEP_ALIVE_TIMEOUT:
            case ERR_LIVE_PUBLIC_KEEP_ALIVE_TIMEOUT:
                strMessage = context.getString(R.string.err_live_keep_alive_timeout);
                break;
            // This group mixes timeouts from several features with plain network failures; all of
            // them show the no-network text.
            case ERR_LIVE_PTT_GET_SESSION_TIMEOUT:
            case ERR_LIVE_PAN_MONITOR_TIMEOUT:
            case ERR_LIVE_SET_HOME_TIMEOUT:
            case ERR_LIVE_PTT_NOTIFY_MONITOR_TIMEOUT:
            case ERR_GENERAL_NETWORK_ISSUE:
            case ERR_LOGIN_NO_NETWORK:
                strMessage = context.getString(R.string.err_common_no_network);
                break;
            case ERR_LIVE_LOCAL_KEEP_ALIVE_FAIL:
            case ERR_LIVE_PUBLIC_KEEP_ALIVE_FAIL:
                strMessage = context.getString(R.string.err_live_keep_alive_fail);
                break;
            case ERR_WIFI_SETUP_CONNECT_FAIL:
                strMessage = context.getString(R.string.err_setup_connect_monitor_ap_fail);
                break;
            case ERR_WIFI_SETUP_GET_SESSION_FAIL:
            case ERR_WIFI_SETUP_GET_SESSION_TIMEOUT:
                strMessage = context.getString(R.string.err_setup_login_monitor_ap_fail);
                break;
            case ERR_WIFI_SETUP_GET_WIFI_LIST_FAIL:
            case ERR_WIFI_SETUP_GET_WIFI_LIST_TIMEOUT:
                strMessage = context.getString(R.string.err_setup_get_wifi_list);
                break;
            case ERR_WIFI_SETUP_KEEP_ALIVE_FAIL:
            case ERR_WIFI_SETUP_SET_MONITOR_WIFI_FAIL:
            case ERR_WIFI_SETUP_SET_MONITOR_WIFI_TIMEOUT:
                strMessage = context.getString(R.string.err_setup_set_monitor_wifi);
                break;
            case ERR_LIVE_GET_MONITOR_INFO:
                strMessage = context.getString(R.string.err_live_get_cam_fail);
                break;
            case ERR_LIVE_NO_STREAMING_SESSION:
                strMessage = context.getString(R.string.err_live_no_streaming_session);
                break;
            case ERR_LIVE_LOCAL_START_FAIL:
            case ERR_LIVE_PUBLIC_START_FAIL:
            case ERR_LIVE_LOCAL_START_TIMEOUT:
            case ERR_LIVE_PUBLIC_START_TIMEOUT:
                strMessage = context.getString(R.string.err_live_playback);
                break;
            // This catch-all group covers pan, push-to-talk, server and general client or server
            // failures with one generic text.
            case ERR_LIVE_PAN_NOT_READY:
            case ERR_LIVE_PTT_GET_SESSION_FAIL:
            case ERR_LIVE_PAN_MONITOR_FAIL:
            case ERR_LIVE_SET_HOME_FAIL:
            case ERR_LIVE_PTT_UPLOAD_AUDIO_FAIL:
            case ERR_LIVE_PTT_INIT_RECORDER_FAIL:
            case ERR_LIVE_PTT_INIT_FAIL:
            case ERR_SERVER_GET_MONITOR_LIST:
            case ERR_SERVER_GET_ALL_EVENT:
            case ERR_SERVER_GET_MONITOR_EVENT:
            case ERR_SERVER_SET_NFT_ON_OFF:
            case ERR_SERVER_SET_STANDBY:
            case ERR_SERVER_RESEND_EMAIL:
            case ERR_SERVER_ACCEPT_EULA:
            case ERR_SERVER_GET_NFT_LIST:
            case ERR_SERVER_SET_PER_MONITOR_ALERT_CONTROL:
            case ERR_GENERAL_NO_XMPP_RESPONSE_FROM_CAM:
            case ERR_GENERAL_NO_HTTP_RESPONSE_FROM_CAM:
            case ERR_GENERAL_CLIENT_ERROR :
            case ERR_GENERAL_SERVER_ERROR:
                strMessage = context.getString(R.string.err_common_operation_unsuccessful);
                break;
            case ERR_WIFI_SETUP_MONITOR_NOT_REGISTERED:
            case ERR_WIFI_SETUP_MONITOR_NO_SUBSCRIBER:
                strMessage = context.getString(R.string.err_setup_monitor_not_activated);
                break;
            case ERR_WIFI_SETUP_MONITOR_NO_SERVICES:
                strMessage = context.getString(R.string.err_setup_monitor_no_services);
                break;
            case ERR_WIFI_SETUP_MONITOR_SUSPENDED:
                strMessage = context.getString(R.string.err_setup_monitor_suspended);
                break;
            case ERR_WIFI_SETUP_DOMAIN_NOT_MATCH:
                strMessage = context.getString(R.string.err_setup_assigned_to_another_account);
                break;
            case ERR_WIFI_SETUP_OTHER_ERROR:
                strMessage = context.getString(R.string.err_setup_other_error);
                break;
            case ERR_WIFI_SETUP_RESUME_NETWORK:
                strMessage = context.getString(R.string.err_setup_cannot_resume_network);
                break;
            case ERR_WIFI_SETUP_MONITOR_RESCANNED:
                strMessage = context.getString(R.string.err_setup_retry_setup);
                break;
            case ERR_WIFI_SETUP_VIDEO_SERVER:
                strMessage = context.getString(R.string.err_common_contact_service_provider);
                break;
            case ERR_WIFI_SETUP_MONITOR_NOT_SUPPORT:
                strMessage = context.getString(R.string.err_setup_not_supported);
                break;
            case ERR_EVENT_PLAYLIST_OUTDATED:
                strMessage = context.getString(R.string.err_event_playlist_outdated);
                break;
            case ERR_EVENT_GET_EVENT_INFO:
                strMessage = context.getString(R.string.err_event_get_event_info);
                break;
            case ERR_LIVE_EXOPLAYER_ERROR:
            case ERR_EVENT_EXOPLAYER_ERROR:
                strMessage = context.getString(R.string.err_player_exception);
                break;
            case ERR_WIFI_SETUP_EMAIL_USED:
                strMessage = context.getString(R.string.err_setup_email_used);
                break;
            case ERR_WIFI_SETUP_CREATE_ACCOUNT_FAIL:
                strMessage = context.getString(R.string.err_setup_create_account_fail);
                break;
            // The create-account timeout shares the add-device timeout text, while the
            // create-account failure has its own text.
            case ERR_WIFI_SETUP_CREATE_ACCOUNT_TIMEOUT:
            case ERR_WIFI_SETUP_ADD_DEVICE_TIMEOUT:
                strMessage = context.getString(R.string.err_setup_add_device_timeout);
                break;
            case ERR_WIFI_SETUP_ADD_DEVICE_FAIL:
                strMessage = context.getString(R.string.err_setup_add_device_fail);
                break;
            case ERR_WIFI_SETUP_CONFIG_MONITOR_FAIL:
                strMessage = context.getString(R.string.err_setup_config_monitor_fail);
                break;
            case ERR_WIFI_SETUP_CONFIG_MONITOR_TIMEOUT:
                strMessage = context.getString(R.string.err_setup_config_monitor_timeout);
                break;
            case ERR_MONITOR_CALIBRATE_PANNING_FAIL:
                strMessage = context.getString(R.string.err_monitor_calibration_fail);
                break;
            case ERR_MONITOR_CALIBRATE_PANNING_TIMEOUT:
                strMessage = context.getString(R.string.err_monitor_calibration_timeout);
                break;
            case ERR_LIVE_CAM_OFFLINE:
                strMessage = context.getString(R.string.err_live_cam_offline);
                break;
            // Both ICE fail and timeout map to one message.
            case ERR_LIVE_ICE_FAIL:
            case ERR_LIVE_ICE_TIMEOUT:
                strMessage = context.getString(R.string.err_live_use_ice);
                break;
            // Unlisted codes, for example 202, 214 to 218, 323 and 402, reach this branch and
            // return the unlocalized word "error".
            default:
                strMessage = "error";
                break;
        }

        // The suffix uses the raw decimal code, so 113 becomes " (e113)". It is added to the
        // default text too.
        if(displayErrorCode){
            strMessage = strMessage + " (e"+errorCode+")";
        }
        return strMessage;
    }

    /**
     * Creates the dialog without showing it, so the caller must call show() and later dismiss it.
     * It uses the app's ProgressDialog style, and isCancelable controls whether the back key
     * closes it.
     */
    public static ProgressDialog getProgressDialog(Activity activity, String message, boolean isCancelable){
        ProgressDialog dialog = new ProgressDialog(activity, R.style.ProgressDialog);
        dialog.setMessage(message);
        dialog.setCancelable(isCancelable);
        return dialog;
    }

    /**
     * Defaults to a non-cancelable builder.
     */
    public static AlertDialog.Builder getAlertDialogBuilder(Activity activity, int errorCode){
        return getAlertDialogBuilder(activity, errorCode, false);
    }

    /**
     * Sets only the mapped message and cancelability, with no buttons or title. With isCancelable
     * false, the caller should add a button, since the back key will not close the dialog.
     */
    public static AlertDialog.Builder getAlertDialogBuilder(Activity activity, int errorCode, boolean isCancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(getErrorMessage(activity, errorCode))
                .setCancelable(isCancelable);
        return builder;
    }

}
