package com.altara.FusionHome.tabs;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.altara.FusionHome.R;

/**
 * Shows the preferences of R.xml.pref_general. They are stored in the default SharedPreferences,
 * where SettingsManager reads them again on every change.
 */
public class SettingsFragment extends PreferenceFragment {

    public static final String TAG = "SettingsFragment";

    public SettingsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        addPreferencesFromResource(R.xml.pref_general);
    }
}
