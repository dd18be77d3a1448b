/*
 * Shows WifiChoice entries with their SSID, a signal-strength drawable and a lock icon for secured
 * networks. getView and getDropDownView bind the same layout in the same way, so the closed and
 * the dropdown rows look alike, and both reuse rows through a ViewHolder stored in the view's tag.
 */
package com.altara.FusionHome.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.altara.FusionHome.R;
import com.altara.FusionHome.entity.WifiChoice;

import java.util.List;

public class WifiChoiceAdapter extends ArrayAdapter<WifiChoice> {
    public static final String TAG = "WifiChoiceAdapter";

    private LayoutInflater mInflater;
    /**
     * Kept to get the Resources that WifiChoice needs to build its signal drawable.
     */
    private Activity mActivity;

    public WifiChoiceAdapter(Activity activity, int textViewResourceId, List<WifiChoice> wifiChoiceList){
        super(activity, textViewResourceId, wifiChoiceList);

        mInflater = activity.getLayoutInflater();
        mActivity = activity;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        View row = convertView;

        // Out of range, convertView is returned unchanged, which may be null.
        if (position >= getCount()) {}
        else{
            if (row == null) {
                row = loadViewTag(parent);
            }

            final ViewHolder viewHolderWifiChoice = (ViewHolder) row.getTag();

            WifiChoice wifiChoice = getItem(position);

            viewHolderWifiChoice.wifiSSID.setText(wifiChoice.getSsid());

            viewHolderWifiChoice.wifiStrength.setImageDrawable(wifiChoice.getWifiSignalDrawable(mActivity.getResources()));

            // Security "NONE" in any case hides the lock with INVISIBLE, which keeps its space so
            // the row layout does not shift.
            if (wifiChoice.getSecurity().equalsIgnoreCase("NONE")){
                viewHolderWifiChoice.lock.setVisibility(View.INVISIBLE);
            } else{
                viewHolderWifiChoice.lock.setVisibility(View.VISIBLE);
            }
        }

        return row;
    }

    /**
     * Binds exactly as getView does; a change to one binding needs the same change in the other.
     */
    public View getDropDownView(final int position, View convertView, ViewGroup parent){
        View row = convertView;

            if (position >= getCount()) {}
            else{
                if (row == null) {
                    row = loadViewTag(parent);
                }

                final ViewHolder viewHolderWifiChoice = (ViewHolder) row.getTag();

                WifiChoice wifiChoice = getItem(position);

                viewHolderWifiChoice.wifiSSID.setText(wifiChoice.getSsid());

                viewHolderWifiChoice.wifiStrength.setImageDrawable(wifiChoice.getWifiSignalDrawable(mActivity.getResources()));

                if (wifiChoice.getSecurity().equalsIgnoreCase("NONE")){
                    viewHolderWifiChoice.lock.setVisibility(View.INVISIBLE);
                } else{
                    viewHolderWifiChoice.lock.setVisibility(View.VISIBLE);
                }
            }

        return row;
    }


    /**
     * Inflates the row layout and stores its child views in a ViewHolder tag so recycled rows skip
     * the lookups.
     */
    private View loadViewTag(ViewGroup parent){
        View row = mInflater.inflate(R.layout.listitem_wifichoice, parent, false);

        ViewHolder viewHolderWifiChoice = new ViewHolder();
        viewHolderWifiChoice.wifiSSID = (TextView)row.findViewById(R.id.wifi_ssid);
        viewHolderWifiChoice.lock = (ImageView)row.findViewById(R.id.wifi_lock);
        viewHolderWifiChoice.wifiStrength = (ImageView)row.findViewById(R.id.wifi_strength);

        row.setTag(viewHolderWifiChoice);

        return row;
    }


    static class ViewHolder{
        public TextView wifiSSID;
        public ImageView lock;
        public ImageView wifiStrength;
    }
}
