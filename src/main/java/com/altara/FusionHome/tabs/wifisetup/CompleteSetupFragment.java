/*
 * The setup mode travels from newInstance to onCreate as a Bundle argument, which Android keeps
 * when it recreates the fragment. onCreateView picks the message by that mode and wires Done, and
 * onResume asks the host to retitle the action bar. Both callbacks go through the listener bound
 * in onAttach and cleared in onDetach.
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
import android.widget.Button;
import android.widget.TextView;

import com.altara.FusionHome.R;
import com.altara.FusionHome.WifiSetupActivity;

/**
 * Last setup step: tells the user that setup is done, with a message for the mode the setup
 * started in. Done hands over to the host activity, which leaves setup.
 */
public class CompleteSetupFragment extends Fragment {

    /**
     * The host activity must implement this; onAttach throws ClassCastException otherwise.
     */
    public interface Listener {
        void onWifiSetupCompleted();

        void onActionBarTitleChange(String title);
    }

    private static final String TAG = "CompleteSetupFragment";

    private static final String PARAM_INIT_SETUP_MODE = "init_setup_mode";

    private int mInitialSetupMode;

    private Listener mListener;

    /**
     * initialSetupMode is expected to be one of the WifiSetupActivity.SETUP_MODE_ values that
     * onCreateView switches on.
     */
    public static CompleteSetupFragment newInstance(int initialSetupMode) {
        CompleteSetupFragment fragment = new CompleteSetupFragment();

        Bundle args = new Bundle();
        args.putInt(PARAM_INIT_SETUP_MODE, initialSetupMode);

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
                    + " Activity must implement CompleteSetupFragment.Listener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the mode keeps Java's default of 0, and the message then depends on
        // which SETUP_MODE_ constant, if any, equals 0.
        if (getArguments() != null) {
            mInitialSetupMode = getArguments().getInt(PARAM_INIT_SETUP_MODE);
        }

        Log.i(TAG, "onCreate - mInitialSetupMode= " + mInitialSetupMode);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");

        View root = inflater.inflate(R.layout.fragment_setup_complete, container, false);

        TextView messageText = (TextView) root.findViewById(R.id.text_setup_complete);
        // onCreate runs before onCreateView, so the mode read from the arguments is already set
        // here.
        switch (mInitialSetupMode) {
            case WifiSetupActivity.SETUP_MODE_NEW_USER:
                messageText.setText(getString(R.string.msg_setup_complete_new_user));
                break;
            case WifiSetupActivity.SETUP_MODE_CHANGE_WIFI:
                messageText.setText(getString(R.string.msg_setup_complete_change_wifi));
                break;
            // A new camera, and any unknown mode, get the new-camera message.
            case WifiSetupActivity.SETUP_MODE_NEW_CAM:
            default:
                messageText.setText(getString(R.string.msg_setup_complete_new_cam));
                break;
        }

        Button doneButton = (Button) root.findViewById(R.id.btn_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guarded because the listener is null once the fragment has detached.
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

        // Set on every resume rather than once, so the title is restored whenever this screen
        // comes back to the front.
        if (mListener != null) {
            mListener.onActionBarTitleChange(getString(R.string.title_setup_complete));
        }
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "onDetach()");
        super.onDetach();
        // Dropping the host reference ends all callbacks to it.
        mListener = null;
    }
}
