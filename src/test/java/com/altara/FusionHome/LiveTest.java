package com.altara.FusionHome;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.altara.FusionHome.entity.Cam;
import com.altara.FusionHome.entity.VideoState;
import com.altara.FusionHome.util.MessageUtil;
import com.altara.FusionHome.util.PanSlider;
import com.altara.FusionHome.util.PttRecorder;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import stubs.camera.Camera;
import stubs.cloud.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Live view: J10 (from an alert), J19, J20, J28-J35. The phone is on Wi-Fi; the public path (ICE) needs the run's
 * network namespace with the veth pair 10.9.0.1 - 10.9.0.2, since ice4j gathers no loopback address.
 */
public class LiveTest extends CloudTest {

	private static final String PHONE_IP = "10.9.0.1";
	private static final String CAMERA_IP = "10.9.0.2";

	/**
	 * Each Camera this test started, stopped by stopCameras after the test even when it fails.
	 */
	private final List<Camera> cameras = new ArrayList<>();

	@After
	public void stopCameras() {
		for (Camera camera : cameras) {
			camera.stop();
		}
	}

	@Test
	public void aCameraAnsweringTheProbePlaysLocallyUntilLeft() throws Exception {
		// The stub's local API listens on every address and the phone's address is loopback, so
		// the probe reaches it; the stream type asserted below is p2p_udp.
		cloud.cams.get("C1001").protocol_version = "1.4";
		Camera camera = camera("C1001", null);
		ActivityController<LiveViewActivity> live = open("owner@homehub.example", "owner-pass", "C1001", "127.0.0.1");
		App.waitFor("the stream to play", () -> !live.get().findViewById(R.id.live_loading_progress).isShown());
		assertEquals("p2p_udp", camera.streamingType);
		// Turning to landscape gives a new activity instance, which needs its own surface before
		// the video view's size is compared with the decor view's.
		LiveViewActivity turned = App.turn(live, "land");
		surface(turned);
		View window = turned.getWindow().getDecorView();
		View video = turned.findViewById(R.id.live_video_view);
		assertEquals("the picture fills the screen", window.getWidth() + "x" + window.getHeight(), video.getWidth() + "x" + video.getHeight());
		App.waitFor("the stream to play on", () -> camera.streaming && !turned.findViewById(R.id.live_loading_progress).isShown());
		App.turn(live, "port");
		assertTrue(App.screen(live.get()).contains("Living room") && live.get().findViewById(R.id.live_tool_bar).isShown());
		// Quit only marks the activity finishing; pause must then make the camera stop streaming,
		// and stop and destroy finish the lifecycle.
		live.get().findViewById(R.id.live_quit_button).performClick();
		assertTrue(live.get().isFinishing());
		live.pause();
		App.waitFor("the camera to stop streaming", () -> !camera.streaming);
		live.stop().destroy();
	}

	@Test
	public void aCameraNotAnsweringTheProbePlaysOverIceAndPans() throws Exception {
		// its local API is not where the cloud says (127.0.0.1), so the probe finds nothing there
		cloud.cams.get("C1001").password = "pw&c<1001>"; // sent in XMPP messages, as XML text
		Camera camera = camera("C1001", CAMERA_IP);
		// A starting angle of 50 lets the slider check below show the app read the camera's angle.
		camera.angle = 50;
		// The first action heard means the live view asked for the video; the second means the
		// camera's answer reached the app.
		List<String> heard = broadcasts("com.altara.FusionHome.ice.action.GET_LOCAL",
				"com.altara.FusionHome.public.action.XMPP.START_STREAMING");
		ActivityController<LiveViewActivity> live;
		synchronized (camera) { // it answers nothing until the live view has asked for the video and been left a while
			live = open("owner@homehub.example", "owner-pass", "C1001", PHONE_IP);
			App.waitFor("the request for the video", () -> !heard.isEmpty());
			// The activity is stopped and the looper idled ten seconds before the camera may
			// answer, so the answer arrives while the view is away.
			live.pause().stop();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		}
		App.waitFor("its answer, heard while away", () -> heard.size() == 2);
		live.restart().resume();
		App.waitFor("the stream to play", () -> !live.get().findViewById(R.id.live_loading_progress).isShown());
		assertEquals("p2p_ice", camera.streamingType);
		// The error dialog must not show the app's message for code 302 once the stream plays
		// after the return.
		assertFalse("no stale timeout", MessageUtil.getErrorMessage(live.get(), 302).equals(App.dialogText(android.R.id.message)));
		PanSlider slider = live.get().findViewById(R.id.panSlider);
		App.waitFor("the angle", () -> slider.isShown() && slider.getDegree() == 50);
		live.get().findViewById(R.id.pan_center_button).performClick();
		App.waitFor("the camera and the slider at the centre", () -> camera.angle == 0 && slider.getDegree() == 0);
	}

