/*
 * The fragment takes no arguments and keeps no state but the host listener. onAttach binds the
 * host, and onCreateView loads the page string into the WebView and wires Quit. onResume sets the
 * error title, and onDetach drops the listener.
 */
package com.altara.FusionHome.tabs.wifisetup;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;

import com.altara.FusionHome.R;

/**
 * Shown when the camera neither reported to the server after its Wi-Fi was set nor came back in
 * AP mode. A WebView shows the troubleshooting page, and Quit ends setup like the quit variant of
 * ErrorMessageFragment.
 */
public class ErrorWebviewFragment extends Fragment {

    /**
     * Same two callbacks as CompleteSetupFragment.Listener, so one host class can satisfy both
     * interfaces with the same methods.
     */
    public interface Listener {
        void onWifiSetupCompleted();

        void onActionBarTitleChange(String title);
    }

    private static final String TAG = "ErrorWebviewFragment";

    private Listener mListener;

    public static ErrorWebviewFragment newInstance() {
        return new ErrorWebviewFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "onAttach()");

        // The host must implement Listener; otherwise attaching fails with a ClassCastException
        // naming the activity.
        try {
            mListener = (Listener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " Activity must implement ErrorWebviewFragment.Listener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");

        View root = inflater.inflate(R.layout.fragment_setup_error_webview, container, false);

        // With a null base URL WebView uses about:blank as the base, and the string is rendered as
        // UTF-8 HTML.
        WebView webView = (WebView) root.findViewById(R.id.error_webview);
        // The page is local HTML; no URL reaches this screen.
        webView.loadDataWithBaseURL(null, getString(R.string.msg_setup_monitor_lost_page),
                "text/html", "utf-8", null);

        // Quit calls onWifiSetupCompleted, the same callback CompleteSetupFragment's Done button
        // uses.
        Button quitButton = (Button) root.findViewById(R.id.action_button);
        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is null after detaching, and the click then does nothing.
                if (mListener != null) {
                    mListener.onWifiSetupCompleted();
                }
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();

        // Called on every resume so the error title comes back when the screen is shown again.
        if (mListener != null) {
            mListener.onActionBarTitleChange(getString(R.string.title_setup_error_wifi_setup));
        }
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "onDetach()");
        super.onDetach();
        mListener = null;
    }
}
