package com.altara.FusionHome;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import stubs.cloud.Cloud;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the cloud stand-in, then the app (FusionApplication, then the launcher activity), and prints what the
 * screen shows; with -Dlogin=e-mail:password it also logs in and prints the screen in front after the login (the
 * activity that the app started, else the login activity), with the toast and dialog that the app showed.
 */
@RunWith(CloudRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Cloud.start();
		Activity main = App.start();
		System.out.println(App.screen(main));
		String login = System.getProperty("login");
		if (login != null) {
			String[] credentials = login.split(":", 2);
			CloudTest.enter(main, credentials[0], credentials[1]);
			ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
			long started = System.currentTimeMillis() + 10000;
			App.waitFor("an activity to start", () -> app.peekNextStartedActivity() != null
					|| System.currentTimeMillis() > started);
			Activity next = app.peekNextStartedActivity() != null ? App.follow() : main;
			long end = System.currentTimeMillis() + 3000;
			App.waitFor("the screen to settle", () -> System.currentTimeMillis() > end);
			System.out.println(App.screen(next));
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
			System.out.println("Dialog: " + App.dialogText(android.R.id.message));
		}
	}
}
