/*
 * Lists cameras, each with a switch, and sends every toggle through HttpManager.sendNftInfo before
 * storing the new value on its NFTInfo and calling the Listener. setSwitchEnable only changes a
 * flag that getView applies as it binds each row, so rows already on screen change only when they
 * are drawn again. Rows are recycled through a ViewHolder kept in the row's tag.
 */
package com.altara.FusionHome.adapter;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.altara.FusionHome.R;
import com.altara.FusionHome.entity.NFTInfo;
import com.altara.FusionHome.http.HttpManager;

import java.util.ArrayList;

public class NFTAdapter extends ArrayAdapter<NFTInfo> {
    public static final String TAG = "CamAdapter";

    private Listener mListener;
    protected Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Starts as true, so switches are usable until setSwitchEnable(false) is called.
     */
    private boolean mIsEnable = true;

    public interface Listener {
        void onNftSwitchChange();
    }

    public NFTAdapter(Activity activity, int textViewResourceId, ArrayList<NFTInfo> nftInfoList, Listener listener) {
        super(activity, textViewResourceId, nftInfoList);
        mInflater = activity.getLayoutInflater();
        mContext = activity.getApplicationContext();
        mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final NFTInfo nftInfo = getItem(position);
        if (position < getCount()) {
            if (convertView == null) {
                convertView = loadViewTag(parent);
            }

            final ViewHolder holder = (ViewHolder) convertView.getTag();
            // Clears the previous bind's listener before setChecked. Otherwise, restoring a
            // recycled row's state would fire that listener and send a request for the wrong
            // camera.
            holder.nftSwitch.setOnCheckedChangeListener(null);

            holder.camName.setText(nftInfo.getCamName());
            holder.nftSwitch.setChecked(nftInfo.isEnable());
            holder.nftSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Sends the camera id and the new value first, then updates the local model,
                    // so the NFTInfo reflects the user's choice before the reply arrives.
                    HttpManager.getInstance(mContext.getApplicationContext())
                                .sendNftInfo(nftInfo.getCamId(), isChecked);
                    nftInfo.setEnable(isChecked);
                    // Called on every user toggle without a null check, so the adapter expects a
                    // non-null listener.
                    mListener.onNftSwitchChange();
                }
            });
            // Applied last on each bind, after the checked state and listener have been set.
            holder.nftSwitch.setEnabled(mIsEnable);
        }
        return convertView;
    }

    private View loadViewTag(ViewGroup parent) {
        final View row = mInflater.inflate(R.layout.item_nft_settings, parent, false);
        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.camName = (TextView) row.findViewById(R.id.cam_name);
        viewHolder.nftSwitch = (SwitchCompat) row.findViewById(R.id.nft_switch);
        row.setTag(viewHolder);

        return row;
    }

    /**
     * Takes effect only as rows are bound, so callers redraw the list for visible switches to
     * change.
     */
    public void setSwitchEnable(boolean isEnable) {
        mIsEnable = isEnable;
    }

    static class ViewHolder {
        TextView camName;
        SwitchCompat nftSwitch;
    }
}
