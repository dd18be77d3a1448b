package com.altara.FusionHome.tabs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.altara.FusionHome.R;
import com.altara.FusionHome.SettingsManager;

public class AboutFragment extends Fragment {
    private static final String TAG = "AboutFragment";

	private TextView mVersionText;
	private TextView mCreditsText;
	private TextView mLegalText;
	private TextView mCopyrightText;

    private Listener mListener;
	private SettingsManager mSettingsManager;

	/**
	 * Implemented by the hosting activity so this fragment can set the action bar title without
	 * depending on the activity's class.
	 */
	public interface Listener {

        void onActionBarTitleChange(String newTitle);
	}

    @Override
	public void onAttach(Context context) {
        Log.d(TAG, "onAttach()");
		super.onAttach(context);
        // The activity is cast rather than the context argument. A host that does not implement
        // Listener fails here at attach time, with a message naming it, instead of failing later
        // in onResume.
        try {
            mListener = (Listener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement Listener");
        }
	}

	@Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mSettingsManager = SettingsManager.getInstance(getActivity().getApplicationContext());
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Held in a final local so the legal click listener below can read it when the user taps,
        // long after this method returns.
        final SettingsManager settingsManager = SettingsManager.getInstance(getActivity().getApplicationContext());
		View view = inflater.inflate(R.layout.fragment_about, container, false);

		mVersionText = (TextView)view.findViewById(R.id.about_version);
		mCreditsText = (TextView)view.findViewById(R.id.about_credits);
		mLegalText = (TextView)view.findViewById(R.id.about_eula);
		mCopyrightText = (TextView)view.findViewById(R.id.about_copyright);

		String brandName = settingsManager.getProductInfo().getCopyright().getName();
        Log.d(TAG, "onCreateView - settingsManager.getProductInfo().getCopyright().getName() = " + brandName);

		if (brandName.isEmpty()) // default brand name
			brandName = "Example Devices";

		mCopyrightText.setText(String.format(getString(R.string.lbl_about_copyright), brandName));

        // Appended rather than set, so the version follows whatever label text the layout already
        // gives this view. The leading spaces separate the two.
        String versionString = "  1.6.2 (68)";
        mVersionText.append(versionString);

		mCreditsText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new WebView is built on each click, so every dialog loads its page afresh.
				WebView wv = new WebView(getActivity());
				// Loads the license text bundled in the app's assets.
				wv.loadUrl("file:///android_asset/license.txt");

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),R.style.AlertDialog)
						.setTitle(getString(R.string.title_about_credits))
						.setView(wv)
						.setPositiveButton(
								getString(R.string.btn_about_close_dialog),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The button only closes the dialog and does nothing else.
										dialog.cancel();
									}
								});

				builder.show();
			}
		});

		mLegalText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebView wv = new WebView(getActivity());
                // Read at click time, so the dialog shows the URL current when the user taps, not
                // the one current when the view was built.
                String eulaUrl = settingsManager.getAcceptedEulaUrl();
                Log.d(TAG, "onCreateView(): eula url = " + eulaUrl);
				wv.loadUrl(eulaUrl);
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
						.setTitle(getString(R.string.title_eula))
						.setView(wv)
						.setPositiveButton(
								getString(R.string.btn_about_close_dialog),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								});

				builder.show();
			}
		});

		return view;
	}

    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so the title is restored each time this screen returns to the front.
        mListener.onActionBarTitleChange(getString(R.string.lbl_menu_about));
    }

}
