/*
 * Logs in as trio through CamsTest.content, opens each menu page by clicking its id, and waits for
 * that page's text in the screen dump. Alert toggling is checked at the cloud's device record. The
 * EULA is checked through the WebView inside the latest dialog, and the support and add buttons
 * through the intents the app starts.
 */
package com.altara.FusionHome;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.cloud.Cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The alerts page and the account, about and support tabs, and the add-camera button: J23-J27. */
public class TabsTest extends CloudTest {

	@Test
	public void togglesOneCamerasAlert() throws Exception {
		Activity content = CamsTest.content("trio@homehub.example", "trio-pass");
		content.findViewById(R.id.menu_notification).performClick();
		App.waitFor("the cameras' alerts", () -> content.findViewById(R.id.nft_list) != null && App.screen(content).contains("Back yard"));
		// CamsTest.row finds the nft_list row whose cam_name reads Back yard, and only that row's
		// switch is clicked.
		CamsTest.row(content, R.id.nft_list, R.id.cam_name, "Back yard").findViewById(R.id.nft_switch).performClick();
		App.waitFor("the back yard's alert off", () -> {
			synchronized (cloud) {
				for (Cloud.Device device : cloud.devices.values()) {
					// Both cameras are checked, so switching C2002 off must leave C2001 on. Only
					// the first device the map yields is compared.
					return Boolean.FALSE.equals(device.enable.get("C2002")) && Boolean.TRUE.equals(device.enable.get("C2001"));
				}
				return false;
			}
		});
	}

	@Test
	public void showsAccountAboutAndSupport() throws Exception {
		Activity content = CamsTest.content("trio@homehub.example", "trio-pass");
		content.findViewById(R.id.menu_account).performClick();
		// In the screen dump each text follows its view type on its own line. Matching name, id
		// and recording plan as one string ties all three to the same row.
		App.waitFor("the account's cameras", () -> App.screen(content).contains(
				"Front door\nAppCompatTextView: C2001\nAppCompatTextView: 30x24_recording\n"));
		assertTrue(App.screen(content).contains("Nursery\nAppCompatTextView: C2003\nAppCompatTextView: Live only\n"));

		content.findViewById(R.id.menu_about).performClick();
		App.waitFor("the copyright", () -> App.screen(content).contains("© HomeHub Example Ltd. All rights reserved."));
		content.findViewById(R.id.about_eula).performClick();
		// The EULA dialog's WebView is located by searching its decor view, and its last loaded
		// URL is compared.
		WebView eula = webView(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertEquals("https://api.homehub.example/media/eula-2.0.html", shadowOf(eula).getLastLoadedUrl());

		content.findViewById(R.id.menu_support).performClick();
		App.waitFor("the support address", () -> App.screen(content).contains("support@homehub.example"));
		content.findViewById(R.id.support_page).performClick();
		assertEquals("https://support.homehub.example/", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
	}

	@Test
	public void addOpensTheWizardForAnotherCamera() throws Exception {
		Activity content = CamsTest.content("trio@homehub.example", "trio-pass");
		((Toolbar) content.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_add, 0);
		// peek leaves the intent in the queue, so App.follow can still start the wizard
		// afterwards. Mode 2 is the value the add action sends.
		Intent wizard = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
		assertEquals(WifiSetupActivity.class.getName(), wizard.getComponent().getClassName());
		assertEquals(2, wizard.getIntExtra("WIFI_SETUP_MODE", 0));
		App.follow();
	}

	/**
	 * Depth-first search that returns the first WebView under view, or null if there is none. The
	 * instanceof test in the loop stops the descent at leaf views.
	 */
	private static WebView webView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
