/*
 * Runs the Wi-Fi setup wizard end to end, using PhoneWifi as the phone's Wi-Fi, a stub camera in
 * access-point mode for each test, and the cloud from CloudTest. Each test creates its cameras
 * with camera, reaches the camera's Wi-Fi step through newUser, changeWifiOfLivingRoom or the add
 * button, and then drives the wizard's fragments with clicks and list picks, checking which
 * fragment wifisetup_container holds. click, clickDialog and pick idle the main looper after each
 * action. passTime also advances the clock, so the wizard's timers fire. mPhone is set by
 * whichever helper puts the phone at home, and tests later use it to move the phone between
 * networks.
 */
package com.altara.FusionHome;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.net.wifi.WifiConfiguration;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.altara.FusionHome.entity.WifiChoice;
import com.altara.FusionHome.tabs.wifisetup.CompleteSetupFragment;
import com.altara.FusionHome.tabs.wifisetup.ConfigureCamFragment;
import com.altara.FusionHome.tabs.wifisetup.CreateAccountFragment;
import com.altara.FusionHome.tabs.wifisetup.EnterPasswordFragment;
import com.altara.FusionHome.tabs.wifisetup.ErrorMessageFragment;
import com.altara.FusionHome.tabs.wifisetup.ErrorWebviewFragment;
import com.altara.FusionHome.tabs.wifisetup.InputSsidFragment;
import com.altara.FusionHome.tabs.wifisetup.PollNetworkFragment;
import com.altara.FusionHome.tabs.wifisetup.ReconnectFragment;
import com.altara.FusionHome.tabs.wifisetup.SelectCamFragment;
import com.altara.FusionHome.tabs.wifisetup.SelectNetworkFragment;
import com.altara.FusionHome.tabs.wifisetup.SelectSsidFragment;
import com.altara.FusionHome.util.MessageUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.ServerSocket;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.camera.Camera;
import stubs.cloud.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Wi-Fi setup wizard in its three modes, from where each starts: J36, J37, J38, J39. */
@Config(shadows = PhoneWifi.class)
public class WifiSetupTest extends CloudTest {

	/**
	 * HOME is the phone's home network and the first network every test camera sees, with
	 * home-key-1 as its right key.
	 */
	private static final String HOME = "HomeNet";

	/**
	 * Every camera started by camera is kept here, so stopCameras stops it after each test,
	 * including tests that fail.
	 */
	private final List<Camera> mCameras = new ArrayList<>();
	private PhoneWifi mPhone;

	@After
	public void stopCameras() {
		for (Camera camera : mCameras) {
			camera.stop();
		}
	}

	@Test
	public void newUserCreatesAnAccountAndAddsTheCamera() throws Exception {
		camera("C9001");
		AppCompatActivity started = newUser();
		chooseFromList(started, HOME, "home-key-1");

		// passTime is used here rather than App.waitFor, because reaching the account form needs
		// the wizard's timers to run.
		passTime("the account form", () -> shown(started) instanceof CreateAccountFragment);
		// The account form is turned and the app is left and resumed before any typing, so the
		// step must survive being recreated. wizard is the recreated activity.
		AppCompatActivity wizard = (AppCompatActivity) App.turn("land");
		App.leaveAndComeBack();
		createAccount(wizard, "owner@homehub.example");
		// The progress dialog must sit on the recreated activity and not on the one destroyed by
		// the turn. shownOn unwraps the dialog's context to find it.
		assertSame("Please wait, on the activity in front", wizard, shownOn(ShadowDialog.getLatestDialog()));
		// owner already has an account at the cloud, so the first attempt is refused with 106.
		// That dialog is dismissed before a fresh address is tried.
		String e106 = MessageUtil.getErrorMessage(wizard, 106);
		App.waitFor("e106", () -> e106.equals(App.dialogText(android.R.id.message)));
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		createAccount(wizard, "new@homehub.example");
		configure(wizard, () -> shown(wizard) instanceof CompleteSetupFragment);
		// Creating the account also stores its email as the login of the app's login server
		// settings.
		assertEquals("new@homehub.example", SettingsManager.getInstance(wizard).getLoginServer().getLogin());

		click(wizard, R.id.btn_done);
		assertEquals(MainActivity.class, App.follow().getClass());
		assertEquals(Collections.singletonList("C9001"), cloud.account("new@homehub.example").cams);
		assertAdded("C9001");
	}

