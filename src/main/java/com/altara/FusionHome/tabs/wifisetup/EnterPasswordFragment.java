/*
 * Asks the user for the key of a Wi-Fi network chosen earlier, then passes the SSID, security type
 * and key to SelectWifiFragmentController.setCamWifi. The session, camera id, server type and
 * WifiChoice arrive as fragment arguments. onCreate copies them into the controller and registers
 * this fragment as its listener. Each edit of the key re-runs checkReady to enable or disable
 * Next. Next shows the shared progress dialog and calls the controller. The controller's callbacks
 * dismiss that dialog and forward the outcome to the host activity's Listener, while the
 * controller is resumed and paused together with the fragment.
 */
package com.altara.FusionHome.tabs.wifisetup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.altara.FusionHome.R;
import com.altara.FusionHome.controller.SelectWifiFragmentController;
import com.altara.FusionHome.entity.WifiChoice;
import com.altara.FusionHome.util.MessageUtil;

public class EnterPasswordFragment extends Fragment
        implements SelectWifiFragmentController.Listener {

    /**
     * Implemented by the host activity and obtained in onAttach. Every call through it below is
     * guarded by a null check, because onDetach clears the reference.
     */
    public interface Listener {
        void onWifiDisconnected();

        void onSetCamSuccess();

        void onTerminateWifiSetup();

        void onActionBarTitleChange(String title);
    }

    public static final String TAG = "EnterPasswordFragment";

    /**
     * Bundle keys written by newInstance and read back in onCreate; both sides must use the same
     * constants.
     */
    private static final String PARAM_SERVER_TYPE = "server_type";
    private static final String PARAM_SESSION     = "session";
    private static final String PARAM_CAM_ID      = "cam_id";
    private static final String PARAM_WIFI_CHOICE = "wifi_choice";

    private WifiChoice             mSelectedWifiChoice;
    private SelectWifiFragmentController mController;
    private Listener               mListener;
    private TextView               mWifiKey;
    private AppCompatCheckBox      mShowPasswordCheckBox;
    private Button                 mNextButton;
    private ProgressDialog         mProgressDialog;

    /**
     * Inputs go into the argument bundle rather than fields, so they are available again when the
     * system recreates the fragment from its arguments.
     */
    public static EnterPasswordFragment newInstance(String session, String camId, String serverType,
            WifiChoice wifiChoice) {
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_SESSION, session);
        bundle.putString(PARAM_CAM_ID, camId);
        bundle.putString(PARAM_SERVER_TYPE, serverType);
        bundle.putParcelable(PARAM_WIFI_CHOICE, wifiChoice);

        EnterPasswordFragment fragment = new EnterPasswordFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "onAttach()");

        try {
            // The activity is cast rather than the context parameter. A failing cast is rethrown
            // with a message naming the interface the activity must implement.
            mListener = (Listener)getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " Activity must implement EnterPasswordFragment.Listener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, the choice stays null and the strings keep their empty defaults. With
        // arguments, a missing key makes getString return null.
        if (getArguments() != null) {
            mSelectedWifiChoice = getArguments().getParcelable(PARAM_WIFI_CHOICE);
        }

        String session = "";
        if (getArguments() != null) {
            session = getArguments().getString(PARAM_SESSION);
        }

        String camId = "";
        if (getArguments() != null) {
            camId = getArguments().getString(PARAM_CAM_ID);
        }

        String serverType = "";
        if (getArguments() != null) {
            serverType = getArguments().getString(PARAM_SERVER_TYPE);
        }

        Log.d(TAG, "onCreate - session= " + session + ", cam_id= " + camId + ", server_type= " +
                serverType);

        // The controller gets the application context, not the activity. setListener(this) routes
        // its callbacks into the methods of this fragment below.
        mController = new SelectWifiFragmentController(
                getActivity().getApplicationContext());
        mController.setListener(this);
        mController.setSession(session);
        mController.setCamId(camId);
        mController.setServerType(serverType);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_wifi_passowrd, container, false);

        TextView instrText = (TextView)root.findViewById(R.id.text_wifi_password);
        // This needs mSelectedWifiChoice, so the fragment must be built through newInstance with a
        // non-null WifiChoice.
        instrText.setText(String.format(getString(R.string.msg_setup_instr_wifi_password),
                mSelectedWifiChoice.getSsid()));

        mWifiKey = (TextView)root.findViewById(R.id.text_wifi_key);
        mShowPasswordCheckBox = (AppCompatCheckBox)root.findViewById(R.id.checkbox_show_password);
        mNextButton = (Button)root.findViewById(R.id.btn_next);

        // Only onTextChanged does anything: each edit re-evaluates whether Next may be enabled.
        mWifiKey.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                checkReady();
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // Toggling the checkbox switches the key field between masked and plain display.
        mShowPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                updateShowPassword();
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order: a lost Wi-Fi connection goes to the activity first, then a
                // secured network with an empty key gets a toast, and only otherwise is the
                // request sent. For example, security "wpa" with key "" shows the toast, while
                // "none" in any letter case proceeds with an empty key.
                if(mController.isWifiDisconnected()){
                    if (mListener != null) {
                        mListener.onWifiDisconnected();
                    }
                } else if (!mSelectedWifiChoice.getSecurity().equalsIgnoreCase("NONE")
                        && mWifiKey.getText().toString().isEmpty()) {
                    MessageUtil.showToast(getActivity(), getString(R.string.err_setup_missing_wifi_pw));
                } else {
                    // The dialog is shown before the request so it covers the wait until
                    // onSetCamSuccess, onSetCamWifiFail or onDeleteSession dismisses it.
                    mProgressDialog.show();
                    mController.setCamWifi(mSelectedWifiChoice.getSsid(), mSelectedWifiChoice.getSecurity(),
                            mWifiKey.getText().toString());
                }
            }
        });

        return root;
    }

    @Override
    public void onStart() {
        Log.i(TAG, "onStart()");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();

        if (mListener != null) {
            // The title is set on every resume, so returning to this step restores it.
            mListener.onActionBarTitleChange(getString(R.string.title_setup_enter_wifi_password));
        }

        // The controller is resumed here and paused in onPause, so it is active only while the
        // fragment is in the foreground.
        mController.resume();

        // The progress dialog is built on the first resume and kept, so the callbacks dismiss the
        // one that is showing. The Next handler and the callbacks depend on that.
        if (mProgressDialog == null) {
            mProgressDialog = MessageUtil.getProgressDialog(getActivity(),
                    getString(R.string.msg_common_please_wait), false);
        }
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause()");
        super.onPause();
        mController.pause();
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "onDetach()");
        super.onDetach();
        mListener = null;
    }

    /**
     * The response string is not used; only success itself is passed on.
     */
    @Override
    public void onSetCamSuccess(String  response) {
        Log.i(TAG, "onSetCamSuccess");
        mProgressDialog.dismiss();
        if (mListener != null) {
            mListener.onSetCamSuccess();
        }
    }

    @Override
    public void onSetCamWifiFail(int code, String response) {
        Log.i(TAG, "onSetCamWifiFail() - message= " + response + ", code= " + code);

        AlertDialog.Builder builder;
        // Code -1 gets a timeout dialog with Retry, which repeats setCamWifi using the current
        // SSID, security and key text, and Quit. Any other code gets a failure dialog with Quit
        // only.
        if (code == -1) {
            builder = MessageUtil.getAlertDialogBuilder(getActivity(), MessageUtil.ERR_WIFI_SETUP_SET_MONITOR_WIFI_TIMEOUT)
                    .setPositiveButton(R.string.btn_common_retry,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mController.setCamWifi(mSelectedWifiChoice.getSsid(),
                                            mSelectedWifiChoice.getSecurity(), mWifiKey.getText().toString());
                                }
                            })
                    .setNegativeButton(R.string.btn_common_quit,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mListener != null) {
                                        mListener.onTerminateWifiSetup();
                                    }
                                }
                            });
        } else {
            builder = MessageUtil.getAlertDialogBuilder(getActivity(), MessageUtil.ERR_WIFI_SETUP_SET_MONITOR_WIFI_FAIL)
                .setNeutralButton(getString(R.string.btn_common_quit),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mListener != null) {
                                    mListener.onTerminateWifiSetup();
                                }
                            }
                        });
        }
        // Non-cancelable, so the user has to pick one of the buttons. The progress dialog is
        // dismissed right after the alert appears.
        builder.setCancelable(false)
                .create().show();
        mProgressDialog.dismiss();
    }

    @Override
    public void onKeepAliveFail(String response) {
        Log.w(TAG, "onKeepAliveFail");
        AlertDialog.Builder builder = MessageUtil.getAlertDialogBuilder(getActivity(), MessageUtil.ERR_WIFI_SETUP_KEEP_ALIVE_FAIL)
                .setMessage(MessageUtil.getErrorMessage(getActivity(), MessageUtil.ERR_WIFI_SETUP_KEEP_ALIVE_FAIL))
                .setNeutralButton(R.string.btn_common_quit,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mListener != null) {
                                    mListener.onTerminateWifiSetup();
                                }
                            }
                        });
        builder.setCancelable(false);
        builder.create().show();
    }

    @Override
    public void onDeleteSession(String  response) {
        Log.i(TAG, "onTerminateWifiSetup - response= " + response);
        if (mListener != null) {
            mListener.onTerminateWifiSetup();
            mProgressDialog.dismiss();
        }
    }

    /**
     * SingleLineTransformationMethod shows the characters while keeping the field on one line.
     * PasswordTransformationMethod masks them.
     */
    private void updateShowPassword() {
        Log.i(TAG, "updateShowPassword() - checked? " + mShowPasswordCheckBox.isChecked());

        if (mShowPasswordCheckBox.isChecked()) {
            mWifiKey.setTransformationMethod(new SingleLineTransformationMethod());
        } else {
            mWifiKey.setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    // WPA2 keys need at least 8 characters, open networks ("NONE") none; other security types only
    // need a non-empty key
    private void checkReady() {
        Log.i(TAG, "checkReady()");
        // Security names are compared case-insensitively. For example, "wpa2" with a 7-character
        // key gives false, "NONE" with an empty key gives true, and "WEP" with one character gives
        // true.
        boolean ready = true;
        if(mSelectedWifiChoice.getSecurity().equalsIgnoreCase("WPA2")) {
            if(mWifiKey.getText().toString().length() < 8)
                ready = false;
        } else if (!mSelectedWifiChoice.getSecurity().equalsIgnoreCase("NONE")) {
            if(mWifiKey.getText().toString().isEmpty())
                ready = false;
        }

        // Called from onTextChanged, so the button follows the text after each edit.
        mNextButton.setEnabled(ready);
    }

}
