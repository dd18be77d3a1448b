package com.altara.FusionHome;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.widget.TextView;

import com.altara.FusionHome.tabs.AboutFragment;
import com.altara.FusionHome.tabs.AccountFragment;
import com.altara.FusionHome.tabs.CamsFragment;
import com.altara.FusionHome.tabs.NFTFragment;
import com.altara.FusionHome.tabs.RecsFragment;
import com.altara.FusionHome.tabs.SupportFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.Map;

import stubs.cloud.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The content shell: J13 (drawer), J14 (global notification switch), J16 (logout, lost connection). */
public class ContentTest extends CloudTest {

	/**
	 * Waiting for both camera names ties each test's start to a loaded camera list, so later
	 * clicks act on a screen that has its account data.
	 */
	private AppCompatActivity content() throws Exception {
		login("owner@homehub.example", "owner-pass");
		AppCompatActivity content = (AppCompatActivity) App.follow();
		LoginTest.waitForCameras(content, "Living room", "Garage");
		return content;
	}

	@Test
	public void drawerEntriesOpenTheirPages() throws Exception {
		AppCompatActivity content = content();
		int[] entries = {R.id.menu_events, R.id.menu_account, R.id.menu_about, R.id.menu_support, R.id.menu_monitors,
				R.id.menu_notification};
		Class<?>[] pages = {RecsFragment.class, AccountFragment.class, AboutFragment.class, SupportFragment.class,
				CamsFragment.class, NFTFragment.class};
		for (int i = 0; i < entries.length; i++) {
			content.findViewById(entries[i]).performClick();
			// Fragment transactions are posted to the main looper, so it is idled before the
			// fragment manager is asked which page is shown.
			ShadowLooper.idleMainLooper();
			Fragment shown = content.getSupportFragmentManager().findFragmentById(R.id.main_content_layout);
			assertEquals(pages[i], shown.getClass());
		}
	}

	@Test
	public void globalSwitchSetsEveryCamera() throws Exception {
		AppCompatActivity content = content();
		SwitchCompat all = (SwitchCompat) content.findViewById(R.id.switch_notification);
		assertEquals(content.getString(all.isChecked() ? R.string.msg_menu_ntf_subtitle_on : R.string.msg_menu_ntf_subtitle_off),
				((TextView) content.findViewById(R.id.subtitle_notification)).getText().toString());
		// The switch is flipped from whatever state the app started in, so the test checks a
		// change in either direction.
		boolean on = !all.isChecked();
		all.setChecked(on);
		App.waitFor("every camera set", () -> {
			for (Cloud.Device device : cloud.devices.values()) {
				Map<String, Boolean> enable = device.enable;
				return Boolean.valueOf(on).equals(enable.get("C1001")) && Boolean.valueOf(on).equals(enable.get("C1002"));
			}
			return false;
		});
	}

	@Test
	public void logoutReturnsToLogin() throws Exception {
		Activity content = content();
		content.findViewById(R.id.menu_logout).performClick();
		Activity main = App.follow();
		assertTrue(main.findViewById(R.id.connection_login).isShown());
		App.waitFor("the session to end", () -> cloud.sessions.isEmpty());
	}

	@Test
	public void lostConnectionShowsTheBanner() throws Exception {
		Activity content = content();
		String banner = content.getString(R.string.lbl_common_no_network);
		cloud.setXmppOnline(false);
		try {
			App.waitFor("the banner", () -> App.screen(content).contains(banner));
		} finally {
			cloud.setXmppOnline(true);
		}
	}
}
