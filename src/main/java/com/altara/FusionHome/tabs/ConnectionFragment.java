/*
 * Shows a login form prefilled with the stored login and hands the typed credentials to the host
 * activity through OnFragmentInteractionListener.onLoginClicked. Both fields must be filled and
 * the network must be up before that call is made. It also opens a password-reset page in the
 * browser, and starts WifiSetupActivity in new-user mode when a network is present or explains
 * that one is needed when it is not. onAttach sets the listener and onDetach clears it, so the
 * click handler checks it for null. An error given to newInstance is shown once as a long toast on
 * first creation, and onResume reloads the login from SettingsManager.
 */
package com.altara.FusionHome.tabs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.altara.FusionHome.R;
import com.altara.FusionHome.SettingsManager;
import com.altara.FusionHome.WifiSetupActivity;
import com.altara.FusionHome.util.HttpUtil;
import com.altara.FusionHome.util.MessageUtil;
import com.altara.FusionHome.util.NetworkUtil;

public class ConnectionFragment extends Fragment {

    private AppCompatCheckBox mShowPasswordCheckBox;
    private Button mButtonConnect;

    private OnFragmentInteractionListener mListener;

    private EditText mEditLogin;
    private EditText mEditPassword;
    private TextView mForgetPassword;
    private TextView mNewUser;

    private SettingsManager mSettingsManager;


    public static final String TAG = "ConnectionFragment";

    /**
     * Arguments are only attached for a non-null error, so getArguments() in onCreate returns null
     * when there is nothing to report.
     */
    public static ConnectionFragment newInstance(String error) {
        Log.d(TAG, "newInstance(): error=" + error);
        ConnectionFragment fragment = new ConnectionFragment();
        if(error != null) {
            Bundle args = new Bundle();
            args.putString("error", error);
            fragment.setArguments(args);
        }
        return fragment;
    }

