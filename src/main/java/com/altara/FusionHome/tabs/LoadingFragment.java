/*
 * Shows either a wait state (a progress bar and text) or an error state (error text and a retry
 * button) while the host activity connects. The choice is kept in mIsLoading and mErrorMessage so
 * that onResume can restore it on a rebuilt view, and setRetainInstance keeps those fields across
 * activity recreation. The host switches to the error state by calling setErrorMessage. The retry
 * button checks the network, returns to the wait state and calls onRetryConnectClicked on the
 * host. The wait state locks the screen orientation, while the error state and onPause unlock it
 * through Screen.
 */
package com.altara.FusionHome.tabs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altara.FusionHome.R;
import com.altara.FusionHome.SettingsManager;
import com.altara.FusionHome.util.HttpUtil;
import com.altara.FusionHome.util.MessageUtil;
import com.altara.FusionHome.util.Screen;

public class LoadingFragment extends Fragment {

    public static final String TAG = "LoadingFragment";

    private OnFragmentInteractionListener mListener;

    private SettingsManager.ServerSettings mLoginSettings;
    private SettingsManager.ServerSettings mNftSettings;
    private SettingsManager.ServerSettings mHttpSettings;
    private SettingsManager.XmppSettings mXmppSettings;

    private boolean mDoLogin = false;
    private SettingsManager mSettingsManager;

    private ProgressBar mBarLoad;
    private TextView mTextWait;
    private TextView mTextError;
    private Button mButtonRetry;

    /**
     * Starts true, so a fragment created without an error shows the wait state on its first
     * resume.
     */
    private boolean mIsLoading = true;
    private String mErrorMessage = "";


    public static LoadingFragment newInstance() {
        Log.d(TAG, "newInstance()");
        LoadingFragment fragment = new LoadingFragment();
        return fragment;
    }
    /**
     * The bundle is attached as given; onCreateView only looks at its "error" key.
     */
    public static LoadingFragment newInstance(Bundle args) {
        Log.d(TAG, "newInstance()");
        LoadingFragment fragment = new LoadingFragment();
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * The error placed here is shown by the first onCreateView.
     */
    public static LoadingFragment newInstance(String error) {
        Log.d(TAG, "newInstance()");
        LoadingFragment fragment = new LoadingFragment();
        Bundle args = new Bundle();
        // The key is stored even for a null error, so onCreateView still enters the error state,
        // with empty text.
        args.putString("error", error);
        fragment.setArguments(args);
        return fragment;
    }

    public LoadingFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach()");
        try {
            mListener = (OnFragmentInteractionListener)getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate(): IN - savedInstanceState=" + savedInstanceState);
        // Retaining the instance keeps the state fields, and the listener logic, alive while the
        // activity is recreated and only the view is rebuilt.
        setRetainInstance(true);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView(): IN - savedInstanceState=" + savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_loading, container, false);

        mBarLoad = (ProgressBar) view.findViewById(R.id.load_loading_progress_bar);
        mTextWait = (TextView) view.findViewById(R.id.load_wait_text_view);
        mTextError = (TextView) view.findViewById(R.id.load_error_text_view);
        mButtonRetry = (Button) view.findViewById(R.id.load_retry_button);

        mButtonRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!HttpUtil.isNetworkConnected(getActivity())) {
                    // With no network the error state is updated in place and the host is not
                    // asked to retry.
                    setErrorMessage(MessageUtil.getErrorMessage(getActivity(), MessageUtil.ERR_LOGIN_NO_NETWORK));
                } else {
                    // The state is reset before calling the host so that a resume during the retry
                    // shows the wait bar, not the old error.
                    mIsLoading = true;
                    mErrorMessage = "";
                    showLoadingBar();
                    mListener.onRetryConnectClicked();
                }
            }
        });

        Bundle args = getArguments();
        if(args != null) {
            // setErrorMessage sets mIsLoading to false, so the following onResume shows this same
            // error again instead of the wait bar.
            if (args.containsKey("error")) {
                String error = args.getString("error");
                setErrorMessage(error);
                // Shown once: a later view of this retained fragment shows the current state.
                args.remove("error");
            }
        }

        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");
        // Rebuilds the visible state from the fields, since a retained fragment gets fresh,
        // default views after recreation.
        if(mIsLoading) {
            showLoadingBar();
        } else {
            showErrorMessage(mErrorMessage);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unlock screen orientation
        Screen.unlockOrientation(getActivity());
        Log.d(TAG, "onPause()");
    }
    @Override
    public void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "onSaveInstanceState()");

    }

    public void onDestroyView() {
        super.onDestroyView();
        Log.d(TAG, "onDestroyView()");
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
        // Cleared so that a retry click after detach does not reach an old activity.
        mListener = null;
    }


    public interface OnFragmentInteractionListener {
        void onRetryConnectClicked();
    }

    /**
     * Records the error as the current state and updates the views at once, so it must only be
     * called after onCreateView has set the view fields.
     */
    public void setErrorMessage(String error) {
        Log.d(TAG, "setErrorMessage: error=" + error);
        mIsLoading = false;
        mErrorMessage = error;
        showErrorMessage(error);
    }

    /**
     * Locking the orientation here keeps the activity from being rotated and recreated in the
     * middle of a connection attempt.
     */
    private void showLoadingBar() {
        mBarLoad.setVisibility(View.VISIBLE);
        mTextWait.setVisibility(View.VISIBLE);
        mTextError.setVisibility(View.GONE);
        mButtonRetry.setVisibility(View.GONE);
        // Interpret wait state as an in-progress event and lock the screen orientation
        Screen.lockOrientation(getActivity());
    }

    private void showErrorMessage(String error) {
        mBarLoad.setVisibility(View.GONE);
        mTextWait.setVisibility(View.GONE);
        mTextError.setText(error);
        mTextError.setVisibility(View.VISIBLE);
        mButtonRetry.setVisibility(View.VISIBLE);
        // Interpret error state as a complete event and unlock the screen orientation
        Screen.unlockOrientation(getActivity());
    }

}
