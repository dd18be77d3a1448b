/*
 * Arguments carry the session, camera id and server type into onCreate, which hands them to a
 * SelectWifiFragmentController that reports back through this fragment. In the view, the security
 * spinner, both text fields and the checkbox drive checkReady and updateShowPassword. Next either
 * reports a lost Wi-Fi link or shows the wait dialog and calls sendCamWifi. The controller answers
 * through four callbacks, each ending in a host call or an alert dialog. onResume and onPause
 * start and stop the controller and create and dismiss the wait dialog, and onDestroy cuts the
 * controller's link back to this fragment.
 */
package com.altara.FusionHome.tabs.wifisetup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.altara.FusionHome.R;
import com.altara.FusionHome.controller.SelectWifiFragmentController;
import com.altara.FusionHome.util.MessageUtil;

/**
 * Screen where the user types an SSID by hand, picks its security type and, for a secured network,
 * its key. The values go to the camera through the controller, and the controller's results are
 * relayed to the host activity through Listener.
 */
public class InputSsidFragment extends Fragment
        implements SelectWifiFragmentController.Listener {

    /**
     * Callbacks toward the host; onAttach casts the activity to this interface and fails attaching
     * if the cast is impossible.
     */
    public interface Listener {
        void onWifiDisconnected();

        void onSetCamSuccess();

        void onTerminateWifiSetup();

        void onActionBarTitleChange(String title);
    }

    public static final String TAG = "InputSsidFragment";

    /**
     * Keys of the arguments Bundle built by newInstance and read in onCreate.
     */
    private static final String PARAM_SERVER_TYPE = "server_type";
    private static final String PARAM_SESSION     = "session";
    private static final String PARAM_CAM_ID      = "cam_id";

    /**
     * Security values sent to the camera, in the order of R.array.setup_security_types.
     */
    private static final String[] SECURITY_TYPES = {"NONE", "WPA2"};

    /**
     * Built in onCreate and kept for the fragment's whole life; the fragment stays its listener
     * until onDestroy.
     */
    private SelectWifiFragmentController mController;
    private Listener               mListener;
    private EditText               mSsidText;
    private Spinner                mSecuritySpinner;
    private EditText               mWifiKey;
    private CheckBox               mShowPasswordCheckBox;
    private Button                 mNextButton;
    /**
     * Created anew in each onResume and dismissed in onPause, so it is null before the first
     * resume.
     */
    private ProgressDialog         mProgressDialog;

    public static InputSsidFragment newInstance(String session, String camId, String serverType) {
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_SESSION, session);
        bundle.putString(PARAM_CAM_ID, camId);
        bundle.putString(PARAM_SERVER_TYPE, serverType);

        InputSsidFragment fragment = new InputSsidFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "onAttach()");

        try {
            mListener = (Listener)getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " Activity must implement InputSsidFragment.Listener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The empty strings apply only when there are no arguments at all; with arguments, a
        // missing key gives getString's null instead.
        String session = "";
        String camId = "";
        String serverType = "";
        if (getArguments() != null) {
            session = getArguments().getString(PARAM_SESSION);
            camId = getArguments().getString(PARAM_CAM_ID);
            serverType = getArguments().getString(PARAM_SERVER_TYPE);
        }

        Log.d(TAG, "onCreate - session= " + session + ", cam_id= " + camId + ", server_type= " +
                serverType);

        // The controller gets the application context, which stays valid across activity
        // recreation.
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
        View root = inflater.inflate(R.layout.fragment_setup_input_ssid, container, false);

        mSsidText = (EditText)root.findViewById(R.id.text_ssid);
        mSecuritySpinner = (Spinner)root.findViewById(R.id.spinner_security);
        mWifiKey = (EditText)root.findViewById(R.id.text_wifi_key);
        mShowPasswordCheckBox = (CheckBox)root.findViewById(R.id.checkbox_show_password);
        mNextButton = (Button)root.findViewById(R.id.btn_next);

        // The entries come from R.array.setup_security_types, whose order must stay in step with
        // SECURITY_TYPES because getSelectedSecurity indexes that array by position.
        ArrayAdapter<CharSequence> securityAdapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.setup_security_types, android.R.layout.simple_spinner_item);
        securityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSecuritySpinner.setAdapter(securityAdapter);
        mSecuritySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // An open network takes no key.
                mWifiKey.setEnabled(!getSelectedSecurity().equals("NONE"));
                // The key rule depends on the type, so switching to WPA2 with a 5-character key
                // must disable Next again.
                checkReady();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // One watcher serves both fields, so any edit to the SSID or the key re-runs checkReady.
        TextWatcher textWatcher = new TextWatcher() {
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
        };
        mSsidText.addTextChangedListener(textWatcher);
        mWifiKey.addTextChangedListener(textWatcher);

        mShowPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking shows the key as typed; unchecking masks it again.
                updateShowPassword();
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A lost connection is reported before the input is looked at.
                if (mController.isWifiDisconnected()) {
                    // With a lost link no wait dialog is shown and nothing is sent; the host
                    // decides what follows.
                    if (mListener != null) {
                        mListener.onWifiDisconnected();
                    }
                } else {
                    // The dialog is shown before the request starts. The success, failure and
                    // delete-session callbacks dismiss it.
                    mProgressDialog.show();
                    sendCamWifi();
                }
            }
        });

        // Sets the starting state; with an empty SSID and the spinner at NONE, Next starts
        // disabled.
        checkReady();
        return root;
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();

        if (mListener != null) {
            mListener.onActionBarTitleChange(getString(R.string.title_setup_input_ssid));
        }

        // Restarts the keep-alive that the select-network step stopped when it paused.
        mController.resume();

        // The dialog is rebuilt on each resume because onPause dismissed the previous one; Next
        // and the callbacks use whichever instance is current.
        mProgressDialog = MessageUtil.getProgressDialog(getActivity(),
                getString(R.string.msg_common_please_wait), false);
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause()");
        super.onPause();
        // Dismissed so no wait dialog is left showing once this screen is paused.
        mProgressDialog.dismiss();
        // Paired with resume() in onResume.
        mController.pause();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy()");
        super.onDestroy();
        // From here on the controller's results no longer reach this fragment.
        mController.setListener(null);
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "onDetach()");
        super.onDetach();
        mListener = null;
    }

    /**
     * Success dismisses the wait dialog, then hands over to the host.
     */
    @Override
    public void onSetCamSuccess(String response) {
        Log.i(TAG, "onSetCamSuccess");
        mProgressDialog.dismiss();
        if (mListener != null) {
            mListener.onSetCamSuccess();
        }
    }

    /**
     * Example: code 500 gives the fail message with a single Quit button, while -1 gives the
     * timeout message with Retry and Quit. In either dialog, Quit calls onTerminateWifiSetup.
     */
    @Override
    public void onSetCamWifiFail(int code, String response) {
        Log.i(TAG, "onSetCamWifiFail() - message= " + response + ", code= " + code);

        AlertDialog.Builder builder;
        // A code of -1 offers Retry and Quit; every other code offers only Quit.
        if (code == -1) {
            builder = MessageUtil.getAlertDialogBuilder(getActivity(), MessageUtil.ERR_WIFI_SETUP_SET_MONITOR_WIFI_TIMEOUT)
                    .setPositiveButton(R.string.btn_common_retry,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retry resends with the field values as they are now and does
                                    // not show the wait dialog again.
                                    sendCamWifi();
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
        // Not cancelable, so back or an outside tap cannot close it; the user has to pick a
        // button.
        builder.setCancelable(false)
                .create().show();
        mProgressDialog.dismiss();
    }

    @Override
    public void onKeepAliveFail(String response) {
        Log.w(TAG, "onKeepAliveFail");
        // The controller stops the keep-alive itself; it stays registered until onPause.
        AlertDialog.Builder builder = MessageUtil.getAlertDialogBuilder(getActivity(), MessageUtil.ERR_WIFI_SETUP_KEEP_ALIVE_FAIL)
                .setNeutralButton(R.string.btn_common_quit,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Quit after a keep-alive failure ends setup through the host,
                                // just like the quit buttons of the set-Wi-Fi errors.
                                if (mListener != null) {
                                    mListener.onTerminateWifiSetup();
                                }
                            }
                        });
        // As with the other errors, Quit is the only way out of this dialog.
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * The host is told to end setup first; the wait dialog is dismissed only while a listener is
     * attached.
     */
    @Override
    public void onDeleteSession(String response) {
        Log.i(TAG, "onDeleteSession - response= " + response);
        if (mListener != null) {
            mListener.onTerminateWifiSetup();
            mProgressDialog.dismiss();
        }
    }

    private String getSelectedSecurity() {
        // Position 0 gives NONE and 1 gives WPA2.
        return SECURITY_TYPES[mSecuritySpinner.getSelectedItemPosition()];
    }

    /**
     * Sends the typed SSID with the chosen security. An open network is sent without a key.
     */
    private void sendCamWifi() {
        String security = getSelectedSecurity();
        // Example: NONE selected with "abc" left in the key field sends an empty key, not "abc".
        String key = security.equals("NONE") ? "" : mWifiKey.getText().toString();
        Log.d(TAG, "sendCamWifi - ssid= " + mSsidText.getText().toString() + ", security= " + security);
        mController.setCamWifi(mSsidText.getText().toString(), security, key);
    }

    /**
     * Switches the key field between plain single-line text and masked input, following the
     * checkbox.
     */
    private void updateShowPassword() {
        if (mShowPasswordCheckBox.isChecked()) {
            // SingleLineTransformationMethod shows the characters as typed while keeping the text
            // on one line; PasswordTransformationMethod masks them.
            mWifiKey.setTransformationMethod(new SingleLineTransformationMethod());
        } else {
            mWifiKey.setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    // The SSID must be non-empty; WPA2 keys need at least 8 characters, as on the password step
    private void checkReady() {
        // Only emptiness is checked here, so an SSID made of spaces counts as present.
        boolean ready = !mSsidText.getText().toString().isEmpty();
        // Example: SSID "home" with WPA2 and key "abc123" (6 characters) disables Next; key
        // "abc12345" (8) enables it; with NONE the key length is ignored.
        if (getSelectedSecurity().equals("WPA2") && mWifiKey.getText().toString().length() < 8) {
            ready = false;
        }
        mNextButton.setEnabled(ready);
    }
}
