/*
 * Shows one screen whose Next button tells the host activity that this step is done, and sets the
 * action bar title each time the fragment resumes. The host activity is cast to Listener on
 * attach, so hosting the fragment in any other activity fails at once with a ClassCastException.
 * The reference is cleared on detach, and both callbacks are skipped while it is null.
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

import com.altara.FusionHome.R;

/**
 * First setup step: asks the user to power on the camera. Next hands over to the host activity,
 * which shows the prepare step.
 */
public class PowerMonitorFragment extends Fragment {

    public interface Listener {
        void onPowerMonitorFinished();

        void onActionBarTitleChange(String title);
    }

    private static final String TAG = "PowerMonitorFragment";

    private Listener mListener;

    public PowerMonitorFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.i(TAG, "onAttach()");

        try {
            mListener = (Listener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " Activity must implement PowerMonitorFragment.Listener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");

        View root = inflater.inflate(R.layout.fragment_setup_power_monitor, container, false);

        Button nextButton = (Button) root.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null only after onDetach, so a click that arrives after detaching is dropped.
                if (mListener != null) {
                    mListener.onPowerMonitorFinished();
                }
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");
        // The title is set on every resume, so it is restored whenever this step comes back to the
        // front.
        super.onResume();

        if (mListener != null) {
            mListener.onActionBarTitleChange(getString(R.string.title_setup_power_monitor));
        }
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "onDetach()");
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after detaching; the null
        // checks above depend on it.
        mListener = null;
    }
}
