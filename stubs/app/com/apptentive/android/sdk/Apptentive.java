// Stand-in for the Apptentive SDK's Apptentive facade (old register/engage API): keeps what it is given, shows nothing.
package com.apptentive.android.sdk;

import android.app.Application;
import android.content.Context;

import com.apptentive.android.sdk.model.ExtendedData;
import com.apptentive.android.sdk.module.survey.OnSurveyFinishedListener;

import java.util.Map;

/**
 * No interaction, survey or message center is ever shown: engage and showMessageCenter return
 * false, and canShowMessageCenter is false.
 */
public class Apptentive {

	private static String sApiKey;
	private static OnSurveyFinishedListener sOnSurveyFinishedListener;

	public static void register(Application application, String apiKey) {
		sApiKey = apiKey;
	}

	public static void setOnSurveyFinishedListener(OnSurveyFinishedListener listener) {
		sOnSurveyFinishedListener = listener;
	}

	public static boolean engage(Context context, String event) {
		return false;
	}

	public static boolean engage(Context context, String event, Map<String, Object> customData) {
		return false;
	}

	public static boolean engage(Context context, String event, Map<String, Object> customData,
			ExtendedData extendedData) {
		return false;
	}

	public static boolean canShowMessageCenter() {
		return false;
	}

	public static boolean showMessageCenter(Context context) {
		return false;
	}
}
