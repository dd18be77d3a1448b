package com.altara.FusionHome.util;

import android.app.Activity;
import android.content.pm.ActivityInfo;

/**
 * Holds an activity in its orientation while something is in progress.
 */
public class Screen {

    /**
     * Locks the current orientation. An orientation the activity already requested is kept.
     */
    public static void lockOrientation(Activity activity) {
        if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        }
    }

    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
}
