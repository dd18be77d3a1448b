/*
 * Shows a pull-to-refresh list of NFTInfo items that a controller fetches and updates, with
 * results arriving through the controller's callbacks. The controller is built once in onCreate,
 * and the instance is retained across configuration changes. onCreateView binds the list, the
 * refresh layout and the placeholder. Each onResume registers the controller's receiver and starts
 * a fetch. A row switch change shows a progress dialog until the controller reports send success
 * or failure. onPause dismisses the dialog and unregisters the receiver.
 */
package com.altara.FusionHome.tabs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.baoyz.widget.PullRefreshLayout;
import com.altara.FusionHome.R;
import com.altara.FusionHome.adapter.NFTAdapter;
import com.altara.FusionHome.controller.NFTFragmentController;
import com.altara.FusionHome.entity.NFTInfo;
import com.altara.FusionHome.util.MessageUtil;

import java.util.ArrayList;

/**
 * The host activity must implement Listener, and both controller and adapter callbacks land here.
 */
public class NFTFragment extends Fragment implements NFTFragmentController.Listener, NFTAdapter.Listener {
	private String TAG = NFTFragment.class.getSimpleName();
	/**
	 * Given to the adapter in onCreateView, then cleared and refilled in place, so the object
	 * handed over is the one that changes.
	 */
	private ArrayList<NFTInfo> mNFTInfoLists = new ArrayList<>();
	private NFTFragmentController mController;
	private ListView mNftInfoListView;
	private PullRefreshLayout mSwipeContainer;
	private TextView mPlaceHolderView;
	private ProgressDialog mProgressDialog;
	private Listener mListener;
	public NFTFragment() {}

	public interface Listener {
		void onActionBarTitleChange(String title);
	}

	@Override
	public void onAttach(Context context) {
		Log.d(TAG, "onAttach()");
		super.onAttach(context);
		try{
			// If the activity does not implement Listener, attaching fails with a
			// ClassCastException naming the activity.
			mListener = (Listener) getActivity();
		}catch (ClassCastException e) {
			throw new ClassCastException(getActivity().toString() + " must implement Listener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate() - IN: savedInstanceState=" + savedInstanceState);
		super.onCreate(savedInstanceState);
		setRetainInstance(true); // Do not let system destroy my Fragment on configuration changes, eg. rotation
		// Uses the application context, which outlives any activity the retained fragment is
		// reattached to.
		mController = new NFTFragmentController(getActivity().getApplicationContext());
		mController.setListener(this);
		Log.d(TAG, "onCreate() - OUT");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView(): IN - savedInstanceState= " + savedInstanceState);

		View rootView = inflater.inflate(R.layout.fragment_nft_list, container, false);
		mNftInfoListView = (ListView) rootView.findViewById(R.id.nft_list);
		mSwipeContainer = (PullRefreshLayout) rootView.findViewById(R.id.swipe_nft_container);
		mPlaceHolderView = (TextView) rootView.findViewById(R.id.nft_list_placeholder);
		mSwipeContainer.setOnRefreshListener(new PullRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// The result comes back through onNFTInfoReceived or onGetNftInfoFail, and both
				// stop the spinner.
				mController.getNftList(true, getContext());
			}
		});
		mNftInfoListView.setAdapter(new NFTAdapter(getActivity(), R.layout.item_nft_settings, mNFTInfoLists, this));
		
		Log.d(TAG, "onCreateView() - OUT");
		return rootView;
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
		mListener.onActionBarTitleChange(getString(R.string.lbl_menu_ntf));
		// Rebuilt on every resume because a retained fragment may be resumed under a new activity;
		// onPause dismisses it.
		mProgressDialog = new ProgressDialog(getActivity(), R.style.ProgressDialog);
		mProgressDialog.setMessage(getString(R.string.msg_common_please_wait));
		mProgressDialog.setIndeterminate(false);
		// Paired with the unregister in onPause so registrations stay balanced across resumes.
		mController.registerBroadcastReceiver(getActivity());
		// A fetch started in code does not trigger the pull gesture, so the spinner is turned on
		// by hand here.
		mSwipeContainer.setRefreshing(true);
		mController.getNftList(true, getContext());
	}
	
	@Override
	public void onPause() {
		Log.i(TAG,"onPause()");
		super.onPause();
		mProgressDialog.dismiss();
		mController.unRegisterBroadcastReceiver(getActivity());
	}
	
	@Override
	public void onStop() {
		Log.i(TAG, "onStop()");
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		Log.i(TAG, "onDestroyView()");
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy()");
		// Detaching the listener stops late controller callbacks from reaching a destroyed
		// fragment.
		mController.setListener(null);
		mController = null;
	}
	
	@Override
	public void onDetach() {
		Log.i(TAG, "onDetach()");
		super.onDetach();
	}

	@Override
	public void onNFTInfoReceived(ArrayList<NFTInfo> nftInfoList) {
		mSwipeContainer.setRefreshing(false);
		mNFTInfoLists.clear();
		mNFTInfoLists.addAll(nftInfoList);
		((NFTAdapter)mNftInfoListView.getAdapter()).notifyDataSetChanged();
		// The placeholder shows only for an empty result; for example, zero items makes it VISIBLE
		// and one item hides it.
		if( mNFTInfoLists.isEmpty() ) {
			mPlaceHolderView.setVisibility(View.VISIBLE);
		}else {
			mPlaceHolderView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onGetNftInfoFail() {
		Log.i(TAG, "onGetNftInfoFail");
		mSwipeContainer.setRefreshing(false);
		// Items already loaded stay on screen, and the placeholder appears only if nothing was
		// loaded before.
		if( mNFTInfoLists.isEmpty() )
			mPlaceHolderView.setVisibility(View.VISIBLE);
		MessageUtil.showToast(getActivity(), MessageUtil.ERR_SERVER_GET_NFT_LIST);
	}

	@Override
	public void onSendNftFail() {
		Log.i(TAG, "onSendNftFail");
		mProgressDialog.dismiss();
		((NFTAdapter)mNftInfoListView.getAdapter()).notifyDataSetChanged();
		MessageUtil.showToast(getActivity(), MessageUtil.ERR_SERVER_SET_PER_MONITOR_ALERT_CONTROL);
	}

	@Override
	public void onSendNftSuccess() {
		Log.i(TAG, "onSendNftSuccess");
		mProgressDialog.dismiss();
	}

	/**
	 * Sets every item's enable flag and the adapter's switch state, then redraws. It needs
	 * onCreateView to have run first because it reads the list view's adapter.
	 */
	public void resetAllNft(boolean isEnable) {
		Log.i(TAG, "resetAllNft");
		NFTAdapter adapter = (NFTAdapter)mNftInfoListView.getAdapter();
		for (NFTInfo nftInfo : mNFTInfoLists) {
			nftInfo.setEnable(isEnable);
		}
		adapter.setSwitchEnable(isEnable);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onNftSwitchChange() {
		// Stays up until onSendNftSuccess, onSendNftFail or onPause dismisses it.
		mProgressDialog.show();
	}
}
