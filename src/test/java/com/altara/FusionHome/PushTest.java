/*
 * Feeds motion alerts into the app the way GCM delivers them and checks the notification it posts
 * and the screen it opens. A test logs in, runs the registration service the app queued, and waits
 * until the cloud holds the app's token. push then builds the GCM intent, runs GcmMessageHandler
 * and returns the posted notification. open fires the notification's content intent and follows
 * the app to the resulting activity. The helpers are static, so other tests can reuse them.
 */
package com.altara.FusionHome;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.altara.FusionHome.gcm.GcmMessageHandler;
import com.altara.FusionHome.gcm.RegisterIntentService;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.cloud.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push alerts: J11 (token, alert), J10 (opening one). */
public class PushTest extends CloudTest {

	@Test
	public void alertWithThumbnailOpensItsRecording() throws Exception {
		login("owner@homehub.example", "owner-pass");
		// Robolectric only records the start of RegisterIntentService, so it is run here by hand,
		// which is how the token reaches the cloud.
		runStartedService(RegisterIntentService.class);
		App.follow();
		Context app = RuntimeEnvironment.getApplication();
		// The token is read back from InstanceID with the sender id and scope taken from the app's
		// settings, so it can be compared with what the cloud stored.
		String token = InstanceID.getInstance(app).getToken(
				SettingsManager.getInstance(app).getNotificationSettings().getSenderId(), GoogleCloudMessaging.INSTANCE_ID_SCOPE);
		App.waitFor("the token at the cloud", () -> {
			synchronized (cloud) {
				// The loop returns on the first device the map yields, so only that device's regId
				// is compared. While the map is empty the lambda returns false and the wait goes
				// on.
				for (Cloud.Device device : cloud.devices.values()) {
					return token.equals(device.regId);
				}
				return false;
			}
		});

		// Index 1 of C1001's recordings supplies the camera id, file name, time, nickname and time
		// zone that push copies into the payload and the alert.
		Cloud.Recording rec = cloud.recordings.get("C1001").get(1);
		Notification alert = push("owner@homehub.example", rec, "https://api.homehub.example/media/thumb.png");
		// A thumbnail URL in the payload gives the notification a large icon. The text is built
		// from the cam_name sent in the alert JSON.
		assertNotNull(alert.getLargeIcon());
		assertTrue(alert.extras.getString(Notification.EXTRA_TEXT).startsWith("Motion detected by Living room on "));

		Activity player = open(alert);
		App.waitFor("the recording's camera", () -> "Living room".equals(
				((TextView) player.findViewById(R.id.rec_cam_label)).getText().toString()));
		// The player shows that it loads the recording through a playlist request at the cloud,
		// with a path built from the camera id and the recording's filename.
		App.waitFor("its playlist", () -> cloud.requests.contains("GET /hls/C1001/" + rec.filename + ".m3u8"));
		SeekBar seek = player.findViewById(R.id.rec_seek_bar);
		// Waits until the seek bar has a maximum above zero.
		EventsTest.play("the seek bar's length", () -> seek.getMax() > 0);
	}

	@Test
	public void alertForAnotherAccountSwitchesFirst() throws Exception {
		// The multi login first shows a list of accounts. Clicking row 0 chooses one, and the
		// content screen that follows shows that account's Kitchen camera.
		AppCompatActivity main = (AppCompatActivity) login("multi@homehub.example", "multi-pass");
		App.waitFor("the account list", () -> main.getSupportFragmentManager()
				.findFragmentById(R.id.main_frame_layout) instanceof ListFragment);
		ListView accounts = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout)).getListView();
		accounts.performItemClick(accounts.getChildAt(0), 0, 0);
		Activity content = App.follow();
		App.waitFor("multi's camera", () -> App.screen(content).contains("Kitchen"));

		Cloud.Recording rec = cloud.recordings.get("C1001").get(2);
		// The alert names owner rather than the account now in use, and it has no thumbnail.
		// Opening it must still reach the player for owner's Living room camera.
		Activity player = open(push("owner@homehub.example", rec, null));
		App.waitFor("the recording's camera", () -> "Living room".equals(
				((TextView) player.findViewById(R.id.rec_cam_label)).getText().toString()));
		// The cloud session's current account is now owner, which shows the switch took place at
		// the cloud and not only on screen.
		assertEquals("owner@homehub.example", cloud.sessions.values().iterator().next().current);
	}

	/** Runs a service the app has started, as Android would. */
	static void runStartedService(Class<? extends android.app.Service> type) throws Exception {
		// Looks for the service by component class name among the intents the app passed to
		// startService. The first match is created and given one start command, with start id 1.
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
			if (intent.getComponent().getClassName().equals(type.getName())) {
				Robolectric.buildService(type, intent).create().startCommand(0, 1);
				return;
			}
		}
		throw new AssertionError(type.getName() + " was not started");
	}

	/** Delivers a motion alert for a recording as GCM does, and returns the notification the app posts. */
	static Notification push(String account, Cloud.Recording rec, String thumbnail) throws Exception {
		// The payload tells the app which account, camera and file the alert is about.
		// thumbnail_url is added only when one is given, which is what decides whether the
		// notification gets a large icon.
		JSONObject payload = new JSONObject().put("accountId", account).put("domain", "api.homehub.example")
				.put("cam_id", rec.cam_id).put("name", rec.filename).put("trigger_type", "motion");
		if (thumbnail != null) {
			payload.put("thumbnail_url", thumbnail);
		}
		// The intent carries the extras GCM would deliver: from, message, and payload and alert as
		// JSON strings.
		Intent message = new Intent(RuntimeEnvironment.getApplication(), GcmMessageHandler.class)
				.putExtra("from", "sender").putExtra("message", "motion").putExtra("payload", payload.toString())
				.putExtra("alert", new JSONObject().put("timestamp", rec.time_ms).put("cam_name", rec.nickname)
						.put("trigger_type", "motion").put("timezone", rec.timezone).toString());
		Robolectric.buildService(GcmMessageHandler.class, message).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The handler may post the notification after startCommand returns, so the test waits for
		// NOTIFICATION_ID before reading it.
		App.waitFor("the notification", () -> shadowOf(manager).getNotification(GcmMessageHandler.NOTIFICATION_ID) != null);
		return shadowOf(manager).getNotification(GcmMessageHandler.NOTIFICATION_ID);
	}

	/** Taps a notification and follows the app to the screen it opens. */
	static Activity open(Notification notification) throws Exception {
		// Two App.follow calls run after the tap. The activity from the first is dropped, and the
		// second one is returned as the opened screen.
		notification.contentIntent.send();
		App.follow();
		return App.follow();
	}
}
