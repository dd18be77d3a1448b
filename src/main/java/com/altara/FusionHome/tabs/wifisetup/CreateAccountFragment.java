/*
 * Collects an email and password, checks them, and asks HttpManager to create an account for the
 * camera. The results come back as local broadcasts. A created account has its credentials saved
 * in SettingsManager and then starts a server login. A successful login tells the host activity
 * that the account exists. The steps therefore always run in order: create account, then login,
 * then onAccountCreated. The instance is retained, and the receiver stays registered across a
 * configuration change, so a reply that arrives during rotation still reaches this object.
 */
package com.altara.FusionHome.tabs.wifisetup;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.altara.FusionHome.R;
import com.altara.FusionHome.SettingsManager;
import com.altara.FusionHome.http.HttpManager;
import com.altara.FusionHome.util.MessageUtil;

/**
 * The host activity must implement Listener; it receives the title, success and critical errors.
 */
public class CreateAccountFragment extends Fragment {
    private final static String TAG = "CreateAccountFragment";
    private static final String PARAM_CAM_ID = "cam_id";
    private static final String PARAM_CAM_ENV = "cam_env";

    private String mCamId;
    private String mCamEnv;

    private Listener mListener;

    private HttpManager mHttpManager;
    private SettingsManager mSettingsManager;

    private EditText mEmailText;
    private EditText mPasswordText;
    private EditText mConfirmPasswordText;
    private CheckBox mShowPasswordCheckBox;
    private Button mNextButton;
    private ProgressDialog mLoadingDialog;

    private String mEmail;
    private String mPassword;

    /**
     * Set in onPause when the activity is changing configuration. While true, onResume does not
     * register the receiver again, and then clears it.
     */
    private boolean mIsChangingConfiguration = false;

