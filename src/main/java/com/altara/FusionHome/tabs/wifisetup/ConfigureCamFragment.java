/*
 * The camera id and setup mode arrive as arguments read in onCreate, which also builds the sorted
 * array of time-zone ids. onCreateView shows that array in the spinner, preselects the phone's
 * zone, and keeps Next enabled only while the trimmed nickname has text. Next reads the nickname
 * and the id at the selected position and passes both to the host. The action-bar title is set on
 * each resume.
 */
package com.altara.FusionHome.tabs.wifisetup;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Arrays;
import java.util.TimeZone;

import com.altara.FusionHome.R;

/**
 * Setup step where the user names the camera and picks its time zone. Nothing is sent from here:
 * the values go to the host activity, and the polling step sends them once the camera is on the
 * network.
 */
public class ConfigureCamFragment extends Fragment {

    /**
     * The host activity implements this; onAttach throws ClassCastException when it does not.
     */
    public interface Listener {
        void onCamAttributeConfigured(String nickname, String timezone);

        void onActionBarTitleChange(String title);
    }

    private static final String TAG = "ConfigureCamFragment";

    private static final String PARAM_INIT_SETUP_MODE = "init_setup_mode";
    private static final String PARAM_CAM_ID = "cam_id";

    private int mInitialSetupMode;
    private String mCamId;

    private Listener mListener;
    private EditText mNicknameText;
    private Spinner mTimezoneSpinner;
    private Button mNextButton;

    /**
     * Time zone ids as TimeZone knows them, e.g. "Europe/Berlin"; the same form the app sends as
     * the device time zone.
     */
    private String[] mTimezoneIds;

    /**
     * Both values go into the arguments Bundle so onCreate can read them back, including after the
     * system recreates the fragment.
     */
    public static ConfigureCamFragment newInstance(int initialSetupMode, String camId) {
        ConfigureCamFragment fragment = new ConfigureCamFragment();

        Bundle args = new Bundle();
        args.putInt(PARAM_INIT_SETUP_MODE, initialSetupMode);
        args.putString(PARAM_CAM_ID, camId);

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
                    + " Activity must implement ConfigureCamFragment.Listener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no arguments the mode stays 0 and mCamId stays null.
        if (getArguments() != null) {
            mInitialSetupMode = getArguments().getInt(PARAM_INIT_SETUP_MODE);
            mCamId = getArguments().getString(PARAM_CAM_ID);
        }

        // Sorted with String's natural ordering so the spinner lists ids alphabetically, e.g.
        // every "America/" id before every "Europe/" id.
        mTimezoneIds = TimeZone.getAvailableIDs();
        Arrays.sort(mTimezoneIds);

        Log.i(TAG, "onCreate - mInitialSetupMode= " + mInitialSetupMode + ", mCamId= " + mCamId);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");

        View root = inflater.inflate(R.layout.fragment_setup_configure_cam, container, false);

        mNicknameText = (EditText) root.findViewById(R.id.text_nickname);
        mTimezoneSpinner = (Spinner) root.findViewById(R.id.spinner_timezone);
        mNextButton = (Button) root.findViewById(R.id.btn_next);

        // The adapter is built over mTimezoneIds itself, so spinner position n always shows
        // mTimezoneIds[n]; the click handler relies on that match.
        ArrayAdapter<String> timezoneAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, mTimezoneIds);
        timezoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTimezoneSpinner.setAdapter(timezoneAdapter);

        // The phone's own time zone is preselected.
        int defaultPosition = Arrays.asList(mTimezoneIds).indexOf(TimeZone.getDefault().getID());
        // indexOf returns -1 when the phone's id is not in the list; the spinner then keeps its
        // first entry.
        if (defaultPosition >= 0) {
            mTimezoneSpinner.setSelection(defaultPosition);
        }

        mNicknameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Because of the trim, a nickname of only spaces, e.g. "   ", leaves Next
                // disabled.
                mNextButton.setEnabled(!mNicknameText.getText().toString().trim().isEmpty());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // The watcher reacts only to later edits, so the button state is set once here for the
        // text the field holds now.
        mNextButton.setEnabled(!mNicknameText.getText().toString().trim().isEmpty());

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are always set, so the polling step sends them with the new camera.
                String nickname = mNicknameText.getText().toString().trim();
                // The selected position indexes the same sorted array the adapter shows, so the id
                // sent is exactly the entry the user sees.
                String timezone = mTimezoneIds[mTimezoneSpinner.getSelectedItemPosition()];
                Log.d(TAG, "onClick - nickname= " + nickname + ", timezone= " + timezone);
                if (mListener != null) {
                    mListener.onCamAttributeConfigured(nickname, timezone);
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
            // Set on each resume so the title comes back whenever this step is in front again.
            mListener.onActionBarTitleChange(getString(R.string.title_setup_configure_monitor));
        }
    }

    @Override
    public void onDetach() {
        Log.i(TAG, "onDetach()");
        super.onDetach();
        // After this no clicks reach the host.
        mListener = null;
    }
}