	@Test
	public void newCameraJoinsATypedNetwork() throws Exception {
		Camera camera = camera("C9001");
		camera.onWifiSet = null; // it last reported yesterday, and comes online only when told below
		// 86400000 ms is one day, so the camera's last report is a day old.
		cloud.cams.get("C9001").last_report = Instant.now().toEpochMilli() - 86400000;
		mPhone = PhoneWifi.atHome(HOME, "FH-C7007", "FH-C9001");
		login("owner@homehub.example", "owner-pass");
		Activity content = App.follow();
		App.waitFor("the camera list", () -> App.screen(content).contains("Living room"));
		content.findViewById(R.id.action_add).performClick();
		AppCompatActivity wizard = (AppCompatActivity) App.follow();
		// Two Next clicks pass the wizard's first two screens before the camera choice appears.
		click(wizard, R.id.btn_next);
		click(wizard, R.id.btn_next);
		App.waitFor("the camera choice", () -> shown(wizard) instanceof SelectCamFragment);
		// Both access points are in range. Picking FH-C9001 is what makes toCameraWifi wait for
		// the phone to join that one.
		pick((ListView) wizard.findViewById(R.id.wifi_list), "FH-C9001");
		toCameraWifi(wizard, "FH-C9001");

		click(wizard, R.id.manually_input);
		App.waitFor("the typed network form", () -> shown(wizard) instanceof InputSsidFragment);
		((TextView) wizard.findViewById(R.id.text_ssid)).setText("Office");
		((Spinner) wizard.findViewById(R.id.spinner_security)).setSelection(1);
		((TextView) wizard.findViewById(R.id.text_wifi_key)).setText("office-key");
		click(wizard, R.id.btn_next);
		passTime("the camera's name form", () -> shown(wizard) instanceof ConfigureCamFragment);
		AppCompatActivity turned = (AppCompatActivity) App.turn("land");
		// The requests are cleared so the count covers only what happens after configuring. Two
		// network_ready polls show the app keeps asking while the camera has not reported.
		cloud.requests.clear();
		configure(turned, () -> Collections.frequency(cloud.requests, "GET /api/v3/cam/C9001/network_ready") >= 2);
		// Only this report, made by hand, lets the wizard finish, because onWifiSet was set to
		// null above.
		cloud.camReport("C9001");
		passTime("the completion screen", () -> shown(turned) instanceof CompleteSetupFragment);

		click(turned, R.id.btn_done);
		assertTrue(turned.isFinishing());
		assertEquals("Office", camera.wifiSsid);
		assertTrue(cloud.account("owner@homehub.example").cams.contains("C9001"));
		assertAdded("C9001");
	}

	@Test
	public void changeWifiRetriesAfterAWrongKey() throws Exception {
		Camera camera = camera("C1001");
		// The camera starts on HOME, so the test can show that the failed attempt with the wrong
		// key leaves it there.
		camera.wifiSsid = HOME;
		AppCompatActivity wizard = changeWifiOfLivingRoom();
		chooseFromList(wizard, "Office", "wrong-key");

		passTime("the retry screen", () -> shown(wizard) instanceof ErrorMessageFragment);
		// A wrong key brings up message 131 on the error screen. Its action button restarts from
		// the phone joining FH-C1001.
		assertEquals(MessageUtil.getErrorMessage(wizard, 131), text(wizard.findViewById(R.id.error_message_text)));
		assertEquals(HOME, camera.wifiSsid);
		click(wizard, R.id.action_button);
		toCameraWifi(wizard, "FH-C1001");
		chooseFromList(wizard, "Office", "office-key");
		passTime("the completion screen", () -> shown(wizard) instanceof CompleteSetupFragment);
		assertEquals(wizard.getString(R.string.msg_setup_complete_change_wifi), text(wizard.findViewById(R.id.text_setup_complete)));
		click(wizard, R.id.btn_done);
		assertTrue(wizard.isFinishing());
		assertEquals("Office", camera.wifiSsid);
	}

