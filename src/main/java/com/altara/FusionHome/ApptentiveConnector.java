/*
 * Wraps the Apptentive SDK in one process-wide instance that forwards engagement events and survey
 * results only after a non-empty key has been registered. register must run first: it creates the
 * instance and, given a key, registers the SDK, installs the instance as its survey-finished
 * listener and marks it available. Each engage overload checks that flag, records the event name
 * and then forwards to the SDK. When a survey finishes, the SDK callback hands the last recorded
 * event name and the completed flag to every listener added through addOnSurveyCompleteListener.
 */
package com.altara.FusionHome;

import android.app.Application;
import android.content.Context;
import android.support.annotation.Nullable;
import android.util.Log;

import com.apptentive.android.sdk.Apptentive;
import com.apptentive.android.sdk.model.ExtendedData;
import com.apptentive.android.sdk.module.survey.OnSurveyFinishedListener;

import java.util.ArrayList;
import java.util.Map;

public class ApptentiveConnector implements OnSurveyFinishedListener {

    private static final String TAG = "ApptentiveConnector";
    /**
     * Stays false until register receives a non-empty key, and every engage overload returns false
     * without calling the SDK while it is false.
     */
    private boolean mIsAvailable = false;
    /**
     * Overwritten by every engage that gets past the availability check, so listeners receive
     * whichever event was engaged most recently when the survey finishes.
     */
    private String mCurrentEvent = "";

    /**
     * Null until register has run; isRegistered and the listener methods rely on it.
     */
    private static ApptentiveConnector sApptentiveConnector;
    /**
     * A plain list, so adding the same listener twice makes it receive each survey result twice.
     */
    private ArrayList<OnSurveyCompletedListener> mSurveyCompletedListeners = new ArrayList<>();

    public final static String APPTENTIVE_EVENT = "apptentive_event";
    /**
     * Event names to pass as the event argument of the engage overloads.
     */
    public static final String EVENT_AUTO_LOGIN = "auto_login";
    public static final String EVENT_ACCESS_MY_MONITORS = "access_my_monitors";
    public static final String EVENT_PANNING_MONITOR = "pan_monitor";
    public static final String EVENT_TURN_ON_OFF_MONITOR = "turn_on_off_monitor";
    public static final String EVENT_ACCESS_NOTIFICATION_PAGE = "access_notification_page";
    public static final String EVENT_TURN_ON_OFF_NOTIFICATION = "turn_on_off_alert";
    public static final String EVENT_ACCESS_MY_EVENTS = "access_my_events";
    public static final String EVENT_EXIT_LIVE_PLAYBACK = "exit_live_playback";
    public static final String EVENT_EXIT_EVENT_PLAYBACK = "exit_event_playback";
    public static final String EVENT_ACCESS_SUPPORT_PAGE = "access_support_page";
    public static final String EVENT_LOGGED_IN_5_DAYS = "logged_in_5_days";
    public static final String EVENT_LOGGED_IN_10_DAYS = "logged_in_10_days";
    public static final String EVENT_LOGGED_IN_30_DAYS = "logged_in_30_days";
    public static final String EVENT_ACCESS_ACCOUNT_PAGE = "access_account_page";
    public static final String EVENT_ACCESS_ABOUT_PAGE = "access_about_page";
    public static final String EVENT_WIFI_SETUP_COMPLETE = "wifi_setup_completed";
    public static final String EVENT_LOGIN = "login";

    public static final String EVENT_CHANGE_WIFI_COMPLETED = "change_wifi_completed";
    public static final String EVENT_LOGOUT = "logout";

    /**
     * Reuses an existing instance, so calling register again keeps the same flag object and
     * listener list.
     */
    private static synchronized ApptentiveConnector createInstance() {
        if (sApptentiveConnector == null) {
            sApptentiveConnector = new ApptentiveConnector();
        }
        return sApptentiveConnector;
    }

