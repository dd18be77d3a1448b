package com.altara.FusionHome;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;

import stubs.cloud.Cloud;

/** Tests of the app against the cloud stand-in, each from the app's own start. */
@RunWith(CloudRunner.class)
public abstract class CloudTest {

	protected Cloud cloud;

	@Before
	public void startCloud() {
		cloud = Cloud.start();
		cloud.reset();
	}

	/** Starts the app and logs in from its login screen; returns MainActivity. */
	protected static Activity login(String email, String password) throws Exception {
		return enter(App.start(), email, password);
	}

	/** Logs in from the login screen shown by MainActivity. */
	static Activity enter(Activity main, String email, String password) {
		((TextView) main.findViewById(R.id.connection_login)).setText(email);
		((TextView) main.findViewById(R.id.connection_password)).setText(password);
		main.findViewById(R.id.ImageButtonLogin).performClick();
		return main;
	}
}
