/*
 * Shows the SSID of each Wi-Fi scan result in a list. Rows are inflated once and reused through a
 * ViewHolder kept in the view's tag.
 */
package com.altara.FusionHome.adapter;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.altara.FusionHome.R;

import java.util.List;

public class WifiListAdapter extends ArrayAdapter<ScanResult> {
    private static final String TAG = "WifiListAdapter";


    private LayoutInflater mInflater;
    private Context mContext;

    public WifiListAdapter(Activity activity, int textViewResourceId, List<ScanResult> wifiResults){
        super(activity, textViewResourceId, wifiResults);

        mInflater = activity.getLayoutInflater();
        mContext = activity.getApplicationContext();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent){

        final ScanResult scanResult = getItem(position);


        ViewHolder holder;
        View view = convertView;
        // Out of range, convertView is returned unchanged, which may be null.
        if(position >= getCount()){


        }
        else{
            // A recycled view is assumed to carry the ViewHolder tag set by loadViewTag.
            if (view == null)
            {
                view = loadViewTag(parent);
            }

            holder = (ViewHolder) view.getTag();

            holder.wifiName.setText(scanResult.SSID);
        }

        return view;
    }

    /**
     * Inflates the Wi-Fi row layout and caches its icon and name views as the row's tag.
     */
    private View loadViewTag(ViewGroup parent)
    {
        Log.i(TAG, "loadViewTAG");
        View view = mInflater.inflate(R.layout.listitem_wifi, parent, false);


        ViewHolder holder = new ViewHolder();

        holder.camPic = (ImageView)view.findViewById(R.id.wifi_item_wifi_icon);
        holder.wifiName = (TextView)view.findViewById(R.id.wifi_item_wifi_ssid);

        view.setTag(holder);

        return view;
    }

    static class ViewHolder
    {
        public ImageView camPic;
        public TextView wifiName;
    }
}
