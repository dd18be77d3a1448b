/*
 * Backs a sticky-header list of recordings: each row shows camera name, time, duration or an icon,
 * and a trigger label, and rows are grouped under month or day headers chosen by
 * setHeaderDateMode. getView binds the text right away and posts a delayed thumbnail load on the
 * shared Handler. loadSpriteThumbnail fetches a sprite-sheet bitmap with Glide, falls back to a
 * single still thumbnail if that fails, and otherwise slices the sprite into a looping
 * AnimationDrawable on a background task. ViewHolder.position records which position a row
 * currently shows, and every delayed or async step checks it so a recycled row never receives
 * another recording's image. stopAllLoadingThumbnail drops delayed loads that have not started
 * yet.
 */
package com.altara.FusionHome.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.altara.FusionHome.R;
import com.altara.FusionHome.entity.Recording;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class RecordingHeaderAdapter extends ArrayAdapter<Recording> implements StickyListHeadersAdapter {
    private static final String TAG = "RecordingHeaderAdapter";

    public static final int DATE_MODE_MONTH = 0;
    public static final int DATE_MODE_DAY = 1;

    /**
     * Wait before a row starts loading its thumbnail; a row recycled to another position within
     * this window skips the load because its holder position no longer matches.
     */
    private static int DELAY_TIME_MS = 500;
    /**
     * Display time in milliseconds of each sprite frame, passed to chopBitmapIntoAnimationDrawable
     * as frameInterval.
     */
    private static int FRAME_INTERVAL = 500;
    private static int FRAME = 5;
    /**
     * Width-to-height ratio of one frame in a sprite sheet; the frame count is width / (height *
     * 1.8), so a 900x100 sprite gives 900 / 180 = 5 frames.
     */
    private static double REC_THUMBNAIL_ASPECT_RATIO = 1.8;

    /**
     * Created on the thread that builds the adapter and shared by all rows; the delayed thumbnail
     * runnables queue here until they run or stopAllLoadingThumbnail removes them.
     */
    private Handler mHandler = new Handler();



    protected final LayoutInflater mInflater;
    protected Context mContext;

    /**
     * Chooses both header text and header grouping; starts in month mode until setHeaderDateMode
     * changes it.
     */
    private int mHeaderDateMode;
    /**
     * The application context, not the activity, is kept for string and drawable lookups and for
     * Glide requests.
     */
    public RecordingHeaderAdapter(Activity activity,int textViewResourceId, ArrayList<Recording> recs) {
        super(activity, textViewResourceId, recs);
        mInflater = activity.getLayoutInflater();
        mContext= activity.getApplicationContext();

        mHeaderDateMode = DATE_MODE_MONTH;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        View view = convertView;


        final Recording recording = getItem(position);

        if (position >= getCount()) {
            Log.w(TAG, "position >= mRecsList.size()");
        }

        else if (recording.getCamId().equals("")) {
            // an item without a camera id is shown as the loading row
            Log.d(TAG, "getRecList: position=" + position);

            view = mInflater.inflate(R.layout.fragment_recording_loading, parent, false);
        }

        else {
            // A new item row is needed when nothing is recycled or the recycled view has no tag,
            // such as a loading row, which this adapter inflates without setting a tag.
            if (view == null) {
                view = loadViewTag(parent);
            } else if (view.getTag() == null) {
                view = loadViewTag(parent);
            }

            final ViewHolder holder = (ViewHolder) view.getTag();
            // Stored so the delayed runnable, the Glide callbacks and the slicing task can tell
            // whether this row still shows the same recording.
            holder.position = position;

            // Reset to the placeholder first so a recycled row does not keep the previous
            // recording's animation while the new load is pending.
            holder.thumbnail.setImageDrawable(mContext.getResources().getDrawable(R.drawable.monitor));
            holder.name.setText(recording.getCamName());

            holder.timestamp.setText(recording.getActualTimeString(mContext));

            // A positive duration, e.g. 12, shows as "12" followed by the seconds unit string and
            // hides the icon; zero or negative shows the icon instead.
            if (recording.getDuration() > 0) {
                String durationStr = recording.getDuration() + mContext.getString(R.string.lbl_event_list_unit_sec);
                holder.duration.setText(durationStr);
                holder.duration.setVisibility(View.VISIBLE);
                holder.icon.setVisibility(View.GONE);
            } else{
                holder.duration.setVisibility(View.GONE);
                holder.icon.setVisibility(View.VISIBLE);
            }

            // Trigger values match case-insensitively; any other value clears the text so a
            // recycled row does not keep an old label.
            if (recording.getTriggerType().equalsIgnoreCase("Motion")) {
                holder.triggerType.setText(mContext.getString(R.string.lbl_event_list_motion_detected));
            }else if (recording.getTriggerType().equalsIgnoreCase("Sound")) {
                holder.triggerType.setText(mContext.getString(R.string.lbl_event_list_sound_detected));
            }else{
                holder.triggerType.setText("");
            }

            // load the thumbnail after a delay, only if the row still shows this position
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (holder.position == position){
                        loadSpriteThumbnail(recording, holder, position);
                    }
                }
            }, DELAY_TIME_MS);
        }

        return view;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        // Out of range, convertView is returned unchanged, which may be null.
        if (position >= getCount()) {
        }else{
            Recording recording = getItem(position);

            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.fragment_recording_header, parent, false);
            }

            TextView textView = (TextView) convertView.findViewById(R.id.recordingHeader);

            // For the loading row no text is set, so the header keeps the layout's default or
            // whatever a recycled header showed before.
            if (!recording.getCamId().equals("")) {
                // The default-locale date formatter supplies the locale's month names; its pattern
                // is replaced in each case below.
                SimpleDateFormat simpleDateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance();

                switch (mHeaderDateMode) {

                    case DATE_MODE_DAY:
                        simpleDateFormat.applyPattern("dd MMMM yyyy");

                        // A recording from the current day shows the "today" label instead of a
                        // date.
                        if (DateUtils.isToday(recording.getTimeLong())) {
                            textView.setText(mContext.getString(R.string.lbl_common_all_today));
                        }
                        else{
                            textView.setText(simpleDateFormat.format(recording.getTimeLong()));
                        }
                        break;

                    case DATE_MODE_MONTH:
                    default:
                        // Any mode value other than DATE_MODE_DAY is formatted by month.
                        simpleDateFormat.applyPattern("MMMM yyyy");
                        textView.setText(simpleDateFormat.format(recording.getTimeLong()));
                        break;

                }

            }
        }

        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows with equal ids share one header. Month mode uses year*20+month, e.g. 2015 with
        // month 2 gives 40302. Day mode uses year*366+yearDay, e.g. 2015 with yearDay 40 gives
        // 737530. Out of range gives 0.
        long headerId = 0L;
        if (position >= getCount()) {
        }
        else{
            Recording recording = getItem(position);
            // the loading row takes the header of the item before it
            switch (mHeaderDateMode) {

                case DATE_MODE_DAY:
                    if (recording.getCamId().equals("")) {
                        // Relies on the loading row having an item before it in the list.
                        headerId = getItem(position - 1).getTime().year * 366 + getItem(position - 1).getTime().yearDay;
                    }
                    else{
                        headerId = recording.getTime().year * 366 + recording.getTime().yearDay;
                    }

                    break;
                case DATE_MODE_MONTH:
                default:
                    if (recording.getCamId().equals("")) {
                        headerId = getItem(position - 1).getTime().year * 20 + getItem(position - 1).getTime().month;
                    }else{
                        headerId = recording.getTime().year * 20 + recording.getTime().month;
                    }
                    break;
            }
        }
        return headerId;
    }

    /**
     * Inflates the item layout once and caches its child views in a ViewHolder set as the tag, so
     * reused rows skip the view lookups.
     */
    private View loadViewTag(ViewGroup parent)
    {
        View view = mInflater.inflate(R.layout.fragment_recording_item, parent, false);

        ViewHolder holder = new ViewHolder();

        holder.thumbnail = (ImageView)view.findViewById(R.id.recordingThumbnail);
        holder.name = (TextView)view.findViewById(R.id.recordingCam);
        holder.duration = (TextView)view.findViewById(R.id.recordingDuration);
        holder.timestamp = (TextView)view.findViewById(R.id.recordingTime);
        holder.icon = (ImageView)view.findViewById(R.id.recordingIcon);
        holder.triggerType = (TextView)view.findViewById(R.id.recordingTrigger);


        view.setTag(holder);

        return view;
    }

    /**
     * Passing null removes every pending runnable on the handler; Glide requests and slicing tasks
     * already started still run, and their position checks decide whether anything is shown.
     */
    public void stopAllLoadingThumbnail() {
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Loads the sprite sheet as a Bitmap into a SimpleTarget rather than straight into the image
     * view, because the bitmap must be sliced into frames before display.
     */
    private void loadSpriteThumbnail(final Recording rec, final ViewHolder holder, final int position) {
        Log.d(TAG, "recording time= " + rec.getActualTimeString(mContext) + position);
        Glide.with(mContext)
                .load(rec.getSpriteThumbnailUrl())
                .asBitmap()
                .listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {

                        Log.w(TAG, "Glide.listener onException() - url= " + rec.getSpriteThumbnailUrl());
                        // The fallback still image is loaded only if the row still shows this
                        // position, with the monitor drawable as placeholder.
                        if (holder.position == position){
                            Glide.with(mContext)
                                    .load(rec.getThumbnailUrl())
                                    .placeholder(R.drawable.monitor)
                                    .into(holder.thumbnail);
                        }

                        // Returning true marks the failure as handled, so Glide does not pass it
                        // on to the target.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        // Returning false lets Glide deliver the bitmap to the SimpleTarget below.
                        return false;
                    }
                })
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(final Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        if (holder.position == position) {

                            // Slicing runs off the UI thread; onPostExecute sets and starts the
                            // animation back on the UI thread if the row still shows this position.
                            new AsyncTask<Void, Void, AnimationDrawable>() {
                                @Override
                                protected AnimationDrawable doInBackground(Void... params) {
                                    return chopBitmapIntoAnimationDrawable(resource, FRAME_INTERVAL);
                                }

                                @Override
                                protected void onPostExecute(AnimationDrawable animationDrawable) {
                                    // Checked again because the row may have been recycled while
                                    // the sprite was being sliced.
                                    if (holder.position == position) {
                                        holder.thumbnail.setImageDrawable(animationDrawable);
                                        animationDrawable.start();
                                    }
                                }
                            }.execute();

                        }
                    }
                });


    }


    /**
     * Cuts the sprite left to right into equal slices, each shown for frameInterval milliseconds,
     * looping; for 1000x100 the count is (int) 5.55 = 5 and each slice is 200 pixels wide at x =
     * 0, 200, 400, 600, 800.
     */
    private AnimationDrawable chopBitmapIntoAnimationDrawable(Bitmap originalBitmap, int frameInterval){
        // frame = width / (height * 1.8)

        int frame = (int) (originalBitmap.getWidth() / (originalBitmap.getHeight() * REC_THUMBNAIL_ASPECT_RATIO));

        AnimationDrawable animation = new AnimationDrawable();
        for (int i = 0; i < frame ; i++) {
            // Slice width uses integer division, so when the width is not a multiple of the frame
            // count the leftover columns at the right edge are not used, e.g. 1001 / 5 = 200
            // leaves one column.
            Bitmap bmp = Bitmap.createBitmap(originalBitmap, originalBitmap.getWidth() / frame * i, 0, originalBitmap.getWidth() / frame, originalBitmap.getHeight());
            BitmapDrawable drawable = new BitmapDrawable(bmp);
            animation.addFrame(drawable, frameInterval);
            animation.setOneShot(false);
        }


        return animation;
    }

    /**
     * Caches a row's child views plus the position it currently shows; one instance lives in each
     * item row's tag.
     */
    static class ViewHolder
    {
        public ImageView thumbnail;
        public TextView name;
        public TextView duration;
        public TextView timestamp;
        public ImageView icon;
        public TextView triggerType;

        /**
         * Written on every getView bind and compared by each async thumbnail step.
         */
        public int position;

    }


    /**
     * Only affects later getHeaderId and getHeaderView calls; the adapter does not notify the list
     * itself, so callers refresh it to regroup.
     */
    public void setHeaderDateMode(int headerDateMode) {
        mHeaderDateMode = headerDateMode;
    }
}