    /**
     * The camera id and environment go into the argument Bundle and are read once in onCreate.
     */
    public static CreateAccountFragment newInstance(String camId, String camEnv) {
        CreateAccountFragment fragment = new CreateAccountFragment();

        Bundle args = new Bundle();
        args.putString(PARAM_CAM_ID, camId);
        args.putString(PARAM_CAM_ENV, camEnv);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.i(TAG, "onAttach()");

        try {
            mListener = (Listener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " Activity must implement PressCamFragment.Listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate()");

        // A retained instance is kept across configuration changes, and onCreate does not run
        // again then. The typed mEmail and mPassword, the flags and the registered receiver
        // therefore all carry over to the new activity.
        setRetainInstance(true);

        if (getArguments() != null) {
            mCamId = getArguments().getString(PARAM_CAM_ID);
            mCamEnv = getArguments().getString(PARAM_CAM_ENV);
        }

        Log.d(TAG, "onCreate: mCamId="+mCamId+", mCamEnv="+mCamEnv);

        // Both managers come from the application context, so they do not hold on to a particular
        // activity.
        mHttpManager = HttpManager.getInstance(getActivity().getApplicationContext());
        mSettingsManager = SettingsManager.getInstance(getActivity().getApplicationContext());
        // Stored without '#'. When an environment is left, '#' is added back for the label and the
        // login username, so "#ab" becomes "ab" here.
        mCamEnv = mCamEnv.replace("#", ""); // remove '#' from the string
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");

        View view = inflater.inflate(R.layout.fragment_create_account, container, false);

        mEmailText = (EditText) view.findViewById(R.id.text_email);
        mPasswordText = (EditText) view.findViewById(R.id.text_password);
        mConfirmPasswordText = (EditText) view.findViewById(R.id.text_confirm_pw);
        mShowPasswordCheckBox = (CheckBox) view.findViewById(R.id.checkbox_show_password);
        mNextButton = (Button) view.findViewById(R.id.button_create_ac);
        TextView envirText = (TextView) view.findViewById(R.id.text_environment);
        // Built on the activity of this view: a retained instance outlives the one it was created on.
        mLoadingDialog = MessageUtil.getProgressDialog(getActivity(),
                getString(R.string.msg_common_please_wait), false);

        // One watcher is attached to all three fields, so the Next button's state always reflects
        // all of them together.
        mEmailText.addTextChangedListener(mTextWatcher);
        mPasswordText.addTextChangedListener(mTextWatcher);
        mConfirmPasswordText.addTextChangedListener(mTextWatcher);

        // The label appears only for a non-empty environment; for example "ab" is shown as "#ab"
        // inside the format string.
        if (!mCamEnv.equals("")) {
            envirText.setText(String.format(getString(R.string.lbl_setup_environment), "#" + mCamEnv));
            envirText.setVisibility(View.VISIBLE);
        }

        mShowPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showPassword(isChecked);
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time into fields, so a timeout retry and recvCreateAccountSucceed
                // use the same values that were sent.
                mEmail = mEmailText.getEditableText().toString();
                mPassword = mPasswordText.getEditableText().toString();

                // check E-Mail format
                if (!Patterns.EMAIL_ADDRESS.matcher(mEmail).matches()) {
                    MessageUtil.getErrorDialog(getActivity(),
                            getString(R.string.title_setup_create_account),
                            getString(R.string.err_setup_email_wrong_format))
                            .show();
                } else if (!mPassword.equals(mConfirmPasswordText.getText().toString())) { // check password
                    MessageUtil.getErrorDialog(getActivity(),
                            getString(R.string.title_setup_create_account),
                            getString(R.string.err_setup_pw_not_consistent))
                            .show();
                } else {
                    // Shown before the request and kept up through the following login;
                    // recvLoginSucceed or either failure handler dismisses it.
                    if (mLoadingDialog != null) mLoadingDialog.show();
                    mHttpManager.createAccount(mCamId, mCamEnv, mEmail, mPassword);
                }
            }
        });

        return view;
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
            mListener.onActionBarTitleChange(getString(R.string.title_setup_create_account));
        }

        // A single filter covers both the create-account and the login replies; either reply lands
        // in mBroadcastReceiver.
        if (!mIsChangingConfiguration) {
            IntentFilter iff = new IntentFilter("action.http.setup.CREATE_ACCOUNT");
            iff.addAction("action.HTTP.LOGIN_SERVER");
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBroadcastReceiver, iff);
        }
        mIsChangingConfiguration = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.i(TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause()");

        // During a configuration change the receiver is left registered and only the flag is set,
        // so no reply is missed between onPause and the next onResume.
        if (getActivity().isChangingConfigurations()) {
            mIsChangingConfiguration = true;
        } else {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBroadcastReceiver);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop()");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.i(TAG, "onDestroyView()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.i(TAG, "onDetach()");
    }

    private TextWatcher mTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each field is checked directly rather than the changed text s. For example, with
            // email and password filled but confirmation empty, the button is disabled.
            if (mEmailText.getText().toString().isEmpty() ||
                    mPasswordText.getText().toString().isEmpty() ||
                    mConfirmPasswordText.getText().toString().isEmpty()) {
                mNextButton.setEnabled(false);

            } else {
                mNextButton.setEnabled(true);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Switching between the single-line and password transformations shows or masks the text of
     * both password fields at once.
     */
    private void showPassword(boolean isVisible) {
        Log.i(TAG, "updateShowPassword() - checked? " + mShowPasswordCheckBox.isChecked());
        if (isVisible) {
            mPasswordText.setTransformationMethod(new SingleLineTransformationMethod());
            mConfirmPasswordText.setTransformationMethod(new SingleLineTransformationMethod());
        } else {
            mPasswordText.setTransformationMethod(new PasswordTransformationMethod());
            mConfirmPasswordText.setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a status of "success" takes the success path; any other value counts as a
            // failure.
            if (intent.getStringExtra("status").equals("success")) {
                recvActionSucceed(intent);
            } else {
                recvActionFailed(intent);
            }
        }
    };

    /**
     * Routes by broadcast action; an action outside the filter's two is only logged.
     */
    private void recvActionSucceed(Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "recvActionSucceed: action="+action);

        switch (action) {
            case "action.http.setup.CREATE_ACCOUNT":
                recvCreateAccountSucceed();
                break;
            case "action.HTTP.LOGIN_SERVER":
                recvLoginSucceed();
                break;
            default:
                Log.e(TAG, "recvActionSucceed: invalid action=" + action);
        }
    }

    private void recvActionFailed(Intent intent) {
        String action = intent.getAction();
        // Missing extras default to -1, and recvCreateAccountFailed and recvLoginFailed treat a
        // code of -1 as a timeout.
        int code = intent.getIntExtra("code", -1);
        int errorCode = intent.getIntExtra("error_code", -1);

        Log.d(TAG, "recvActionFailed: action="+action+", code="+code+", errorCode="+errorCode);

        switch (action) {
            case "action.http.setup.CREATE_ACCOUNT":
                recvCreateAccountFailed(code, errorCode);
                break;
            case "action.HTTP.LOGIN_SERVER":
                recvLoginFailed(code, errorCode);
                break;
            default:
                Log.e(TAG, "recvActionSucceed: invalid action=" + action);
        }
    }

    private void recvCreateAccountSucceed() {
        mSettingsManager.setLoginServerUsername(mCamEnv.equals("") ? mEmail : mEmail + "#" + mCamEnv);
        mSettingsManager.setLoginServerPassword(mPassword);

        mHttpManager.loginServer(mCamEnv);
    }

    /**
     * Last step of the flow: the loading dialog is closed and the host moves on.
     */
    private void recvLoginSucceed() {
        Log.d(TAG, "recvLoginSucceed");
        if (mLoadingDialog != null) mLoadingDialog.dismiss();

        if (mListener != null) {
            mListener.onAccountCreated();
        }
    }

    /**
     * A code of -1 offers a retry that resends the same values. Otherwise errorCode decides the
     * outcome. The six listed codes go to the host as critical errors. Email-in-use lets the user
     * stay and edit (OK) or quit. Any other code is reported as a generic create-account failure.
     */
    private void recvCreateAccountFailed(int code, int errorCode) {
        if (mLoadingDialog != null) mLoadingDialog.dismiss();

        if (code == -1) {
            MessageUtil.getAlertDialogBuilder(getActivity(), MessageUtil.ERR_WIFI_SETUP_CREATE_ACCOUNT_TIMEOUT)
                    .setPositiveButton(R.string.btn_common_retry,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Shown again because it was dismissed at the top of this
                                    // method before the dialog opened.
                                    if (mLoadingDialog != null) mLoadingDialog.show();
                                    mHttpManager.createAccount(mCamId, mCamEnv, mEmail, mPassword);
                                }
                            })
                    .create().show();
        } else {
            switch (errorCode) {
                case MessageUtil.ERR_WIFI_SETUP_DOMAIN_NOT_MATCH:
                case MessageUtil.ERR_WIFI_SETUP_MONITOR_NOT_REGISTERED:
                case MessageUtil.ERR_WIFI_SETUP_MONITOR_NO_SUBSCRIBER:
                case MessageUtil.ERR_WIFI_SETUP_MONITOR_NO_SERVICES:
                case MessageUtil.ERR_WIFI_SETUP_MONITOR_SUSPENDED:
                case MessageUtil.ERR_WIFI_SETUP_VIDEO_SERVER:
                    if (mListener != null) {
                        mListener.onCriticalErrorReceived(errorCode);
                    }
                    break;
                case MessageUtil.ERR_WIFI_SETUP_EMAIL_USED:
                    MessageUtil.getAlertDialogBuilder(getActivity(), errorCode)
                            .setPositiveButton(R.string.btn_common_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.btn_common_quit, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Quit finishes the whole activity, not only this step.
                                    getActivity().finish();
                                }
                            })
                            .create().show();
                    break;
                default:
                    Log.e(TAG, "recvCreateAccountFailed: unknown error = " + errorCode);
                    if (mListener != null) {
                        mListener.onCriticalErrorReceived(MessageUtil.ERR_WIFI_SETUP_CREATE_ACCOUNT_FAIL);
                    }
            }
        }
    }

    /**
     * The account already exists at this point, so a timeout retry repeats only the login and does
     * not send createAccount again.
     */
    private void recvLoginFailed(int code, int errorCode) {
        Log.d(TAG, "recvLoginFailed - IN: code="+code+", errorCode="+errorCode);

        if (mLoadingDialog != null) mLoadingDialog.dismiss();

        if (code == -1) {
            MessageUtil.getAlertDialogBuilder(getActivity(), MessageUtil.ERR_LOGIN_ACCOUNT_TIMEOUT)
                    .setPositiveButton(R.string.btn_common_retry,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mLoadingDialog != null) mLoadingDialog.show();
                                    mHttpManager.loginServer(mCamEnv);
                                }
                            })
                    .create().show();
        } else {
            if (mListener != null) {
                // if error happened when login with the account which is just created, that means there's some critical error
                mListener.onCriticalErrorReceived(MessageUtil.ERR_LOGIN_ACCOUNT_FAIL);
            }
        }
    }

    /**
     * Implemented by the host activity; onCriticalErrorReceived receives the error codes chosen in
     * the failure handlers.
     */
    public interface Listener {
        void onActionBarTitleChange(String title);
        void onAccountCreated();
        void onCriticalErrorReceived(int errorCode);
    }
}