	@Test
	public void sliderHomeAndCentrePanTheCameraLocallyAndSetHomeIsStored() throws Exception {
		cloud.cams.get("C1001").protocol_version = "1.2";
		Camera camera = camera("C1001", null);
		ActivityController<LiveViewActivity> live = open("owner@homehub.example", "owner-pass", "C1001", "127.0.0.1");
		PanSlider slider = live.get().findViewById(R.id.panSlider);
		App.waitFor("the angle", slider::isShown);
		// The finger goes down at the slider's middle and moves to 80% of its padded width; the
		// looper runs 600 ms before the lift, and the angle read afterwards must be above 50.
		touch(slider, MotionEvent.ACTION_DOWN, 0.5f);
		touch(slider, MotionEvent.ACTION_MOVE, 0.8f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		touch(slider, MotionEvent.ACTION_UP, 0.8f);
		int degree = slider.getDegree();
		assertTrue(degree > 50);
		live.get().findViewById(R.id.live_set_home).performClick();
		App.waitFor("the camera at the slider's angle, that angle its home in the cloud",
				() -> camera.angle == degree && cloud.cams.get("C1001").pan_home.degree == degree);
		live.get().findViewById(R.id.pan_center_button).performClick();
		App.waitFor("the camera and the slider at the centre", () -> camera.angle == 0 && slider.getDegree() == 0);
		live.get().findViewById(R.id.pan_home_button).performClick();
		App.waitFor("the camera at home", () -> camera.angle == degree);
	}

	@Test
	public void pinchZoomsThePictureWithinBoundsAndMuteMutes() throws Exception {
		ActivityController<LiveViewActivity> live = open("owner@homehub.example", "owner-pass", "C1002", "127.0.0.1");
		View video = live.get().findViewById(R.id.live_video_view);
		// The pinch is sent to the slider's parent view, while the scale is read from the video
		// view.
		View root = (View) live.get().findViewById(R.id.panSlider).getParent();
		Point display = new Point();
		live.get().getWindowManager().getDefaultDisplay().getSize(display);
		pinch(root, 200, 2000);
		// Spreading the fingers from 200 to 2000 px reaches the upper bound, 3 times the larger of
		// 1 and height over width: a 1080x1920 display gives 3 × 1.78 ≈ 5.33; the pinch back must
		// return to exactly 1.
		assertEquals(3f * Math.max(1f, (float) display.y / display.x), video.getScaleX(), 0.01f);
		pinch(root, 2000, 200);
		assertEquals(1f, video.getScaleX(), 0f);
		AudioManager audio = (AudioManager) live.get().getSystemService(Context.AUDIO_SERVICE);
		live.get().findViewById(R.id.live_mute_button).performClick();
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		live.get().findViewById(R.id.live_mute_button).performClick();
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void heldPushToTalkReachesTheCameraStreamedOrAsFiles() throws Exception {
		cloud.cams.get("C1001").protocol_version = "1.4";
		cloud.cams.get("C1002").protocol_version = "1.2";
		cloud.cams.get("C1002").online_status.is_online = true;
		Camera streamed = camera("C1001", null);
		Camera files = camera("C1002", null);
		// The source provider must be in place before the app creates its AudioRecord.
		microphone();
		Activity list = list("owner@homehub.example", "owner-pass", "127.0.0.1");
		// The same press and hold runs against both cameras; the URL prefixes asserted afterwards
		// tell the streamed talk of version 1.4 from the uploaded files of version 1.2.
		for (Camera camera : new Camera[] {streamed, files}) {
			ActivityController<LiveViewActivity> live = tap(list, camera.camId);
			View talk = live.get().findViewById(R.id.live_push_to_talk);
			App.waitFor("the stream", () -> camera.streaming);
			touch(talk, MotionEvent.ACTION_DOWN, 0.5f);
			// The button stays down until the camera has received at least 16000 bytes of talk
			// audio.
			App.waitFor("a second of audio at the camera while held", () -> camera.pttBytes >= 16000);
			touch(talk, MotionEvent.ACTION_UP, 0.5f);
			live.pause().stop().destroy();
		}
		assertTrue(streamed.pttUrls.get(0).startsWith("http://api.homehub.example/api/v3/cam/C1001/audio/"));
		assertTrue(files.pttUrls.get(0).startsWith("https://api.homehub.example/audio_upload/"));

		synchronized (cloud) { // the cloud refuses the talk session
			cloud.account("owner@homehub.example").cams.remove("C1001");
		}
		ActivityController<LiveViewActivity> live = tap(list, "C1001");
		touch(live.get().findViewById(R.id.live_push_to_talk), MotionEvent.ACTION_DOWN, 0.5f);
		// The dialog's text is compared with the app's message for code 512.
		App.waitFor("the talk session's error", () -> MessageUtil.getErrorMessage(live.get(), 512).equals(App.dialogText(android.R.id.message)));
	}

	@Test
	public void aTalkTheSystemCancelsEndsAsALiftDoes() throws Exception {
		cloud.cams.get("C1001").protocol_version = "1.4";
		Camera camera = camera("C1001", null);
		microphone();
		ActivityController<LiveViewActivity> live = open("owner@homehub.example", "owner-pass", "C1001", "127.0.0.1");
		View talk = live.get().findViewById(R.id.live_push_to_talk);
		App.waitFor("the stream", () -> camera.streaming);
		touch(talk, MotionEvent.ACTION_DOWN, 0.5f);
		App.waitFor("audio at the camera", () -> camera.pttBytes > 0);
		touch(talk, MotionEvent.ACTION_CANCEL, 0.5f);
		assertTrue(live.get().findViewById(R.id.live_mute_button).isEnabled());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, live.get().getRequestedOrientation());
		App.waitFor("the talk's session closed", () -> {
			synchronized (cloud) {
				return cloud.audio.values().stream().noneMatch(audio -> audio.open);
			}
		});
	}

	@Test
	public void aRecorderSetUpAgainGivesBackItsEarlierMicrophone() throws Exception {
		// The recorder is built directly, outside any activity; its private mState and
		// mAudioRecorder are read by reflection.
		PttRecorder recorder = new PttRecorder(RuntimeEnvironment.getApplication(), new Cam(), new VideoState("live"));
		App.waitFor("the microphone", () -> ReflectionHelpers.getField(recorder, "mState") == PttRecorder.State.READY);
		AudioRecord first = ReflectionHelpers.getField(recorder, "mAudioRecorder");
		recorder.reset(); // a lift after a press made while the microphone was still being set up
		App.waitFor("the microphone set up again", () -> ReflectionHelpers.getField(recorder, "mAudioRecorder") != first
				&& ReflectionHelpers.getField(recorder, "mState") == PttRecorder.State.READY);
		// The first AudioRecord must be released once its replacement is ready, so reset does not
		// keep two recorders open.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, first.getState());
	}

	@Test
	public void offlineOffAndSuspendedCamerasShowTheirTexts() throws Exception {
		cloud.cams.get("C2001").suspended = true;
		camera("C2003", null);
		Activity list = list("trio@homehub.example", "trio-pass", "127.0.0.1");
		String[][] expected = {
				{"C2002", list.getString(R.string.msg_live_offline)},
				{"C2003", list.getString(R.string.msg_live_off)},
				{"C2001", list.getString(R.string.msg_live_no_service, "+1 555 0100")}};
		for (String[] cam : expected) {
			ActivityController<LiveViewActivity> live = tap(list, cam[0]);
			assertEquals(cam[1], ((TextView) live.get().findViewById(R.id.cam_offline_label)).getText().toString());
			assertTrue(live.get().findViewById(R.id.cam_offline_image).isShown());
			live.pause().stop().destroy();
		}
	}

	@Test
	public void calibrateTurnsTheCameraToItsHome() throws Exception {
		Camera camera = camera("C1001", null);
		// Angle and home differ, so reaching 20 shows the camera was turned to its home.
		camera.angle = 60;
		camera.panHome = 20;
		Activity list = list("owner@homehub.example", "owner-pass", "127.0.0.1");
		ListView cams = list.findViewById(R.id.ListViewBuddies);
		App.waitFor("the camera", () -> row(cams, "Living room") != null);
		// The gear opens a dialog whose item at position 1 is clicked; success needs both the
		// angle and the dialog text.
		row(cams, "Living room").findViewById(R.id.cam_gear_icon).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		String success = list.getString(R.string.lbl_common_calibration_success);
		App.waitFor("the camera at home, and the success", () -> camera.angle == 20
				&& success.equals(App.dialogText(android.R.id.message)));
	}

	@Test
	public void cameraPresenceUpdatesTheList() throws Exception {
		cloud.cams.get("C1002").online_status.is_online = true;
		Camera camera = camera("C1002", null);
		Activity list = list("owner@homehub.example", "owner-pass", "127.0.0.1");
		ListView cams = list.findViewById(R.id.ListViewBuddies);
		// Stopping the stub turns the row offline and a new stub for the same id turns it online
		// again; state gives "" while the row is off screen, so the waits keep polling.
		App.waitFor("Garage online", () -> state(cams, "Garage").equals(list.getString(R.string.lbl_monitor_list_online)));
		camera.stop();
		App.waitFor("Garage offline", () -> state(cams, "Garage").equals(list.getString(R.string.lbl_monitor_list_offline)));
		camera("C1002", null);
		App.waitFor("Garage online again", () -> state(cams, "Garage").equals(list.getString(R.string.lbl_monitor_list_online)));
	}

	@Test
	public void anAlertWithNoRecordingOpensTheLiveViewOverIceRetryingRefusedCameraInfo() throws Exception {
		// its local address is on the phone's network but answers nothing, so the probe waits out its timeout
		cloud.cams.get("C1001").ip = "10.9.0.3";
		Camera camera = camera("C1001", CAMERA_IP);
		list("owner@homehub.example", "owner-pass", PHONE_IP);
		// The recording at index 1 loses its filename, and C1001 leaves the account so the camera
		// info is refused with code 307; it is added back before the positive button retries.
		Cloud.Recording rec = cloud.recordings.get("C1001").get(1);
		rec.filename = null;
		List<String> owned = cloud.account("owner@homehub.example").cams;
		synchronized (cloud) {
			owned.remove("C1001");
		}
		Activity live = PushTest.open(PushTest.push("owner@homehub.example", rec, null));
		// The alert opens the live view without tap(), so its surface is given here.
		surface(live);
		App.waitFor("the camera info's error", () -> MessageUtil.getErrorMessage(live, 307).equals(App.dialogText(R.id.dialog_error_text_view)));
		synchronized (cloud) {
			owned.add("C1001");
		}
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.waitFor("the stream to play", () -> !live.findViewById(R.id.live_loading_progress).isShown());
		assertEquals("p2p_ice", camera.streamingType);
	}

	// ---------------------------------------- helpers

	/** The camera of cloud.json, its local API on lan (null: every address), its ICE host candidate on CAMERA_IP. */
	private Camera camera(String camId, String lan) throws Exception {
		Cloud.Cam cam = cloud.cams.get(camId);
		// The XMPP user is the part of xmpp_id before '@', used to look up its password; an id
		// without '@' makes substring throw.
		String user = cam.xmpp_id.substring(0, cam.xmpp_id.indexOf('@'));
		Camera camera = new Camera(camId, cam.password, cam.protocol_version, cam.xmpp_id, cloud.data.xmpp_users.get(user),
				cloud.data.xmpp_host, Cloud.XMPP_PORT, cloud.data.xmpp_domain, lan, cam.http_port, cam.https_port, CAMERA_IP);
		// Added before start, so stopCameras still stops a camera whose start failed part way.
		cameras.add(camera);
		camera.start();
		return camera;
	}

	/** Starts the app on Wi-Fi with this address, logs in and returns the camera list. */
	private Activity list(String email, String password, String phoneIp) throws Exception {
		// Wi-Fi and the address are set before login, so the app sees them from its start.
		host(phoneIp);
		login(email, password);
		return App.follow();
	}

	/** Taps the camera's picture in the list once the list has probed it; returns the live view, its picture's surface ready. */
	private ActivityController<LiveViewActivity> tap(Activity list, String camId) throws Exception {
		String name = cloud.cams.get(camId).nickname;
		ListView cams = list.findViewById(R.id.ListViewBuddies);
		CamsManager manager = CamsManager.getInstance(list.getApplicationContext());
		// A camera counts as probed once the manager lists it as local or its state is no longer
		// 0.
		App.waitFor(name + " probed", () -> row(cams, name) != null
				&& (manager.getLocalsList().containsKey(camId) || manager.getCamByCamId(camId).getState() != 0));
		row(cams, name).findViewById(R.id.camThumbnail).performClick();
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent[] next = new Intent[1];
		// getNextStartedActivity takes the intent off Robolectric's queue; the array carries it
		// out of the lambda.
		App.waitFor("the live view", () -> (next[0] = app.getNextStartedActivity()) != null);
		// Robolectric records started activities without creating them, so the live view is built
		// from the intent here.
		ActivityController<LiveViewActivity> live = Robolectric.buildActivity(LiveViewActivity.class, next[0]).setup();
		ShadowLooper.idleMainLooper();
		surface(live.get());
		return live;
	}

	/** The host's part: Android gives a shown TextureView its surface and tells the view's listener. */
	private static void surface(Activity live) {
		TextureView video = live.findViewById(R.id.live_video_view);
		SurfaceTexture texture = new SurfaceTexture(false);
		video.setSurfaceTexture(texture);
		// The listener is told of a 640x360 surface, as Android does when a TextureView's surface
		// becomes ready.
		video.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 360);
	}