    /**
     * Returns false with a warning when register never ran, and also returns false when register
     * ran with an empty key.
     */
    public static boolean isRegistered() {
        boolean result = false;
        if (sApptentiveConnector == null) {
            Log.w(TAG, "isRegistered() - static instance is null");
        } else {
            result = sApptentiveConnector.isAvailable();
            Log.d(TAG, "isRegistered() = " + result);
        }

        return result;
    }

    private boolean isAvailable() {
        return mIsAvailable;
    }

    private void setCurrentEvent(String event) {
        mCurrentEvent = event;
    }

    public static boolean engage(Context context, String event) {
        Log.d(TAG, "engage() - event= " + event);
        boolean result = false;
        if (isRegistered()) {
            // The event is stored before the SDK call, so a survey-finished callback that follows
            // already sees this event name.
            sApptentiveConnector.setCurrentEvent(event);
            result = Apptentive.engage(context, event);
        }
        return result;
    }

    public static boolean engage(Context context, String event, @Nullable Map<String, Object> customData) {
        Log.d(TAG, "engage() - event= " + event + ", customData= " + String.valueOf(customData));
        boolean result = false;
        if (isRegistered()) {
            sApptentiveConnector.setCurrentEvent(event);
            result = Apptentive.engage(context, event, customData);
        }
        return result;
    }

    public static boolean engage(Context context, String event, @Nullable Map<String, Object> customData, @Nullable ExtendedData extendedData) {
        boolean result = false;
        // Only the type name of the extended data is logged, not its contents.
        Log.d(TAG, "engage() - event= " + event + ", customData= " + String.valueOf(customData) + "extendedData= "
                + (extendedData != null ? extendedData.getTypeName() : null));
        if (isRegistered()) {
            sApptentiveConnector.setCurrentEvent(event);
            result = Apptentive.engage(context, event, customData, extendedData);
        }
        return result;
    }

    /**
     * Registers with Apptentive; an empty key leaves the connector unavailable.
     */
    public static void register(Application application, String apptentive_key) {
        // The instance is created before the key check so the flag and listener list exist even
        // when the key is empty.
        createInstance();
        // The key must not be null, because isEmpty is called on it directly.
        if (apptentive_key.isEmpty()) {
            sApptentiveConnector.mIsAvailable = false;
        } else {
            Apptentive.register(application, apptentive_key);
            // This routes the SDK's survey results to onSurveyFinished on the single instance.
            Apptentive.setOnSurveyFinishedListener(sApptentiveConnector);
            sApptentiveConnector.mIsAvailable = true;
        }
        Log.d(TAG, "registerApptentive - isAvailable= " + sApptentiveConnector.mIsAvailable);
    }

    /**
     * The message-center calls go straight to the SDK and do not consult isRegistered.
     */
    public static boolean canShowMessageCenter() {
        return Apptentive.canShowMessageCenter();
    }

    public static boolean showMessageCenter(Context context) {
        return Apptentive.showMessageCenter(context);
    }

    /**
     * Dereferences the single instance, so register must have run before listeners are added or
     * removed.
     */
    public static void addOnSurveyCompleteListener(OnSurveyCompletedListener listener) {
        sApptentiveConnector.mSurveyCompletedListeners.add(listener);
        Log.d(TAG, "addOnSurveyCompleteListener - " + sApptentiveConnector.mSurveyCompletedListeners.size());
    }
    public static void removeOnSurveyCompleteListener(OnSurveyCompletedListener listener) {
        sApptentiveConnector.mSurveyCompletedListeners.remove(listener);
        Log.d(TAG, "removeOnSurveyCompleteListener - " + sApptentiveConnector.mSurveyCompletedListeners.size());
    }

    @Override
    public void onSurveyFinished(boolean completed) {
        Log.d(TAG, "onSurveyFinished() - completed= " + completed);
        // Each listener is called in the order it was added, all with the same event name and
        // flag.
        for (OnSurveyCompletedListener listener : mSurveyCompletedListeners) {
            listener.onSurveyCompleted(mCurrentEvent, completed);
        }
    }

    public interface OnSurveyCompletedListener {
        void onSurveyCompleted(String event, boolean completed);
    }

}
