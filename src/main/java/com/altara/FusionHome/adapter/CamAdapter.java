/*
 * Binds each camera to a row that shows its name, thumbnail, status badge, on/off switch and
 * settings gear, and passes taps on the thumbnail and gear to a Listener supplied by the host.
 * Flipping the switch sends a standby request through HttpManager with the new checked value and
 * marks the Cam as switching. The switch then stays disabled with a spinner on every bind until
 * the Cam reports that it is no longer switching. The Cam's state decides the thumbnail treatment,
 * the indicator background and text, whether the switch is shown, and whether the gear appears.
 * The gear is offered only when the current account from SettingsManager is the owner. Rows are
 * recycled through a ViewHolder kept in the row's tag.
 */
package com.altara.FusionHome.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.altara.FusionHome.R;
import com.altara.FusionHome.SettingsManager;
import com.altara.FusionHome.entity.Cam;
import com.altara.FusionHome.entity.CamStatus;
import com.altara.FusionHome.http.HttpManager;
import com.altara.FusionHome.widget.GrayscaleTransformation;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CamAdapter extends ArrayAdapter<Cam> {

    public final static String TAG = "CamAdapter";
    protected Context mContext;
    private final LayoutInflater mInflater;
    /**
     * Set once by the constructor. Thumbnail taps call it directly, while settings taps call it
     * only when it is non-null.
     */
    private Listener mListener;
    /**
     * Read on every bind so that gear visibility follows the current account's ownership at the
     * moment the row is drawn.
     */
    private SettingsManager mSettingsManager;

    /**
     * These callbacks run on the UI thread from row click handlers, and each one receives the Cam
     * bound to that row at the time of the click.
     */
    public interface Listener {
        void OnCamClicked(final Cam cam);
        void onCamSettingsClicked(final Cam cam);
    }

    public CamAdapter(Activity activity, int textViewResourceId, ArrayList<Cam> cam, Listener listener) {
        super(activity, textViewResourceId, cam);
        mInflater = activity.getLayoutInflater();
        mContext = activity.getApplicationContext();
        mListener = listener;
        mSettingsManager = SettingsManager.getInstance(mContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Log.d(TAG, "getView () + position = " + position);
        // getItem is read before the bounds check, so the position must already be valid for the
        // backing list.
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
            holder.name.setText(cam.getName());
            // Both branches set the switch and spinner, so a recycled row never keeps the disabled
            // or busy look of the cam it showed before.
            if (cam.isSwitching()) {
                holder.camSwitch.setEnabled(false);
                holder.switchProgressBar.setVisibility(View.VISIBLE);
            } else {
                holder.camSwitch.setEnabled(true);
                holder.switchProgressBar.setVisibility(View.INVISIBLE);
            }


            // A new listener is built on each bind and captures this cam and this holder. A
            // recycled row's switch therefore always acts on the cam it currently shows.
            final CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.i(TAG, "onCheckedChanged() - camId =" + cam.getCamId()
                            + ", isChecked? " + isChecked);
                    // Sends the new checked value together with this cam's id. The row does not
                    // wait for a reply and goes straight into the switching state.
                    HttpManager
                            .getInstance(mContext.getApplicationContext())
                            .setStandby(isChecked, cam.getCamId());
                    // The flag lives on the Cam rather than on the view, so a redraw or a scroll
                    // keeps the switch disabled until the Cam reports that switching is finished.
                    cam.setIsSwitching(true);
                    holder.camSwitch.setEnabled(false);
                    holder.switchProgressBar.setVisibility(View.VISIBLE);
                }
            };

            // The listener is attached here for every state. The ONLINE and OFF cases briefly
            // detach it again around setChecked.
            holder.camSwitch.setOnCheckedChangeListener(switchListener);
            // Setup. Bind cam icon to the item.
            holder.thumbnail.setColorFilter(Color.rgb(180, 180, 180), PorterDuff.Mode.MULTIPLY);
            // The click handler captures the cam from this bind and calls the listener without a
            // null check, so a listener is needed whenever a thumbnail can be tapped.
            holder.thumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.OnCamClicked(cam);

                }
            });

            // Set onClickListener for setting button
            holder.settingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i(TAG, "settingsButton - onClick");
                    if (mListener != null) {
                        mListener.onCamSettingsClicked(cam);
                    }
                }
            });

            // The log records position, name, state and thumbnail URL, which is enough to trace
            // which branch of the switch below a row took.
            Log.i(TAG, "getView: [" + position + "] cam=" + cam.getName()
                    + ", state=" + cam.getState() + ", thumbnail url="
                    + cam.getThumbnail());
            // Setup. Bind cam icon to the item.
            switch (cam.getState()) {
                // Online cams load the thumbnail in full color and show the switch as checked. The
                // placeholder and error drawables both fall back to the offline camera image.
                case CamStatus.ONLINE:
                    // Image
                    Picasso
                            .with(mContext)
                            .load(cam.getThumbnail())
                            .error(R.drawable.camera_offline_black)
                            .fit()
                            .centerCrop()
                            .placeholder(R.drawable.camera_offline_black)
                            .into(holder.thumbnail);
                    // Resources.getDrawable with only an id uses the app theme defaults. The badge
                    // background and its text are set as a pair in every case.
                    holder.indicator.setBackground(mContext.getResources().getDrawable(
                            R.drawable.cam_indicator_online_bg));
                    holder.indicator.setText(mContext.getResources().getString(R.string.lbl_monitor_list_online));
                    holder.camSwitch.setVisibility(View.VISIBLE);
                    // Detaching before setChecked and reattaching afterwards keeps this
                    // programmatic check from firing switchListener, which would otherwise send a
                    // standby request every time the row is drawn.
                    holder.camSwitch.setOnCheckedChangeListener(null);
                    holder.camSwitch.setChecked(true);
                    holder.camSwitch.setOnCheckedChangeListener(switchListener);
                    // Ownership is checked on every bind, so switching accounts changes gear
                    // visibility the next time the list redraws.
                    if (mSettingsManager.getCurrentAccount().isOwner()) {
                        holder.settingButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.settingButton.setVisibility(View.GONE);
                    }
                    break;
                // Offline cams get a grayscale thumbnail and a hidden switch. Their checked state
                // is left untouched, and the listener stays attached to the hidden switch.
                case CamStatus.OFFLINE:
                    Picasso
                            .with(mContext)
                            .load(cam.getThumbnail())
                            .error(R.drawable.camera_offline_black)
                            .fit()
                            .placeholder(R.drawable.camera_offline_black)
                            .centerCrop()
                            .transform(new GrayscaleTransformation(Picasso.with(mContext)))
                            .into(holder.thumbnail);
                    // Offline, off, inactive and suspended cams all share the offline badge
                    // background and differ only in their text.
                    holder.indicator.setBackground(mContext.getResources().getDrawable(
                            R.drawable.cam_indicator_offline_bg));
                    holder.indicator.setText(mContext.getResources().getString(R.string.lbl_monitor_list_offline));
                    holder.camSwitch.setVisibility(View.INVISIBLE);
                    if (mSettingsManager.getCurrentAccount().isOwner()) {
                        holder.settingButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.settingButton.setVisibility(View.GONE);
                    }
                    break;
                // Off cams are also shown in grayscale, but the switch stays visible so the user
                // can turn the cam back on.
                case CamStatus.OFF:
                    Picasso
                            .with(mContext)
                            .load(cam.getThumbnail())
                            .error(R.drawable.camera_offline_black)
                            .transform(new GrayscaleTransformation(Picasso.with(mContext)))
                            .fit()
                            .placeholder(R.drawable.camera_offline_black)
                            .centerCrop()
                            .into(holder.thumbnail);
                    holder.indicator.setBackground(mContext.getResources().getDrawable(
                            R.drawable.cam_indicator_offline_bg));

                    holder.indicator.setText(mContext.getResources().getString(R.string.lbl_monitor_list_off));
                    holder.camSwitch.setVisibility(View.VISIBLE);
                    // Set the listener to null to avoid the onCheckedChanged to be called when the state of the switch changes.
                    holder.camSwitch.setOnCheckedChangeListener(null);
                    // Unchecked is the off position. Flipping it from here reaches switchListener
                    // with isChecked true.
                    holder.camSwitch.setChecked(false);
                    holder.camSwitch.setOnCheckedChangeListener(switchListener);
                    if (mSettingsManager.getCurrentAccount().isOwner()) {
                        holder.settingButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.settingButton.setVisibility(View.GONE);
                    }
                    break;
                // Inactive cams keep a full-color thumbnail, but they hide both the switch and the
                // gear whatever the account's ownership.
                case CamStatus.INACTIVE:
                    Picasso
                            .with(mContext)
                            .load(cam.getThumbnail())
                            .error(R.drawable.camera_offline_black)
                            .fit()
                            .placeholder(R.drawable.camera_offline_black)
                            .centerCrop()
                            .into(holder.thumbnail);
                    holder.indicator.setBackground(mContext.getResources().getDrawable(
                            R.drawable.cam_indicator_offline_bg));
                    holder.indicator.setText(mContext.getResources().getString(R.string.lbl_monitor_list_inactive));
                    holder.camSwitch.setVisibility(View.INVISIBLE);
                    holder.settingButton.setVisibility(View.GONE);
                    break;
                // Suspended cams are handled like inactive ones apart from the indicator text.
                case CamStatus.SUSPENDED:
                    Picasso
                            .with(mContext)
                            .load(cam.getThumbnail())
                            .error(R.drawable.camera_offline_black)
                            .fit()
                            .placeholder(R.drawable.camera_offline_black)
                            .centerCrop()
                            .into(holder.thumbnail);
                    holder.indicator.setBackground(mContext.getResources().getDrawable(
                            R.drawable.cam_indicator_offline_bg));

                    holder.indicator.setText(mContext.getResources().getString(R.string.lbl_monitor_list_suspended));
                    holder.camSwitch.setVisibility(View.INVISIBLE);
                    holder.settingButton.setVisibility(View.GONE);
                    break;
                // An unknown state only logs. A recycled row then keeps the thumbnail, indicator,
                // switch and gear of the cam it showed before.
                default:
                    Log.e(TAG, cam.getName() + "is in unknown state - " + cam.getState());
                    break;

            }// switch

        } // if position < count
        return convertView;

    }

    private View loadViewTag(ViewGroup parent) {
        Log.d(TAG, "loadViewTAG()");

        // attachToRoot is false because the ListView adds the returned row itself.
        final View row = mInflater.
                inflate(R.layout.fragment_cam_item, parent,
                        false);

        // Using the ViewHolder mechanism.
        final ViewHolder viewHolder = new ViewHolder();
        viewHolder.name = (TextView) row.findViewById(R.id.buddyName);
        viewHolder.thumbnail = (ImageView) row.findViewById(R.id.camThumbnail);
        viewHolder.camSwitch = (SwitchCompat) row.findViewById(R.id.camSwitch);
        viewHolder.indicator = (TextView) row.findViewById(R.id.cam_indicator);
        viewHolder.switchProgressBar = (ProgressBar) row.findViewById(R.id.switchProgressBar);
        viewHolder.settingButton = (FrameLayout) row.findViewById(R.id.cam_gear_icon);

        // Set the holder as the tag of the row view
        row.setTag(viewHolder);

        return row;
    }

    /**
     * Caches the six child views of a row so that getView can rebind without calling findViewById.
     */
    static class ViewHolder {
        public TextView indicator;
        public SwitchCompat camSwitch;
        public TextView name;
        public ImageView thumbnail;
        public ProgressBar switchProgressBar;
        public FrameLayout settingButton;
    }
}
