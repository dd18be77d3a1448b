/*
 * Starts the app under CloudRunner without logging in and checks what the first screens lead to.
 * These are the login form's field check, the forgot-password page, the setup wizard and the
 * settings screen, plus the reference counting that FusionApplication does for its service
 * binding. Intents the app starts are read back from Robolectric's queue through nextStarted,
 * which removes one intent on each call. The wizard and settings activities are then built
 * directly.
 */
package com.altara.FusionHome;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.TextView;

import com.altara.FusionHome.entity.FusionService;
import com.altara.FusionHome.tabs.wifisetup.PowerMonitorFragment;
import com.altara.FusionHome.util.MessageUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start and the login screen's links: J1, J8, J9, J12. */
@RunWith(CloudRunner.class)
public class StartTest {

	/**
	 * Removes and returns the oldest activity intent the app has started.
	 */
	private static Intent nextStarted() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void startShowsLoginAndRefusesAnEmptyField() throws Exception {
		Activity activity = App.start();
		assertTrue(activity instanceof MainActivity);
		assertTrue(activity.findViewById(R.id.connection_password).isShown());
		((TextView) activity.findViewById(R.id.connection_login)).setText("owner@example.com");
		((Button) activity.findViewById(R.id.ImageButtonLogin)).performClick();
		// Only the login field is filled in, so the click is refused, and the toast must equal
		// message 213 from the app's error table.
		assertEquals(MessageUtil.getErrorMessage(activity, 213, false), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theXmppServiceIsBoundAgainAfterItsLastReleaseAndSurvivesAStickyRestart() {
		FusionApplication app = (FusionApplication) RuntimeEnvironment.getApplication();
		// Idling the main looper lets the initial service connection arrive before the references
		// are counted.
		ShadowLooper.idleMainLooper();
		app.releaseService(); // nothing acquired: the binding stays
		assertNotNull(app.acquireService());
		app.releaseService(); // the last reference: unbound
		// Right after the last release no service is held, so acquire yields null until the looper
		// runs the new binding.
		assertNull(app.acquireService());
		ShadowLooper.idleMainLooper();
		FusionService again = app.acquireService();
		assertNotNull(again);
		// the system restarts a killed sticky service with no Intent
		assertEquals(Service.START_STICKY, again.getXmppService().onStartCommand(null, Service.START_FLAG_RETRY, 1));
	}

	@Test
	public void forgotPasswordOpensThePage() throws Exception {
		Activity activity = App.start();
		activity.findViewById(R.id.ForgetButton).performClick();
		Intent page = nextStarted();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The page must be opened as a view intent on forgot_password.html, carrying this build's
		// skin_id as a query parameter.
		assertEquals("/forgot_password.html", page.getData().getPath());
		assertEquals(activity.getString(R.string.skin_id), page.getData().getQueryParameter("skin_id"));
	}

	@Test
	public void newUserOpensTheWizardsFirstScreen() throws Exception {
		App.start().findViewById(R.id.new_user_button).performClick();
		Intent wizard = nextStarted();
		assertEquals(WifiSetupActivity.class.getName(), wizard.getComponent().getClassName());
		// Mode 1 is what the login screen's new-user button sends, while the add button in
		// TabsTest sends 2.
		assertEquals(1, wizard.getIntExtra("WIFI_SETUP_MODE", 0));
		// The wizard is built from the queued intent, and the looper is idled so its first
		// fragment transaction has committed before the container is read.
		AppCompatActivity setup = Robolectric.buildActivity(WifiSetupActivity.class, wizard).setup().get();
		ShadowLooper.idleMainLooper();
		Fragment shown = setup.getSupportFragmentManager().findFragmentById(R.id.wifisetup_container);
		assertTrue(shown instanceof PowerMonitorFragment);
	}

	@Test
	public void settingsScreenOpens() {
		Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The settings title comes from the action bar, and the preferences are a
		// PreferenceFragment placed in android.R.id.content.
		assertEquals(settings.getString(R.string.lbl_menu_settings), settings.getActionBar().getTitle());
		assertTrue(settings.getFragmentManager().findFragmentById(android.R.id.content) instanceof PreferenceFragment);
	}
}
