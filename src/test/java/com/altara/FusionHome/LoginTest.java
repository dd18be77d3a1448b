/*
 * Drives the app's login flows against the test cloud from CloudTest. Each test logs in or starts
 * the app, follows the activity that opens, and then waits until the screen text, the latest toast
 * or the latest dialog shows the expected result. Cloud switches such as failInfo, minAppVersion
 * and the sessions map are set before the app acts, so the app meets the failure on its first
 * request. waitForCameras is static and package-visible, so other tests can use it too.
 */
package com.altara.FusionHome;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import com.altara.FusionHome.tabs.LoadingFragment;
import com.altara.FusionHome.util.MessageUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in: J2, J3, J4, J7, and the forced logout of J16 on an expired session. */
public class LoginTest extends CloudTest {

	/**
	 * Polls through App.waitFor until the screen text of content holds every name. The loop
	 * returns false at the first missing name, so with no names given it succeeds on the first
	 * check.
	 */
	static void waitForCameras(Activity content, String... names) throws Exception {
		App.waitFor("the cameras " + String.join(", ", names), () -> {
			String screen = App.screen(content);
			for (String name : names) {
				if (!screen.contains(name)) {
					return false;
				}
			}
			return true;
		});
	}

	@Test
	public void logsInToTheCameraList() throws Exception {
		login("owner@homehub.example", "owner-pass");
		Activity content = App.follow();
		assertTrue(content instanceof ContentActivity);
		waitForCameras(content, "Living room", "Garage");
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		Activity main = login("owner@homehub.example", "wrong");
		// The expected text comes from the app's own error table for code 201, so the assertion
		// follows any change of wording. It is read from main before the wait starts.
		String e201 = MessageUtil.getErrorMessage(main, 201);
		App.waitFor("e201", () -> e201.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void nextStartUsesTheStoredCookie() throws Exception {
		login("owner@homehub.example", "owner-pass");
		App.follow();
		// A second start finds the cookie stored by the first login and goes straight to the
		// content screen. The intent that opens it carries the auto_login event rather than going
		// through the login form.
		App.start();
		Activity content = App.follow();
		assertEquals("auto_login", content.getIntent().getStringExtra("apptentive_event"));
		waitForCameras(content, "Living room");
	}

	@Test
	public void retriesAfterAFailedInfo() throws Exception {
		// The cloud fails one info request, so the first load ends on the retry button and the
		// retry after the click succeeds.
		cloud.failInfo = 1;
		AppCompatActivity main = (AppCompatActivity) login("owner@homehub.example", "owner-pass");
		App.waitFor("the loading error", () -> main.findViewById(R.id.load_retry_button) != null
				&& main.findViewById(R.id.load_retry_button).isShown());
		// Confirms that the retry button shown belongs to LoadingFragment in the main frame and
		// not to some other screen.
		Fragment loading = main.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout);
		assertTrue(loading instanceof LoadingFragment);
		main.findViewById(R.id.load_retry_button).performClick();
		assertTrue(App.follow() instanceof ContentActivity);
	}

	@Test
	public void backBeforeTheFirstScreenLeaves() throws Exception {
		// resumed while the app's service is still binding: no screen is set yet
		Activity main = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void retryFromAnOfflineStartStaysLoadingWhenTurned() throws Exception {
		login("owner@homehub.example", "owner-pass");
		App.follow();
		ConnectivityManager phone = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = phone.getActiveNetworkInfo();
		// With no active network the next start finds the phone offline and shows the retry
		// button. The saved NetworkInfo is put back before the retry, so the retry can reach the
		// cloud.
		shadowOf(phone).setActiveNetworkInfo(null);
		Activity main = App.start();
		assertTrue(main.findViewById(R.id.load_retry_button).isShown());
		shadowOf(phone).setActiveNetworkInfo(network);
		synchronized (cloud) { // the info reply waits while the phone is turned
			main.findViewById(R.id.load_retry_button).performClick();
			// Turning to landscape recreates the activity, and turned is the new instance. It must
			// keep showing the progress bar and must not fall back to the retry button.
			Activity turned = App.turn("land");
			assertFalse(turned.findViewById(R.id.load_retry_button).isShown());
			assertTrue(turned.findViewById(R.id.load_loading_progress_bar).isShown());
		}
		assertTrue(App.follow() instanceof ContentActivity);
	}

	@Test
	public void tooOldAnAppMustUpgrade() throws Exception {
		// A minimum version above the app's own makes the cloud's reply bring up the upgrade
		// dialog with message 204 in place of the camera list.
		cloud.minAppVersion = "99.0";
		Activity main = login("owner@homehub.example", "owner-pass");
		String e204 = MessageUtil.getErrorMessage(main, 204);
		App.waitFor("the upgrade dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& e204.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
	}

	@Test
	public void expiredSessionLogsOut() throws Exception {
		login("owner@homehub.example", "owner-pass");
		App.follow();
		// Emptying the cloud's sessions makes the stored cookie useless. The next start is then
		// refused with 219, and the app goes back to the login form.
		cloud.sessions.clear();
		Activity main = App.start();
		String e219 = MessageUtil.getErrorMessage(main, 219);
		App.waitFor("e219 on the login screen", () -> e219.equals(ShadowToast.getTextOfLatestToast())
				&& main.findViewById(R.id.connection_login) != null);
	}
}
