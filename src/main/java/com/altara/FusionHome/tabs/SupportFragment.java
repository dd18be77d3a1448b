/*
 * Shows support contacts taken from the product info held by SettingsManager: an email address, a
 * support page and a user guide link. Each of the three buttons gets its label and click handler
 * only when its value is non-empty. A tap fires an implicit intent, a mailto SENDTO for email and
 * VIEW for the two links. If no app can handle the intent, the error is only logged. The host
 * activity must implement SupportFragment.Listener, which receives the tab title on each resume.
 */
package com.altara.FusionHome.tabs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.altara.FusionHome.ApptentiveConnector;
import com.altara.FusionHome.R;
import com.altara.FusionHome.SettingsManager;
import com.altara.FusionHome.entity.ProductInfo;

public class SupportFragment extends Fragment {
    private static final String TAG = "SupportFragment";
    private Listener mListener;
    private SettingsManager mSettingsManager;
    private ProductInfo mProductInfo;
    private Button mSupportEmailBtn;
    private Button mSupportPageBtn;
    private Button mSupportUserGuideBtn;
    private Button mMessageCenterBtn;

    /**
     * Fails at attach time with a ClassCastException naming the activity if the host does not
     * implement this fragment's Listener; onResume relies on the cast.
     */
    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach()");
        super.onAttach(context);
        try {
            mListener = (SupportFragment.Listener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement Listener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        // Product info is read once here; each rebuilt view reuses it, so the labels reflect the
        // values read when the fragment was created.
        mSettingsManager = SettingsManager.getInstance(getActivity().getApplicationContext());
        mProductInfo = mSettingsManager.getProductInfo();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_support, container, false);
        mSupportEmailBtn = (Button) rootView.findViewById(R.id.support_email);
        mSupportPageBtn = (Button) rootView.findViewById(R.id.support_page);
        mSupportUserGuideBtn = (Button) rootView.findViewById(R.id.support_user_guide);
        mMessageCenterBtn = (Button) rootView.findViewById(R.id.support_message_center);

        // get support email, page and user guide info.
        if (!mProductInfo.getSupportEmail().isEmpty()) {
            mSupportEmailBtn.setText(mProductInfo.getSupportEmail());
            mSupportEmailBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendEmail(mProductInfo.getSupportEmail());
                }
            });
        }
        if (!mProductInfo.getSupportUrl().isEmpty()) {
            mSupportPageBtn.setText(getString(R.string.lbl_support_click_here));
            mSupportPageBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showSupportPage(mProductInfo.getSupportUrl());
                }
            });
        }
        if (!mProductInfo.getUserGuide().isEmpty()) {
            mSupportUserGuideBtn.setText(getString(R.string.lbl_support_view));
            mSupportUserGuideBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    downloadUserGuide(mProductInfo.getUserGuide());
                }
            });
        }

        // get apptentive info.
        if (ApptentiveConnector.canShowMessageCenter()) {
            mMessageCenterBtn.setVisibility(View.GONE);
        } else {
            mMessageCenterBtn.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * The title is set on every resume, so it is restored when this tab returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        mListener.onActionBarTitleChange(getString(R.string.lbl_menu_support));
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Builds a mailto: URI with ACTION_SENDTO, so only apps that handle mailto links are offered.
     * When none is installed, the failure is logged and the user sees nothing.
     */
    private void sendEmail(String email) {
        Log.i(TAG, "sendEmail() - email = " + email);
        String uriText = "mailto:" + email;
        final Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse(uriText));

        try {
            startActivity(emailIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no email app is available");
        }
    }

    /**
     * Opens the configured support URL with ACTION_VIEW; whichever app handles the URI shows it.
     */
    private void showSupportPage(String supportPage) {
        Log.i(TAG, "showSupportPage() - " + supportPage);
        final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(supportPage));
        try {
            startActivity(webIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no web browser available");
        }
    }

    /**
     * Opens the user guide link with ACTION_VIEW, leaving it to the handling app whether the file
     * is displayed or downloaded; a missing handler is only logged.
     */
    private void downloadUserGuide(String userGuide) {
        Log.i(TAG, "downloadUserGuide - " + userGuide);
        final Intent downloadIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(userGuide));
        try {
            startActivity(downloadIntent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no web browser available");
        }
    }

    /**
     * Implemented by the host activity to receive the support tab title.
     */
    public interface Listener {
        void onActionBarTitleChange(String actionBarTitle);
    }
}