    /**
     * The framework recreates fragments through this public no-argument constructor, so any input
     * has to travel in the arguments bundle, as newInstance does.
     */
    public ConnectionFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach()");
        // The host activity itself is cast, so a host that does not implement the listener fails
        // here at attach time rather than at the first login click.
        try {
            mListener = (OnFragmentInteractionListener)getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate(): IN - savedInstanceState=" + savedInstanceState);
        // After recreation savedInstanceState is non-null while the arguments persist, so this
        // check keeps the same error toast from appearing again on each rotation.
        if(savedInstanceState == null) {
            Bundle args = getArguments();
            if(args != null) {
                String error = args.getString("error");
                MessageUtil.showLongToast(getActivity(), error);
            }
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_connection, container, false);

        mEditLogin = (EditText)view.findViewById(R.id.connection_login);
        mEditPassword = (EditText)view.findViewById(R.id.connection_password);
        mForgetPassword = (TextView)view.findViewById(R.id.ForgetButton);
        mNewUser = (TextView)view.findViewById(R.id.new_user_button);
        mButtonConnect = (Button)view.findViewById(R.id.ImageButtonLogin);
        mShowPasswordCheckBox = (AppCompatCheckBox) view.findViewById(R.id.login_checkbox_show_password);

        // The manager is kept in a field because onResume reads from it too, and that relies on
        // onCreateView having run first.
        mSettingsManager = SettingsManager.getInstance(getActivity().getBaseContext());
        SettingsManager.ServerSettings serverSettings = mSettingsManager.getLoginServer();

        // Removing the background drops the default EditText drawable, so the fields take their
        // look from the layout around them.
        mEditLogin.setBackground(null);
        mEditPassword.setBackground(null);

        // Only the login is prefilled; the password field always starts empty.
        mEditLogin.setText(serverSettings.getLogin());
        Log.d(TAG, "createView() - settings.getLogin() = "+serverSettings.getLogin());

        mButtonConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check is on the raw text with no trimming, so a login of only spaces passes
                // and is sent as typed.
                if(mEditLogin.getText().toString().isEmpty()
                        || mEditPassword.getText().toString().isEmpty()) {
                    MessageUtil.showToast(getActivity(), MessageUtil.getErrorMessage(getActivity(), MessageUtil.ERR_LOGIN_MISSING_CREDENTIAL, false));
                } else {
                    // Without a connection a no-network toast is shown and the host is not told
                    // about the attempt.
                    if(!HttpUtil.isNetworkConnected(getActivity())) {
                        MessageUtil.showToast(getActivity(), MessageUtil.ERR_LOGIN_NO_NETWORK);
                    } else {
                        // mListener is null after onDetach, so a late click is logged instead of
                        // throwing.
                        if (mListener != null) {
                            mListener.onLoginClicked(mEditLogin.getText().toString(),
                                    mEditPassword.getText().toString());
                        } else {
                            Log.e(TAG, "mButtonConnect onClick: mListener is null");
                        }
                    }
                }
            }
        });

        mForgetPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The skin_id string resource is appended as a query parameter so the reset page
                // matches this build's skin.
                String url = "https://accounts.vendor.example/forgot_password.html"
                        + "?skin_id="+getString(R.string.skin_id);
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // The intent is started from the base Context rather than from the activity, which
                // is why it needs FLAG_ACTIVITY_NEW_TASK.
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().getBaseContext().startActivity(i);
            }
        });

        mNewUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // see what kind of network we're connected to

                Log.i(TAG, "New User pressed, isConnectedNetwork= "+NetworkUtil.isConnectedNetwork(getActivity()));

                // With a connection, opens WifiSetupActivity in new-user setup mode. Otherwise shows a
                // dialog that only its OK button can close, because it is not cancelable.
                if (NetworkUtil.isConnectedNetwork(getActivity().getApplicationContext())) {

                    Intent wifiIntent = new Intent(getActivity(),
                            WifiSetupActivity.class);
                    // This extra tells WifiSetupActivity to run its new-user flow.
                    wifiIntent.putExtra(WifiSetupActivity.WIFI_SETUP_MODE, WifiSetupActivity.SETUP_MODE_NEW_USER);
                    startActivity(wifiIntent);
                } else {

                        // tell users they must connect to the internet first

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setMessage(getString(R.string.err_setup_no_network))
                                .setPositiveButton(getString(R.string.btn_common_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {

                                                dialog.dismiss();

                                            }
                                        });
                        builder.setCancelable(false);
                        android.app.AlertDialog dialog = builder.create();
                        dialog.show();

                }

            }

        });

        // Each toggle applies the masking again from the checkbox's current state.
        mShowPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateShowPassword();
            }
        });

        return view;
    }

    /**
     * Checked switches to a single-line method that shows the characters as typed, and unchecked
     * masks them. It only runs on a toggle, so until the first change the field keeps whatever the
     * layout gives it.
     */
    private void updateShowPassword() {
        Log.i(TAG, "updateShowPassword() - checked? "+mShowPasswordCheckBox.isChecked());
        if(mShowPasswordCheckBox.isChecked()) {
            mEditPassword.setTransformationMethod(new SingleLineTransformationMethod());
        } else {
            mEditPassword.setTransformationMethod(new PasswordTransformationMethod());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The login is read again on every resume, so a login saved while the fragment was paused
        // shows up here.
        SettingsManager.ServerSettings serverSettings = mSettingsManager.getLoginServer();
        mEditLogin.setText(serverSettings.getLogin());
        Log.d(TAG, "onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause()");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach()");
        // Cleared so that clicks arriving after detach are not sent to an activity that is gone.
        mListener = null;
    }

    /**
     * Lets the host show an error on an existing instance; a null error is ignored, and the toast
     * needs the fragment to be attached.
     */
    public void setErrorMessage(String error) {
        if(error != null){
            MessageUtil.showLongToast(getActivity(), error);
        }
    }

    /**
     * The host activity must implement this, or onAttach throws.
     */
    public interface OnFragmentInteractionListener {
        void onLoginClicked(String aLogin, String aPassword);
    }

}
