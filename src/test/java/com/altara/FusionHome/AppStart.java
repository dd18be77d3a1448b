package com.altara.FusionHome;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubs.cloud.Cloud;

/**
 * Starts the cloud stand-in, then the app (FusionApplication, then the launcher activity), and prints what the
 * screen shows; with -Dlogin=e-mail:password it also logs in and prints the next screen.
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
			Activity next = App.follow();
			long end = System.currentTimeMillis() + 3000;
			App.waitFor("the screen to settle", () -> System.currentTimeMillis() > end);
			System.out.println(App.screen(next));
		}
	}
}
