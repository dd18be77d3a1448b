/*
 * Lists the user's cams in a ListView and shows a placeholder view when there are none. The list
 * is a copy of CamsManager's list taken each time the view is created. The hosting activity must
 * implement Listener, and it receives this screen's action bar title on every resume.
 */
package com.altara.FusionHome.tabs;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.altara.FusionHome.CamsManager;
import com.altara.FusionHome.R;
import com.altara.FusionHome.adapter.AccountCamAdapter;
import com.altara.FusionHome.entity.Cam;

import java.util.ArrayList;

public class AccountFragment extends Fragment {
    private static final String TAG = "AccountFragments";

    private Listener mListener;
    private ArrayList<Cam> mCamsList;


    /**
     * Implemented by the hosting activity so the fragment can set the action bar title.
     */
    public interface Listener {
        void onActionBarTitleChange(String title);
    }

    @Override
    public void onAttach(Context context) {
        Log.d(TAG, "onAttach()");
        super.onAttach(context);
        try {
            // A host that does not implement Listener fails here at attach time, with a message
            // naming the activity.
            mListener = (Listener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString() + " must implement Listener");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mListener.onActionBarTitleChange(getString(R.string.lbl_menu_account));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CamsManager camsManager = CamsManager.getInstance(getActivity().getApplicationContext());
        // A fresh copy is taken each time the view is built, so the adapter shows a snapshot.
        // Later changes in CamsManager appear only after the view is created again.
        mCamsList = new ArrayList<>();
        mCamsList.addAll(camsManager.getCamsList());

        View view = inflater.inflate(R.layout.fragment_account_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.account_cam_list);
        listView.setAdapter(new AccountCamAdapter(getActivity(), R.layout.item_account_cam, mCamsList));
        // While the adapter has no items, the ListView hides itself and shows this placeholder
        // instead.
        listView.setEmptyView(view.findViewById(R.id.account_placeholder));
        return  view;
    }
}