	@Test
	public void aCameraOfAnotherAccountEndsTheSetupAfterATurn() throws Exception {
		camera("C9001");
		// C9001 already belongs to owner, so the new account's claim on it ends the setup with
		// message 101.
		cloud.account("owner@homehub.example").cams.add("C9001");
		AppCompatActivity started = newUser();
		chooseFromList(started, HOME, "home-key-1");
		passTime("the account form", () -> shown(started) instanceof CreateAccountFragment);
		createAccount(started, "new@homehub.example");
		App.waitFor("the quit screen", () -> shown(started) instanceof ErrorMessageFragment);
		// The quit screen is turned before its text is read, so the error message and button must
		// survive recreation.
		AppCompatActivity wizard = (AppCompatActivity) App.turn("land");
		assertEquals(MessageUtil.getErrorMessage(wizard, 101), text(wizard.findViewById(R.id.error_message_text)));
		click(wizard, R.id.action_button);
		assertEquals(MainActivity.class, App.follow().getClass());
	}

	@Test
	public void anOpenNetworkIsChosenAfterATurn() throws Exception {
		Camera camera = camera("C1001");
		// Cafe has security NONE and no key, so no key is typed for it. Picking it goes straight
		// to the wait, shown by the progress dialog.
		camera.networks.add(new Camera.Network("Cafe", 40, "NONE", null));
		AppCompatActivity wizard = changeWifiOfLivingRoom();
		click(wizard, R.id.wifi_list);
		App.waitFor("the camera's Wi-Fi list", () -> shown(wizard) instanceof SelectSsidFragment);
		AppCompatActivity turned = (AppCompatActivity) App.turn("land");
		pick(((SelectSsidFragment) shown(turned)).getListView(), "Cafe");
		assertSame("Please wait, on the activity in front", turned, shownOn(ShadowDialog.getLatestDialog()));
		passTime("the completion screen", () -> shown(turned) instanceof CompleteSetupFragment);
		assertEquals("Cafe", camera.wifiSsid);
	}

	@Test
	public void cameraLostShowsTheTroubleshootingPage() throws Exception {
		Camera camera = camera("C1001");
		AppCompatActivity wizard = changeWifiOfLivingRoom();
		chooseFromList(wizard, "Office", "wrong-key");
		App.waitFor("the wait for the camera", () -> shown(wizard) instanceof PollNetworkFragment);
		// The camera stops and only HOME stays in range, so the phone cannot rejoin the camera's
		// access point, and the wizard ends on the troubleshooting page.
		camera.stop();
		mPhone.inRange(HOME);
		passTime("the troubleshooting page", () -> shown(wizard) instanceof ErrorWebviewFragment);
		click(wizard, R.id.action_button);
		assertTrue(wizard.isFinishing());
	}

	@Test
	public void reconnectByHandThenQuitRestoresThePhonesNetwork() throws Exception {
		Camera camera = camera("C9001");
		AppCompatActivity wizard = newUser();
		// The phone is sent home before the list is asked for, so the wizard finds it off the
		// camera and moves to the reconnect step.
		mPhone.join(HOME);
		ShadowLooper.idleMainLooper();
		click(wizard, R.id.wifi_list);
		App.waitFor("the reconnect step", () -> shown(wizard) instanceof ReconnectFragment);
		// The camera's access-point session before reconnecting. A different value afterwards
		// shows that the app opened a new session.
		String oldSession = camera.apSession;
		mPhone.join("FH-C9001");
		click(wizard, R.id.btn_next);
		passTime("the camera's Wi-Fi step again", () -> shown(wizard) instanceof SelectNetworkFragment);
		assertNotEquals(oldSession, camera.apSession);

		mPhone.setWifiEnabled(false); // the user switches Wi-Fi off, then quits
		wizard.onBackPressed();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		// The wait passes only once Wi-Fi is back on and the phone is on HOME. PhoneWifi reports
		// Wi-Fi on only half a second after it is enabled, and passTime's clock steps provide that
		// time.
		passTime("the phone back on " + HOME, () -> HOME.equals(mPhone.ssid()) && wizard.isFinishing() && mPhone.isWifiEnabled());
		// After quitting, the camera holds no access-point session.
		assertNull(camera.apSession);
		// HOME must be saved exactly once, so putting the phone back on it must not add a second
		// configuration.
		int saved = 0;
		for (WifiConfiguration config : mPhone.getConfiguredNetworks()) {
			saved += config.SSID.equals('"' + HOME + '"') ? 1 : 0;
		}
		assertEquals("saved networks named " + HOME, 1, saved);
	}

