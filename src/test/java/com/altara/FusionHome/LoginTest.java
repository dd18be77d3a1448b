package com.altara.FusionHome;

import android.app.Activity;
import android.widget.ListView;

import com.altara.FusionHome.util.MessageUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Logging in: J2, J3. */
public class LoginTest extends CloudTest {

	@Test
	public void logsInToTheCameraList() throws Exception {
		login("owner@homehub.example", "owner-pass");
		Activity content = App.follow();
		assertTrue(content instanceof ContentActivity);
		App.waitFor("two cameras", () -> App.screen(content).contains("Garage") && App.screen(content).contains("Living room"));
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		Activity main = login("owner@homehub.example", "wrong");
		String e201 = MessageUtil.getErrorMessage(main, 201);
		App.waitFor("e201", () -> e201.equals(ShadowToast.getTextOfLatestToast()));
	}
}
