/*
 * Displays the EULA in a web view and, when the user taps the accept button, asks HttpManager to
 * accept it, then waits for the "action.HTTP.ACCEPT_EULA" local broadcast. The broadcast's
 * "status" and "code" extras decide the outcome: success calls Listener.onEulaAccepted on the host
 * activity, and any failure shows a toast chosen by the code. The page URL comes from
 * SettingsManager on first creation and from saved state afterwards. There are two progress
 * dialogs: one while the page loads, dismissed when it finishes or when the view is destroyed, and
 * one while the accept request runs, dismissed on the reply or on pause. The receiver is
 * registered only between onResume and onPause, so replies are handled only while the fragment is
 * resumed.
 */
package com.altara.FusionHome.tabs;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.altara.FusionHome.R;
import com.altara.FusionHome.SettingsManager;
import com.altara.FusionHome.http.HttpManager;
import com.altara.FusionHome.util.MessageUtil;
import com.altara.FusionHome.widget.EulaWebView;

public class EulaFragment extends Fragment {

    private final static String TAG = "EulaFragment";

    private Listener mListener;

    /**
     * Saved in onSaveInstanceState so that a recreated view reloads the same page instead of
     * reading the URL from settings again.
     */
    private String eulaUrl; // for saved instance state

    /**
     * A new dialog is created on every accept tap and stays up until the reply arrives or the
     * fragment pauses.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Shown before the page starts loading and dismissed in onPageFinished or onDestroyView.
     */
    private ProgressDialog mLoadPageProgressDialog;

    /**
     * Listener for the host activity
     */
    public interface Listener {
        public void onEulaAccepted();
    }


    /**
     * Empty Constructor
     */

    public EulaFragment() {
    }

    public static EulaFragment newInstance() {
        EulaFragment fragment = new EulaFragment();
        return fragment;
    }

    /**
     * Handles the result that HttpManager.acceptEula reports back by local broadcast.
     */
    BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            final String status = intent.getStringExtra("status");
            // A missing code defaults to -1, which is read below as a network failure rather than
            // a server refusal.
            int resultCode = intent.getIntExtra("code", -1);
            intent.getStringExtra("message");

            // Only one action is registered in onResume, so this is the only case that can arrive.
            switch(action) {
                case "action.HTTP.ACCEPT_EULA":

                    mProgressDialog.dismiss();

                    // Any status other than "success" goes to the failure branch.
                    if(status.equals("success")) {
                        if(mListener != null) {
                            mListener.onEulaAccepted();
                        }
                    } else {
                        // For example, a reply with no "code" extra gives -1 and a general network
                        // toast, while a reply with code 500 gives the accept-EULA server toast.
                        if(resultCode == -1) {
                            MessageUtil.showToast(getActivity(), MessageUtil.ERR_GENERAL_NETWORK_ISSUE);
                        } else {
                            MessageUtil.showToast(getActivity(), MessageUtil.ERR_SERVER_ACCEPT_EULA);
                        }
                    }
                    break;
            }

        }

    };


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i(TAG, "onAttach()");

        try {
            // The host activity has to implement Listener, or attaching fails right away.
            mListener = (Listener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " Activity must implement EulaFragment.Listener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        final View view = inflater.inflate(R.layout.fragment_eula, container, false);
        final EulaWebView eulaWebView = (EulaWebView) view.findViewById(R.id.eula_webview);
        Button btn = (Button) view.findViewById(R.id.eula_button);

        SettingsManager settingsManager = SettingsManager.getInstance(getActivity().getApplicationContext());

        // Show loading progress bar

        mLoadPageProgressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
        mLoadPageProgressDialog.setMessage(getString(R.string.msg_common_loading));
        // The dialog cannot be cancelled, so it blocks the screen until the page finishes or the
        // view is destroyed.
        mLoadPageProgressDialog.setCancelable(false);
        mLoadPageProgressDialog.setIndeterminate(true);
        mLoadPageProgressDialog.show();

        // Every link tapped inside the EULA passes through this client instead of loading in
        // place.
        eulaWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Log.d(TAG, "shouldOverrideUrlLoading()" + url);

                // open the link in external browser except for credits
                WebView credits = new WebView(getActivity());

                // This fixed pseudo-URL opens the bundled license asset in a WebView inside a
                // dialog. Every other link is handed to an external viewer through ACTION_VIEW.
                if(url.equals("http://local_resource/credits")) {
                    // load the local license file
                    credits.loadUrl("file:///android_asset/license.txt");
                    // open using alertdialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
                            .setTitle(getString(R.string.title_about_credits))
                            .setView(credits)
                            .setPositiveButton(getString(R.string.btn_about_close_dialog), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });

                    builder.show();

                } else {

                    getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                }

                // Returning true stops the EULA web view from navigating away from the agreement
                // itself.
                return true;

            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // The null and isShowing guards let this run safely on any later page load, after
                // the dialog is already gone.
                if (mLoadPageProgressDialog != null && mLoadPageProgressDialog.isShowing()) {
                    mLoadPageProgressDialog.dismiss();
                }
            }

        });


        // A saved URL takes precedence, so after rotation the same EULA is shown even if settings
        // changed in the meantime.
        if (savedInstanceState != null) {

            eulaUrl = savedInstanceState.getString("url");
        } else {
            eulaUrl = settingsManager.getLatestEulaUrl();
        }

        Log.d(TAG, "onCreateView() - eula url= "+eulaUrl);
        eulaWebView.loadUrl(eulaUrl);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                HttpManager httpManager = HttpManager.getInstance(getContext().getApplicationContext());
                // The result does not come back from this call; it arrives later as the broadcast
                // handled by mReceiver.
                httpManager.acceptEula();

                // Each tap replaces the field with a new dialog, and only the latest one is
                // dismissed by the reply or by onPause.
                mProgressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
                mProgressDialog.setMessage(getString(R.string.msg_common_loading));
                mProgressDialog.setIndeterminate(true);
                mProgressDialog.show();

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The filter's action must match the case string in mReceiver for the reply to be handled.
        IntentFilter iff = new IntentFilter("action.HTTP.ACCEPT_EULA");

       LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver, iff);

    }

    @Override
    public void onPause() {
        super.onPause();

        if(mProgressDialog != null) {
            // Dismissed here because the receiver is unregistered just below, so no reply would
            // dismiss it while the fragment is paused.
            mProgressDialog.dismiss();
        }

// Unregister since the activity is not visible

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Dismissed along with the view so the loading dialog does not stay on screen when there
        // is no page behind it.
        if(mLoadPageProgressDialog != null) {
            mLoadPageProgressDialog.dismiss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", eulaUrl);
    }


}
