/*
 * Turns each incoming push message into one system notification. The alert JSON supplies the
 * timestamp, camera name, trigger type and an optional timezone, and the payload JSON supplies an
 * optional thumbnail URL. The time is formatted and a localized text is built from the trigger
 * type. Without a thumbnail the notification is posted at once. Otherwise GetThumbnail loads the
 * image on a background thread and posts the notification when the load ends. The raw payload
 * string goes unchanged into the intent that opens MainActivity.
 */
package com.altara.FusionHome.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.altara.FusionHome.MainActivity;
import com.altara.FusionHome.R;
import com.google.android.gms.gcm.GcmListenerService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmMessageHandler extends GcmListenerService {

    private static final String TAG = "GcmMessageHandler";

    /**
     * Every notification is posted under this one id, so a new alert replaces the one already
     * shown instead of stacking.
     */
    public static final int NOTIFICATION_ID = 123;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "onMessageReceived: from=" + from + "data: " + data);
        parseNtfInfo(data.getString("message"), data.getString("payload"), data.getString("alert"));
    }

    private void parseNtfInfo(String msg, String payload, String alert) {
        Log.d(TAG, "parseNtfInfo() - alert=" + alert + ", msg= " + msg + ", payload= " + payload);

        String cameraName;
        String triggerType;
        long timeStamp;
        String dateTime = "";
        String ntfMessage = "";
        String thumbnailUrl;
        String timezone;

        // A required alert key that is missing makes getLong or getString throw JSONException, as
        // does malformed JSON. Any caught exception abandons the message without posting anything.
        try {
            JSONObject alertData = new JSONObject(alert);
            timeStamp = alertData.getLong("timestamp");
            cameraName = alertData.getString("cam_name");
            triggerType = alertData.getString("trigger_type");
            // This object is only used to look up the thumbnail; the original payload string is
            // what travels on to the notification.
            JSONObject payloadData = new JSONObject(payload);
            // URL for snapshot
            if (payloadData.has("thumbnail_url")) {
                thumbnailUrl = payloadData.getString("thumbnail_url");
            } else {
                // An empty string means no thumbnail and selects the immediate, image-less path
                // below.
                thumbnailUrl = "";
            }
            // Check user's timezone
            if (alertData.has("timezone")) {
                timezone = alertData.getString("timezone");
            } else {
                // An empty timezone makes getDateTimeString fall back to the device's default
                // zone.
                timezone = "";
            }
            Log.d(TAG, "Received dateTime:" + dateTime);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.d(TAG, "parseNtfInfo: NullPointerException");
            return;
        }

        dateTime = getDateTimeString(timezone, timeStamp);

        // Compose message for the notification
        ntfMessage = composeMessage(triggerType, cameraName, dateTime);
        Log.d(TAG, "Application: " + getApplication().toString());

        // Posting with an image has to wait, because the image load blocks and must not run on
        // this thread.
        if (thumbnailUrl.isEmpty()) {
            sendNotification(ntfMessage, payload, null);

        } else {
            new GetThumbnail(ntfMessage, payload).execute(thumbnailUrl);
        }
    }

    private void sendNotification(String message, String payLoad, @Nullable Bitmap bigImage) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent intent = new Intent(this, MainActivity.class);
        String title = getString(R.string.msg_ntf_title, getString(R.string.app_name));
        intent.putExtra("payload", payLoad);
        Log.d(TAG, "sendNotification() - payLoad= " + payLoad);

        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top of the stack instead of
        // starting another one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and FLAG_UPDATE_CURRENT the same PendingIntent is reused and its
        // extras are replaced, so a tap opens with the latest payload.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification_collapsed_small_house)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setAutoCancel(true);
        // With an image, the bitmap becomes the large icon and the expanded view uses the custom
        // picture layout. Without one, the expanded view shows the full text in the big-text
        // style.
        if (bigImage != null) {
            builder.setLargeIcon(bigImage);
            builder.setCustomBigContentView(getExpandedView(title, message, bigImage));
        } else {
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }
        builder.setContentIntent(pIntent);
        Notification notification = builder.build();

        manager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * The timestamp goes straight into Date, so it is read as epoch milliseconds. It is shown as
     * month abbreviation, day, year and 12-hour time with AM/PM. TimeZone.getTimeZone returns GMT
     * for an id it does not recognize, so a bad zone string shows GMT time rather than failing.
     */
    private String getDateTimeString(String timezone, long timestamp) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy, hh:mm a");
        if (!timezone.isEmpty()) {
            dateFormat.setTimeZone(TimeZone.getTimeZone(timezone));
            Log.d(TAG, "Set timezone");
        } else {
            dateFormat.setTimeZone(TimeZone.getDefault());
        }

        String dateTime = dateFormat.format(new Date(timestamp));
        Log.d(TAG, "Received dateTime:" + dateTime);
        return dateTime;
    }

    /**
     * The picture layout gets the bitmap in ntf_thumbnail, and the text layout is chosen when no
     * image is given. Both layouts are filled through the same notification_text and
     * notification_title ids.
     */
    private RemoteViews getExpandedView(String title, String message, Bitmap image) {
        Log.d(TAG, "getExpandedView image= " + image);
        RemoteViews expandedView;
        if (image != null) {
            expandedView = new RemoteViews(getPackageName(),
                    R.layout.big_picture_notification_layout);
            expandedView.setImageViewBitmap(R.id.ntf_thumbnail, image);
        } else {
            expandedView = new RemoteViews(getPackageName(),
                    R.layout.big_text_notification_layout);
        }
        expandedView.setTextViewText(R.id.notification_text, message);
        expandedView.setTextViewText(R.id.notification_title, title);

        return expandedView;
    }

    /**
     * The trigger type is matched ignoring case, and the chosen format gets the camera name and
     * then the time. A type other than motion, sound or offline leaves the text empty, yet the
     * caller still posts a notification with it.
     */
    private String composeMessage(String triggerType, String camName, String dateTime) {
        String ntfMessage = "";
        if (triggerType.equalsIgnoreCase("motion")) {
            ntfMessage = String.format(getString(R.string.msg_ntf_motion), camName, dateTime);

        } else if (triggerType.equalsIgnoreCase("sound")) {
            ntfMessage = String.format(getString(R.string.msg_ntf_sound), camName, dateTime);

        } else if (triggerType.equalsIgnoreCase("offline")) {
            ntfMessage = String.format(getString(R.string.msg_ntf_offline), camName, dateTime);

        }
        Log.d(TAG, "composeMessage() - " + ntfMessage);
        return ntfMessage;
    }

    /**
     * It keeps message and payload because parseNtfInfo has already returned by the time the image
     * arrives. The blocking load runs in doInBackground, and the posting runs afterwards in
     * onPostExecute.
     */
    private class GetThumbnail extends AsyncTask<String, Void, Bitmap> {

        String message;
        String payload;

        public GetThumbnail(String message, String payload) {
            this.message = message;
            this.payload = payload;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            Bitmap bitmap = null;
            // Only the first URL passed to execute is used.
            String url = params[0];
            try {
                FutureTarget<Bitmap> futureTarget =
                        Glide.with(GcmMessageHandler.this)
                                .load(url)
                                .asBitmap()
                                .into(-1, -1);

                // get() blocks this worker thread until Glide delivers the bitmap or fails.
                bitmap = futureTarget.get();
                Log.d(TAG, "getThumbnail success - url= " + url);


            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.d(TAG, "getThumbnail fail - url= " + url);

            } catch (ExecutionException e) {
                e.printStackTrace();
                Log.d(TAG, "getThumbnail fail - url= " + url);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            sendNotification(message, payload, bitmap);
        }
    }

}
