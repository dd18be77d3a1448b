/*
 * Shows the text for an error code plus one action button, whose label, title and click behaviour
 * depend on which factory built the fragment. newInstanceForRetry stores ACTION_RETRY and a camAp
 * string, and the button then reports onRetrySetupClicked with that string. newInstanceForQuit
 * stores ACTION_QUIT, and the button then reports onWifiSetupCompleted. Values travel in the
 * argument bundle and are read in onCreate before onCreateView builds the button. The host
 * activity's Listener is cast in onAttach and cleared in onDetach.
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
import com.altara.FusionHome.util.MessageUtil;

public class ErrorMessageFragment extends Fragment {

    /**
     * Implemented by the host activity. The retry path passes back the camAp value it was created
     * with.
     */
    public interface Listener {
        void onRetrySetupClicked(String camAp);
        void onWifiSetupCompleted();
        void onActionBarTitleChange(String title);
    }

    private static final String TAG = "ErrorMessageFragment";

    private static final String PARAM_ACTION_MODE = "action_mode";
    private static final String PARAM_ERROR_CODE = "error_code";
    private static final String PARAM_SETUP_MODE = "setup_mode";
    private static final String PARAM_CAM_AP = "cam_ap";

    /**
     * Values for mActionMode. Any other value, including 0 from missing arguments, leaves the
     * button with its layout text and no click handler.
     */
    private static final int ACTION_RETRY = 1;
    private static final int ACTION_QUIT = 2;

    private int mActionMode;
    private int mErrorCode;
    private int mSetupMode;
    /**
     * Set only by the retry factory; instances built for quitting keep it null.
     */
    private String mCamAp;

    private Button mButton;
    private Listener mListener;

    /**
     * Retry variant: the button later hands camAp back to the activity.
     */
    public static ErrorMessageFragment newInstanceForRetry(int errorCode, int setupMode,
            String camAp) {
        ErrorMessageFragment fragment = new ErrorMessageFragment();

        Bundle args = new Bundle();
        args.putInt(PARAM_ACTION_MODE, ACTION_RETRY);
        args.putInt(PARAM_ERROR_CODE, errorCode);
        args.putInt(PARAM_SETUP_MODE, setupMode);
        args.putString(PARAM_CAM_AP, camAp);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Quit variant: no camAp key is stored, so onCreate leaves mCamAp null.
     */
    public static ErrorMessageFragment newInstanceForQuit(int errorCode, int setupMode) {
        ErrorMessageFragment fragment = new ErrorMessageFragment();

        Bundle args = new Bundle();
        args.putInt(PARAM_ACTION_MODE, ACTION_QUIT);
        args.putInt(PARAM_ERROR_CODE, errorCode);
        args.putInt(PARAM_SETUP_MODE, setupMode);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "onAttach()");
        try {
            // Casts the activity rather than the context argument; a failing cast is rethrown with
            // a descriptive message.
            mListener = (Listener)getActivity();
        } catch(ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                + " Activity must implement PressCamFragment.Listener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate()");
        // Fields are filled from the arguments, which survive a recreation.
        Bundle args = getArguments();
        Log.d(TAG, "onCreate: arguments=" + args + ", savedInstanceState=" + savedInstanceState);
        if (args != null) {
            // getInt returns 0 for a missing key, which matches neither action mode.
            mActionMode = args.getInt(PARAM_ACTION_MODE);
            mErrorCode = args.getInt(PARAM_ERROR_CODE);
            mSetupMode = args.getInt(PARAM_SETUP_MODE);
            if (args.containsKey(PARAM_CAM_AP)) {
                mCamAp = args.getString(PARAM_CAM_AP);
            }
        }

        Log.d(TAG, "onCreate: mActionMode=" + mActionMode + ", mErrorCode=" + mErrorCode + ", mSetupMode=" + mSetupMode);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        Log.i(TAG, "onCreateView()");

        View view = inflater.inflate(R.layout.fragment_error_message, container,  false);
        mButton = (Button)view.findViewById(R.id.action_button);

        TextView errMsgText = (TextView)view.findViewById(R.id.error_message_text);
        // The displayed text is looked up from mErrorCode through MessageUtil.
        String errMsg = MessageUtil.getErrorMessage(getActivity(), mErrorCode);
        errMsgText.setText(errMsg);

        switch (mActionMode) {
            case ACTION_RETRY:
                mButton.setText(getString(R.string.btn_common_retry));
                // Title and click handler are set only while a listener is attached; without one,
                // the button shows its label but does nothing.
                if (mListener != null) {
                    mListener.onActionBarTitleChange(getString(R.string.title_setup_retry_wifi_setup));
                    mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mListener.onRetrySetupClicked(mCamAp);
                        }
                    });
                }
                break;
            case ACTION_QUIT:
                mButton.setText(getString(R.string.btn_common_quit));
                if (mListener != null) {
                    mListener.onActionBarTitleChange(getString(R.string.title_setup_error_wifi_setup));
                    mButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mListener.onWifiSetupCompleted();
                        }
                    });
                }
                break;
            default:
                break;
        }

        return view;
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause()");
        super.onPause();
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
        // Cleared so the fragment holds no activity reference after detaching.
        mListener = null;
    }
}
