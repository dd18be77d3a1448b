package com.altara.FusionHome.tabs.wifisetup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.altara.FusionHome.R;

/**
 * Shown when the phone is not, or no longer, on the camera's access point. The user joins the
 * access point in the system Wi-Fi settings and taps Next; the host activity then connects to the
 * camera again, logging out the old session if there is one.
 */
public class ReconnectFragment extends Fragment {

    public interface Listener {
        void onUserConnectCamApInSettingPage(String camAp, String oldSession);

        void onActionBarTitleChange(String title);
    }

    private static final String TAG = "ReconnectFragment";

    private static final String PARAM_CAM_AP = "cam_ap";
    private static final String PARAM_SESSION = "session";

    private String mCamAp;
    private String mSession;

    private Listener mListener;

    /**
     * session may be null when the link was lost before the first login.
     */
    public static ReconnectFragment newInstance(String camAp, @Nullable String session) {
        ReconnectFragment fragment = new ReconnectFragment();

        Bundle args = new Bundle();
        args.putString(PARAM_CAM_AP, camAp);
        args.putString(PARAM_SESSION, session);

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
                    + " Activity must implement ReconnectFragment.Listener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mCamAp = getArguments().getString(PARAM_CAM_AP);
            mSession = getArguments().getString(PARAM_SESSION);
        }

        Log.i(TAG, "onCreate - mCamAp= " + mCamAp + ", mSession= " + mSession);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");

        View root = inflater.inflate(R.layout.fragment_setup_reconnect, container, false);

        TextView instrText = (TextView) root.findViewById(R.id.text_reconnect_instruction);
        // The resource holds one format placeholder for the access point's SSID.
        instrText.setText(String.format(getString(R.string.msg_setup_instr_reconnect_monitor), mCamAp));

        Button settingsButton = (Button) root.findViewById(R.id.btn_open_wifi_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        Button nextButton = (Button) root.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The values go back unchanged; the camera step checks the connection itself.
                if (mListener != null) {
                    mListener.onUserConnectCamApInSettingPage(mCamAp, mSession);
                }
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();

        if (mListener != null) {
            mListener.onActionBarTitleChange(getString(R.string.title_setup_reconnect_monitor));
        }
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "onDetach()");
        super.onDetach();
        mListener = null;
    }
}