	private ActivityController<LiveViewActivity> open(String email, String password, String camId, String phoneIp)
			throws Exception {
		return tap(list(email, password, phoneIp), camId);
	}

	private static String state(ListView list, String name) {
		View row = row(list, name);
		// A row missing from the screen gives "".
		return row == null ? "" : ((TextView) row.findViewById(R.id.cam_indicator)).getText().toString();
	}

	/** A finger on the view at this fraction of its padded width, half way down. */
	private static void touch(View view, int action, float fraction) {
		// x is the left padding plus the fraction of the inner width: width 500, padding 25 each
		// side and fraction 0.8 give 25 + 0.8 × 450 = 385.
		float x = view.getPaddingLeft() + fraction * (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight());
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
	}

	/** Two fingers on the view's centre, moved from this distance apart to that one. */
	private static void pinch(View view, float from, float to) {
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		// All events share one down time; ten moves 10 ms apart change the distance in equal
		// steps, 200 to 2000 going by 180 px, then the second finger lifts at +110 ms and the
		// first at +120 ms.
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_DOWN, 1, x, y, from));
		// Pointer index 1 is shifted into the action, so it is the second finger that goes down
		// here and up below.
		view.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, from));
		for (int step = 1; step <= 10; step++) {
			view.dispatchTouchEvent(fingers(down + step * 10, MotionEvent.ACTION_MOVE, 2, x, y, from + (to - from) * step / 10));
		}
		view.dispatchTouchEvent(fingers(down + 110, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, x, y, to));
		view.dispatchTouchEvent(fingers(down + 120, MotionEvent.ACTION_UP, 1, x, y, to));
	}

	private static MotionEvent fingers(long down, int action, int count, float x, float y, float apart) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// Finger 0 sits half the distance left of centre and finger 1 half right, so they are
			// apart pixels apart on one row.
			coords[i].x = x + (i == 0 ? -apart : apart) / 2;
			coords[i].y = y;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// The event time equals the down time only for ACTION_DOWN and is one millisecond later
		// otherwise; the source is the touchscreen.
		return MotionEvent.obtain(down, down + (action == MotionEvent.ACTION_DOWN ? 0 : 1), action, count, properties, coords,
				0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/**
	 * The platform's microphone, which Robolectric's AudioRecord lacks: while the app records, the position event
	 * its native side posts every period (120 ms here).
	 */
	private static void microphone() {
		// The concurrent set holds one feeder thread per AudioRecord: when the provider is called
		// again for a record already fed, add returns false and no second thread starts.
		Set<AudioRecord> recording = Collections.newSetFromMap(new ConcurrentHashMap<>());
		ShadowAudioRecord.setSourceProvider(record -> {
			if (recording.add(record)) {
				new Thread(() -> {
					try {
						// Events are posted only while the record is recording; the finally drops
						// the record from the set so a later start gets a new feeder.
						while (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
							ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
									ReflectionHelpers.ClassParameter.from(Object.class, new WeakReference<>(record)),
									ReflectionHelpers.ClassParameter.from(int.class, 3),
									ReflectionHelpers.ClassParameter.from(int.class, 0),
									ReflectionHelpers.ClassParameter.from(int.class, 0),
									ReflectionHelpers.ClassParameter.from(Object.class, null));
							Thread.sleep(120);
						}
					} catch (InterruptedException e) {
						return;
					} finally {
						recording.remove(record);
					}
				}).start();
			}
			// An anonymous source with no body compiles only when the interface has no abstract
			// method, so its defaults supply the audio data.
			return new ShadowAudioRecord.AudioRecordSource() {
			};
		});
	}

	/** The actions of the app's local broadcasts among these, as the main looper delivers them from now on. */
	private static List<String> broadcasts(String... actions) {
		// The list is filled on the main looper's thread and the receiver stays registered for the
		// rest of the test.
		List<String> heard = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				heard.add(intent.getAction());
			}
		}, filter);
		return heard;
	}

	private static View row(ListView list, String name) {
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView label = list.getChildAt(i).findViewById(R.id.buddyName);
			// contentEquals compares with the label's CharSequence; rows without a name view are
			// skipped.
			if (label != null && name.contentEquals(label.getText())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * The Android host's part that Robolectric leaves out: the phone on Wi-Fi with this address.
	 */
	private static void host(String phoneIp) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Robolectric's connectivity shadow reports an active, connected Wi-Fi network, and the
		// Wi-Fi shadow gives that network this address.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
						true, NetworkInfo.State.CONNECTED));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName(phoneIp));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
	}
}
