/*
 * Shows a full-width settings dialog for one camera, whose only wired action, the change-Wi-Fi
 * entry, hands that camera to the caller's Listener and then closes the dialog. The constructor
 * stores the camera and the listener. onCreate later inflates the layout, attaches the click
 * handler and widens the window, so the handler reads fields that were already set at
 * construction.
 */
package com.altara.FusionHome.util;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.altara.FusionHome.R;
import com.altara.FusionHome.entity.Cam;

public class CamSettingsDialog extends AlertDialog {
    private static final String TAG = "CamSettingsDialog";

    // user of this dialog should implement this interface to receive a callback
    public interface Listener {
        /**
         * Receives the same Cam instance that was passed to the dialog's constructor.
         */
        void onChangeWifiClicked(Cam cam);
    }

    // attributes
    private Cam mCam;
    private Listener mListener;

    // constructor
    public CamSettingsDialog(Context context, Cam cam, Listener listener) {
        super(context);
        mCam = cam;
        mListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        // The layout is inflated with no parent, so the window width is set explicitly afterwards
        // rather than taken from the layout's root attributes.
        View customView = inflater.inflate(R.layout.dialog_cam_settings, null);

        // add on click listener on each view
        customView.findViewById(R.id.setting_change_wifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // change wifi
                Log.d(TAG, "change cam wifi - cam = " + mCam.getCamId());
                // With no listener the click is only logged and the dialog stays open, because
                // dismiss is called only inside this branch.
                if (mListener != null) {
                    mListener.onChangeWifiClicked(mCam);
                    dismiss();
                }
            }
        });

        setContentView(customView);

        // make the dialog wide
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Both setContentView overrides only forward to AlertDialog and add no behaviour.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResId) {
        super.setContentView(layoutResId);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }
}
