/*
 * Turns the outcome of each HTTP request, named by an action string, into an Intent whose extras
 * hold at least "status" and "code". For some actions it first stores parsed data in the
 * SettingsManager or CamsManager. processResponse sends each action to one private handler.
 * processFailResponse builds the failure Intent from a JSON error body. Handlers that parse the
 * body catch their parse errors and report code -1 instead of the HTTP code. A null result means
 * no Intent should be sent for that response.
 */
package com.altara.FusionHome.http;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.altara.FusionHome.CamsManager;
import com.altara.FusionHome.SettingsManager;
import com.altara.FusionHome.entity.LoginResponse;
import com.altara.FusionHome.entity.Recording;
import com.altara.FusionHome.entity.account.Account;
import com.altara.FusionHome.entity.account.OwnAccount;
import com.altara.FusionHome.xmpp.XmppHelper;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponseHelper {
	private static final String TAG = "HttpResponseHelper";
	private SettingsManager mSettingsManager;
	private CamsManager mCamsManager;
	private Context mContext;

	/**
	 * Fetches both managers through getInstance with the given context and keeps them, so every
	 * handler writes into the objects obtained here.
	 */
	protected HttpResponseHelper(Context context) {
		mContext = context;
		mSettingsManager = SettingsManager.getInstance(context);
		mCamsManager = CamsManager.getInstance(context);
	}

	/**
	 * The redirect value is written as the login server's host exactly as passed, with no parsing,
	 * so whatever form the caller supplies becomes the host.
	 */
	protected void processRedirectResponse(String url) {
		Log.d(TAG, "processRedirectResponse: url=" + url);
		SettingsManager.ServerSettings settings = mSettingsManager.getLoginServer();
		settings.setHost(url);
	}

	/**
	 * Returns null for any action not matched below, and also when a handler returns null:
	 * LOGOUT_SERVER always, and GET_SERVER_INFO after logout. Callers must handle null. Matching
	 * is exact and case-sensitive, and the setup actions use the lower-case "action.http." prefix.
	 */
	protected Intent processResponse(String action, int code, String body) {
		Intent intent = null;

		switch (action) {
		case "action.HTTP.LOGIN_SERVER":
		case "action.HTTP.GET_SERVER_INFO":
			intent = parseServerInfo(action, code, body);
			break;
		case "action.HTTP.GET_SWITCH_ACCOUNT":
			intent = parseAccountList(action, code, body);
			break;
		case "action.HTTP.SWITCH_ACCOUNT":
			intent = successIntent(action, code);
			break;
		case "action.HTTP.LOGOUT_SERVER":
			intent = logoutServer(action, code, body);
			break;
		case "action.HTTP.GET_CAM_LIST":
			intent = updateList(action, code, body);
			break;
		case "action.HTTP.GET_REC_INFO":
			intent = passRecording(action, code, body);
			break;
		case "action.HTTP.GET_CAM_INFO":
			intent = getCamInfo(action, code, body);
			break;
		case "action.HTTP.SEND_NTF_INFO":
		case "action.HTTP.SEND_ALL_NTF_INFO":
		case "action.HTTP.UPDATE_ALL_NTF_INFO":
			intent = successIntent(action, code);
			break;
		case "action.HTTP.GET_NTF_INFO":
			Log.d(TAG, "HTTP_GET_NFT_INFO, " + body);
			intent = updateNftInfoList(action, code, body);
			break;
		case "action.HTTP.SET_CAM_STANDBY":
			intent = setStandbyResult(action, code, body);
			break;
		case "action.HTTP.RESEND_EMAIL":
			intent = resendEmail(action, code, body);
			break;
		case "action.HTTP.SET_HOME":
			intent = parseSetHomeResult(action, code, body);
			break;
		case "action.HTTP.ACCEPT_EULA":
			// The EULA acceptance is recorded locally before the Intent is built, whatever value
			// code holds.
			mSettingsManager.updateEulaInfo();
			intent = successIntent(action, code);
			break;
		case "action.http.setup.POLL_OWN_NETWORK":
		case "action.http.setup.POLL_CAM_NETWORK":
			intent = parseNetworkPollingResult(action, code, body);
			break;
		case "action.http.setup.ADD_DEVICE":
			intent = successIntent(action, code);
			break;
		case "action.http.setup.CREATE_ACCOUNT":
		case "action.http.SETUP_SET_ATTRIBUTE":
			intent = successIntent(action, code);
			break;
		default:
			Log.w(TAG, "processResponse: unhandled response - " + action);
			break;
		}

		return intent;
	}

	/**
	 * Always returns a non-null Intent with status "fail" and the caller's code, and copies only
	 * the JSON fields that are present. For example, the body {"error":5,"description":"x"} adds
	 * error=5 and description="x" but no error_code. If parsing throws, the exception is logged
	 * and any fields copied before the bad value stay on the Intent.
	 */
	protected Intent processFailResponse(String action, int code, String body) {
		Log.d(TAG, "processFailResponse: action=" + action
				+ ", code=" + code + ", message=" + body);
		Intent intent = new Intent(action);
		intent.putExtra("status", "fail");
		intent.putExtra("code", code);

		try {
			if (body != null) {
				// A body that is not a JSON object throws JSONException here, leaving only status
				// and code.
				JSONObject json = new JSONObject(body);

				if (json.has("error")) {
					intent.putExtra("error", json.getInt("error"));
				}

				if (json.has("error_code")) {
					intent.putExtra("error_code", json.getInt("error_code"));
				}

				if (json.has("description")) {
					intent.putExtra("description", json.getString("description"));
				}

				if (json.has("error_page")) {
					intent.putExtra("error_page", json.getString("error_page"));
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "processFailResponse: failed - " + e);
		}

		return intent;
	}

	/**
	 * Each array element's string form goes to a fresh Jackson parser and becomes an Account. The
	 * stored list is replaced only after every element parses, so any failure leaves it untouched
	 * and reports code -1. An empty array "[]" stores an empty list and reports success.
	 */
	private Intent parseAccountList(String action, int code, String body) {
		Intent intent = new Intent(action);
		Log.d(TAG, "parseAccountList - body= " + body);
		ArrayList<Account> list = new ArrayList<Account>();
		try {
			JSONArray jsonArray = new JSONArray(body);
			for (int i = 0; i < jsonArray.length(); i++) {
				JacksonFactory f = new JacksonFactory();
				JsonParser parser = f.createJsonParser(jsonArray.getString(i));
				Account account = parser.parse(Account.class);
				list.add(account);
			}
			mSettingsManager.setAccountList(list);
			intent.putExtra("status", "success");
			intent.putExtra("code", code);
		} catch (IOException | JSONException e) {
			intent.putExtra("status", "fail");
			intent.putExtra("code", -1);
			Log.e(TAG, "passRecording: I/OException");
		}
		return intent;
	}

	/**
	 * Only GET_CAM_LIST is handled. Any other action leaves isSuccess false and yields a fail
	 * Intent with code -1. Success depends solely on the boolean from updateCamList.
	 */
	private Intent updateList(String action, int code, String body) {
		Intent intent = new Intent(action);
		boolean isSuccess = false;

		switch (action) {
		case "action.HTTP.GET_CAM_LIST":
			isSuccess = mCamsManager.updateCamList(body);
			break;
		}

		if (isSuccess) {
			intent.putExtra("status", "success");
			intent.putExtra("code", code);
		} else {
			intent.putExtra("status", "fail");
			intent.putExtra("code", -1);
		}

		return intent;
	}

	/**
	 * The parsed Recording is carried whole under the "recording" extra, which requires it to be
	 * Parcelable or Serializable. Only IOException is caught here.
	 */
	private Intent passRecording(String action, int code, String body) {
		Intent intent = new Intent(action);
		try {
			JacksonFactory f = new JacksonFactory();
			JsonParser parser = f.createJsonParser(body);
			Recording result = parser.parse(Recording.class);
			intent.putExtra("recording", result);
			intent.putExtra("status", "success");
			intent.putExtra("code", code);
		} catch (IOException e) {
			intent.putExtra("status", "fail");
			intent.putExtra("code", -1);
			Log.e(TAG, "passRecording: I/OException");
		}
		return intent;
	}

	/**
	 * Get camera information and trigger the local test.
	 * 
	 * @param action request action
	 * @param code HTTP status code
	 * @param camInfo camera information
	 */
	private Intent getCamInfo(String action, int code, String camInfo) {
		// getLiveLocalInfo starts its probe on a separate thread, so the success Intent below is
		// built without waiting for the local test. The raw camInfo JSON is passed on unchanged.
		TestLocalManager.getInstance(mContext).getLiveLocalInfo(camInfo);

		/* construct return Intent */
		Intent intent = new Intent(action);
		intent.putExtra("status", "success");
		intent.putExtra("code", code);
		intent.putExtra("camInfo", camInfo);

		return intent;
	}

	/**
	 * Always reports success with the given code, and does not check the outcome of
	 * updateNftInfoList.
	 */
	private Intent updateNftInfoList(String action, int code, String body) {
		Intent intent = new Intent(action);
		intent.putExtra("status", "success");
		intent.putExtra("code", code);
		mCamsManager.updateNftInfoList(body);
		return intent;
	}

	/**
	 * Parses a LoginResponse and pushes server endpoints, accounts and XMPP data into
	 * SettingsManager in order. A missing nested object surfaces as a NullPointerException, which
	 * is caught below. Settings written before a failure stay written.
	 */
	private Intent parseServerInfo(String action, int code, String body) {
		Intent intent = new Intent(action);
		Log.d(TAG, "parseServerInfo - " + body);

		// A server-info reply that arrives after logout returns null, so no Intent is sent and the
		// settings are not overwritten.
		if (action.equals("action.HTTP.GET_SERVER_INFO")
		        && mSettingsManager.isUserLoggingOut()) {
			/* discard the callback response for GET_SERVER_INFO */
			Log.w(TAG, "parseServerInfo - use has logged out, ignore ACTION_HTTP_GET_SERVER_INFO");
			return null;
		}

		try {
			JacksonFactory f = new JacksonFactory();
			JsonParser parser = f.createJsonParser(body);
			LoginResponse loginResponse = parser.parse(LoginResponse.class);
			loginResponse.parseExtraResponse();
			mSettingsManager.setProductInfo(loginResponse.getProductInfo());
			mSettingsManager.getNotificationServer().setHost(loginResponse.getNft().getDomain());
			mSettingsManager.setHttpServerHost(loginResponse.getHttp().getDomain());
			mSettingsManager.setAudioUploadUrl(loginResponse.getAudio().getUrl());
			mSettingsManager.setStunServer(loginResponse.getStun());
			mSettingsManager.setTurnServer(loginResponse.getTurn());
			Account currentAccount = loginResponse.getCurrentAccount();
			OwnAccount ownAccount = loginResponse.getOwnAccount();
			// The current account counts as owned only when its email equals the own account's
			// email. When viewing another user's account the emails differ and owner is false,
			// while the own account is always marked owner.
			currentAccount.setOwner(currentAccount.getEmail().equals(ownAccount.getEmail()));
			ownAccount.setOwner(true);

			mSettingsManager.setCurrentAccount(loginResponse.getCurrentAccount());
			mSettingsManager.setOwnAccount(loginResponse.getOwnAccount());
			Log.d(TAG, "locale= " + mSettingsManager.getOwnAccount().getLocaleString());

			// A login always resets the timestamp to now. A server-info refresh sets it only while
			// it is still 0, so an existing login time is not moved.
			if (action.equals("action.HTTP.LOGIN_SERVER")) {
				mSettingsManager.setLoginTimeStamp(System.currentTimeMillis());
			} else if (action.equals("action.HTTP.GET_SERVER_INFO") &&
					mSettingsManager.getLoginTimeStamp() == 0) {
				mSettingsManager.setLoginTimeStamp(System.currentTimeMillis());
			}

			/* update XMPP server info in the SettingsManagers */
			SettingsManager.XmppSettings xmppSettings = mSettingsManager.getXmppServer();
			mSettingsManager.setXmppServer(loginResponse.getXmpp());
			Log.d(TAG, "parseServerInfo: XMPP domain=" + xmppSettings.getHost()
					+ ", service=" + xmppSettings.getService());

			// The XMPP proxy from the response is handed to XmppHelper through a static setter.
			XmppHelper.setMiddleman(loginResponse.getXmpp().getProxy());

			intent.putExtra("status", "success");
			intent.putExtra("code", code);
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "parseServerInfo: failed - invalid JSON format (e.g. value type)");
			e.printStackTrace();
			intent.putExtra("status", "fail");
			intent.putExtra("code", -1);
		} catch (NullPointerException e) {
			Log.e(TAG, "parseServerInfo: failed - invalid HTTP response format (e.g. missing key)");
			e.printStackTrace();
			intent.putExtra("status", "fail");
			intent.putExtra("code", -1);
		} catch (IOException e) {
			e.printStackTrace();
			intent.putExtra("status", "fail");
			intent.putExtra("code", -1);
		}

		return intent;
	}

	/**
	 * Expects a body such as {"standby":true,"camId":"c1"}, which yields cam_id="c1" and
	 * standby=true. A missing key or null body reports status "failed" with code -1.
	 */
	private Intent setStandbyResult(String action, int code, String body) {
		Intent intent = new Intent(action);

		try {
			JSONObject jsonObject = new JSONObject(body);
			boolean standby = jsonObject.getBoolean("standby");
			String cam_id = jsonObject.getString("camId");

			intent.putExtra("status", "success");
			intent.putExtra("code", code);
			intent.putExtra("cam_id", cam_id);
			intent.putExtra("standby", standby);
		} catch (JSONException | NullPointerException e) {
			intent.putExtra("status", "failed");
			intent.putExtra("code", -1);

			if (e instanceof JSONException) {
				Log.e(TAG, "setStandbyResult() - json parse failed, jsonbody = "
						+ body);
			} else {
				Log.e(TAG, "setStandbyResult() - null args");
			}
		}

		return intent;
	}

	/**
	 * Always returns null, so a LOGOUT_SERVER response never produces an Intent.
	 */
	private Intent logoutServer(String action, int code, String body) {
        return null;
    }

	/**
	 * The body is ignored, and any response routed here is reported as success.
	 */
	private Intent resendEmail(String action, int code, String body) {
		Intent intent = new Intent(action);
		intent.putExtra("status", "success");
		intent.putExtra("code", code);
		return intent;
	}

	/**
	 * The body is ignored, and the result carries only status and code.
	 */
	private Intent parseSetHomeResult(String action, int code, String body) {
		Intent intent = new Intent(action);
		intent.putExtra("status", "success");
		intent.putExtra("code", code);
		return intent;
	}

	/**
	 * "timestamp" is required and "server_timestamp" is optional. For example, {"timestamp":"42"}
	 * gives received_timestamp 42 and server_timestamp -1, since -1 marks a missing server value.
	 */
	private Intent parseNetworkPollingResult(String action, int code, String body) {
		Intent intent = new Intent(action);
		String strCamTimestamp = null;
		long camTimestamp = -1;
		String strServerTimestamp = null;
		long serverTimestamp = -1;

		try {
			JSONObject jsonObject = new JSONObject(body);
			strCamTimestamp = jsonObject.getString("timestamp");
			camTimestamp = Long.parseLong(strCamTimestamp);
			if (jsonObject.has("server_timestamp")) {
				strServerTimestamp = jsonObject.getString("server_timestamp");
				serverTimestamp = Long.parseLong(strServerTimestamp);
			}

			intent.putExtra("status", "success");
			intent.putExtra("code", code);
			intent.putExtra("received_timestamp", camTimestamp);
			intent.putExtra("server_timestamp", serverTimestamp);
		} catch (JSONException e) {
			Log.e(TAG, "parseNetworkPollingResult - failed: " + e);
			intent.putExtra("status", "fail");
			intent.putExtra("code", -1);
		}

		return intent;
	}

	/**
	 * Shared by every action whose response needs no parsing.
	 */
	private Intent successIntent(String action, int code) {
		Intent intent = new Intent(action);
		intent.putExtra("status", "success");
		intent.putExtra("code", code);

		return intent;
	}
}
