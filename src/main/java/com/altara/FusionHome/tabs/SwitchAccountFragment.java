/*
 * The work follows the fragment lifecycle. onAttach binds the host as Listener, and onCreate
 * builds the adapter over SettingsManager's account list. A tap looks up the Account at that
 * position and forwards only its e-mail, and onDetach drops the listener.
 */
package com.altara.FusionHome.tabs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.altara.FusionHome.R;
import com.altara.FusionHome.SettingsManager;
import com.altara.FusionHome.adapter.AccountListAdapter;
import com.altara.FusionHome.entity.account.Account;

/**
 * Lists the accounts the login may use (SettingsManager.getAccountList) and hands the e-mail of
 * the tapped one to the host activity through Listener.
 */
public class SwitchAccountFragment extends ListFragment {

    public static final String TAG = "SwitchAccountFragment";

    private Listener mListener;

    public interface Listener {
        void onAccountSelected(String email);
    }

    public static SwitchAccountFragment newInstance() {
        Log.d(TAG, "newInstance()");
        SwitchAccountFragment fragment = new SwitchAccountFragment();
        return fragment;
    }

    public SwitchAccountFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d(TAG, "onAttach()");
        try {
            // The host is taken from getActivity rather than from the context argument; a host
            // that does not implement Listener makes attaching fail with a ClassCastException
            // naming that host.
            mListener = (Listener) getActivity();
        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement SwitchAccountFragment.Listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        SettingsManager settingsManager = SettingsManager.getInstance(getActivity().getApplicationContext());
        // The adapter wraps the list held by SettingsManager, which the account list request
        // filled before this fragment was shown.
        setListAdapter(new AccountListAdapter(getActivity(), R.layout.item_switch_account,
                settingsManager.getAccountList(), AccountListAdapter.MODE_LOGIN));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The items are the Account objects of the list given to the adapter in onCreate, so the
        // cast holds for any position.
        Account account = (Account) getListAdapter().getItem(position);
        Log.d(TAG, "onListItemClick() - position= " + position + ", email= " + account.getEmail());
        // After onDetach the listener is null, and a tap is then ignored.
        if (mListener != null) {
            mListener.onAccountSelected(account.getEmail());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.d(TAG, "onDetach()");
        // Cleared so a detached fragment keeps no reference to the activity and sends it no more
        // selections.
        mListener = null;
    }
}
