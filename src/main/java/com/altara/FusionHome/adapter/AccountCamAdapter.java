package com.altara.FusionHome.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.altara.FusionHome.R;
import com.altara.FusionHome.entity.Cam;

import java.util.ArrayList;

/**
 * Lists the account's cameras with name, id and subscription text. Each row keeps its TextViews in
 * a ViewHolder stored as the view tag, so recycled rows skip findViewById.
 */
public class AccountCamAdapter extends ArrayAdapter<Cam> {

    public final static String TAG = "CamAdapter";
    protected Context mContext;
    private final LayoutInflater mInflater;

    public AccountCamAdapter(Activity activity, int textViewResourceId, ArrayList<Cam> cam) {
        super(activity, textViewResourceId, cam);
        mInflater = activity.getLayoutInflater();
        // The application context is kept so resources can be read without holding on to the
        // activity.
        mContext = activity.getApplicationContext();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Cam cam = getItem(position);

        // Check if an existing view is being re-used, otherwise inflate the
        // view.
        if (position < getCount()) {

            if (convertView == null) {
                convertView = loadViewTag(parent);
            }

            // Get the ViewHolder back to get fast access to the TextView
            final ViewHolder holder = (ViewHolder) convertView.getTag();

            // Setup. Bind data to the item.
            holder.camName.setText(cam.getName());
            
            holder.camId.setText(cam.getCamId());
            // The Cam builds its own subscription label from the resources passed in.
            holder.camSubscription.setText(cam.getSubscription(mContext.getResources()));


        } // if position < count
        return convertView;

    }

    /**
     * Rows are inflated without attaching to the parent (false), because the list view adds rows
     * itself.
     */
    private View loadViewTag(ViewGroup parent) {

        final View row = mInflater.inflate(R.layout.item_account_cam, parent, false);

        // Using the ViewHolder mechanism.
        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.camName = (TextView) row.findViewById(R.id.cam_name);
        viewHolder.camId = (TextView) row.findViewById(R.id.cam_id);
        viewHolder.camSubscription = (TextView) row.findViewById(R.id.cam_subscription);

        // Set the holder as the tag of the row view
        row.setTag(viewHolder);

        return row;
    }
    static class ViewHolder {

        TextView camName;
        TextView camId;
        TextView camSubscription;
    }
}