	@Test
	public void keepAliveLossOnTheKeyStepEndsTheSetup() throws Exception {
		Camera camera = camera("C9001");
		mPhone = PhoneWifi.atHome(HOME, "FH-C9001");
		App.start().findViewById(R.id.new_user_button).performClick();
		// The wizard is built through its own controller, so the test can take it through pause,
		// stop and destroy at the end.
		ActivityController<WifiSetupActivity> started = Robolectric.buildActivity(WifiSetupActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
		AppCompatActivity wizard = toCameraWifi(started.get(), "FH-C9001");
		keyForm(wizard, HOME);
		// Stopping the camera while the key form is shown must end the setup with message 121.
		camera.stop();
		String e121 = MessageUtil.getErrorMessage(wizard, 121);
		passTime("e121", () -> e121.equals(App.dialogText(android.R.id.message)));
		// The neutral button of the 121 dialog finishes the wizard.
		clickDialog(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(wizard.isFinishing());
		// The controller built above is taken through the rest of the lifecycle, so the activity
		// ends destroyed.
		started.pause().stop().destroy();
	}

	@Test
	public void setWifiWithNoReplyIsRetriedWithTheKey() throws Exception {
		Camera camera = camera("C9001");
		AppCompatActivity wizard = newUser();
		camera.stop();
		try (ServerSocket silent = new ServerSocket(Camera.AP_PORT)) { // takes the request, answers nothing
			chooseFromList(wizard, HOME, "home-key-1");
			App.leaveAndComeBack();
		} // closed: the request it held fails
		// After the 123 dialog appears, no progress dialog may still be showing.
		String e123 = MessageUtil.getErrorMessage(wizard, 123);
		App.waitFor("e123", () -> e123.equals(App.dialogText(android.R.id.message)));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertFalse("Please wait, after e123", dialog instanceof ProgressDialog && dialog.isShowing());
		}
		// With the camera running again, the positive button retries the request with the key
		// given earlier, and the camera ends up on HOME.
		camera.start();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		App.waitFor("the camera on " + HOME, () -> HOME.equals(camera.wifiSsid));
	}

	/** A camera in access-point mode that sees two WPA2 networks, and reports to the cloud once it has joined one. */
	private Camera camera(String camId) throws Exception {
		Camera camera = new Camera(camId, "pw", "1.5", null, null, null, 0, null, null, 0, 0, null);
		camera.networks.add(new Camera.Network(HOME, 80, "WPA2", "home-key-1"));
		camera.networks.add(new Camera.Network("Office", 60, "WPA2", "office-key"));
		camera.apMode = true;
		// onWifiSet reports the joined camera to the cloud, which is what the wizard's
		// network-ready polling waits for. Tests that need to hold the report back set it to null.
		camera.onWifiSet = joined -> cloud.camReport(joined.camId);
		camera.start();
		mCameras.add(camera);
		return camera;
	}

	/** Change Wi-Fi from the gear of Living room (C1001) in owner's camera list, up to the camera's Wi-Fi step. */
	private AppCompatActivity changeWifiOfLivingRoom() throws Exception {
		mPhone = PhoneWifi.atHome(HOME, "FH-C9001", "FH-C1001");
		login("owner@homehub.example", "owner-pass");
		Activity content = App.follow();
		App.waitFor("the camera list", () -> App.screen(content).contains("Living room"));
		// find returns the Living room label, and climbing its parents reaches the first view that
		// contains a gear icon, the camera's row.
		View row = find(content.getWindow().getDecorView(), "Living room");
		while (row.findViewById(R.id.cam_gear_icon) == null) {
			row = (View) row.getParent();
		}
		row.findViewById(R.id.cam_gear_icon).performClick();
		ShadowLooper.idleMainLooper();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		return toCameraWifi((AppCompatActivity) App.follow(), "FH-C1001");
	}

	/** The new-user button on the login screen, with the phone at home and C9001's access point in range, up to the camera's Wi-Fi step. */
	private AppCompatActivity newUser() throws Exception {
		mPhone = PhoneWifi.atHome(HOME, "FH-C9001");
		App.start().findViewById(R.id.new_user_button).performClick();
		return toCameraWifi((AppCompatActivity) App.follow(), "FH-C9001");
	}

	/** From the first screen (or the camera step): power, prepare (a scan), then the phone joins ap and the camera's Wi-Fi step shows. */
	private AppCompatActivity toCameraWifi(AppCompatActivity wizard, String ap) throws Exception {
		// On the power screen, two Next clicks start the preparation and the scan. On any other
		// screen these clicks are skipped and only the join is awaited.
		if (shown(wizard).getTag().equals(WifiSetupActivity.TAG_POWER_CAM)) {
			click(wizard, R.id.btn_next);
			click(wizard, R.id.btn_next);
		}
		App.waitFor("the phone on " + ap, () -> ap.equals(mPhone.ssid()));
		passTime("the camera's Wi-Fi step", () -> shown(wizard) instanceof SelectNetworkFragment);
		return wizard;
	}

	/** Picks ssid from the Wi-Fi list the camera sent and gives its key. */
	private void chooseFromList(AppCompatActivity wizard, String ssid, String key) throws Exception {
		keyForm(wizard, ssid);
		((TextView) wizard.findViewById(R.id.text_wifi_key)).setText(key);
		click(wizard, R.id.btn_next);
	}

	private void keyForm(AppCompatActivity wizard, String ssid) throws Exception {
		click(wizard, R.id.wifi_list);
		App.waitFor("the camera's Wi-Fi list", () -> shown(wizard) instanceof SelectSsidFragment);
		pick(((SelectSsidFragment) shown(wizard)).getListView(), ssid);
		App.waitFor("the key form", () -> shown(wizard) instanceof EnterPasswordFragment);
	}

	private void createAccount(AppCompatActivity wizard, String email) {
		((TextView) wizard.findViewById(R.id.text_email)).setText(email);
		((TextView) wizard.findViewById(R.id.text_password)).setText("new-pass");
		((TextView) wizard.findViewById(R.id.text_confirm_pw)).setText("new-pass");
		click(wizard, R.id.button_create_ac);
	}

	/** Names the camera Porch in Berlin's time zone, then waits for it on its network, until then holds. */
	private void configure(AppCompatActivity wizard, Callable<Boolean> then) throws Exception {
		passTime("the camera's name form", () -> shown(wizard) instanceof ConfigureCamFragment);
		((TextView) wizard.findViewById(R.id.text_nickname)).setText("Porch");
		Spinner timezone = (Spinner) wizard.findViewById(R.id.spinner_timezone);
		// The time zone is chosen by the position of its label in the spinner's adapter, so the
		// test does not depend on the order of the list.
		timezone.setSelection(((ArrayAdapter<String>) timezone.getAdapter()).getPosition("Europe/Berlin"));
		click(wizard, R.id.btn_next);
		passTime("the wait for the camera", then);
	}

	private void assertAdded(String camId) {
		Cloud.Cam cam = cloud.cams.get(camId);
		assertEquals("Porch", cam.nickname);
		assertEquals("Europe/Berlin", cam.timezone);
	}

	/** The activity a dialog is shown on. */
	private static Context shownOn(Dialog dialog) {
		// Follows base contexts from the dialog's context down to the Activity, treating each
		// context in between as a ContextWrapper.
		Context context = dialog.getContext();
		while (!(context instanceof Activity)) {
			context = ((ContextWrapper) context).getBaseContext();
		}
		return context;
	}

	private static Fragment shown(AppCompatActivity wizard) {
		return wizard.getSupportFragmentManager().findFragmentById(R.id.wifisetup_container);
	}

	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static void clickDialog(int which) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Dialogs come either from the framework or from the support library, and getButton is
		// called on whichever type the latest dialog is.
		if (dialog instanceof android.app.AlertDialog) {
			((android.app.AlertDialog) dialog).getButton(which).performClick();
		} else {
			((android.support.v7.app.AlertDialog) dialog).getButton(which).performClick();
		}
		ShadowLooper.idleMainLooper();
	}

	/** Taps the row of a list of access points (ScanResult) or of Wi-Fi choices that names ssid. */
	private static void pick(AdapterView<?> list, String ssid) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			String name = item instanceof WifiChoice ? ((WifiChoice) item).getSsid() : ((android.net.wifi.ScanResult) item).SSID;
			if (name.equals(ssid)) {
				list.performItemClick(null, i, i);
				ShadowLooper.idleMainLooper();
				return;
			}
		}
		throw new AssertionError(ssid + " not listed");
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && text.equals(text(view))) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** Lets the phone's clock run, half a second a step, until the condition holds: the wizard's timers tick meanwhile. */
	private static void passTime(String what, Callable<Boolean> condition) throws Exception {
		// The 30-second limit is measured in real time. Each pass advances the looper's clock by
		// 500 ms and sleeps 20 ms, so work on other threads can progress between checks.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
	}
}
