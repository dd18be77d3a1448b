package com.altara.FusionHome;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/** Starts the app as Android does, from its manifest, and reads what its screens show. */
public final class App {

	/** The activity in front; Android pauses and stops it when another comes in front of it. */
	private static ActivityController<? extends Activity> sFront;

	private App() {
	}

	private static Activity show(Intent intent) throws ClassNotFoundException {
		if (sFront != null) {
			sFront.pause().stop();
		}
		sFront = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class), intent).setup();
		ShadowLooper.idleMainLooper();
		return sFront.get();
	}

	/** Starts the launcher activity of the manifest; Robolectric has already created FusionApplication. */
	public static Activity start() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		return show(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
	}

	/** Leaves the activity in front with Home and comes back to it. */
	static void leaveAndComeBack() {
		sFront.pause().stop().restart().resume();
	}

	/** Turns the phone to "land" or "port": Android recreates the activity in front, which declares no configChanges. */
	static Activity turn(String orientation) {
		return turn(sFront, orientation);
	}

	static <T extends Activity> T turn(ActivityController<T> front, String orientation) {
		RuntimeEnvironment.setQualifiers("+" + orientation);
		front.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration())).visible();
		ShadowLooper.idleMainLooper();
		return front.get();
	}

	/** Runs the main looper, where the app's background replies arrive, until the condition holds. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
	}

	/** Starts, as Android does, the activity that the app last asked for, once it has asked. */
	public static Activity follow() throws Exception {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent[] next = new Intent[1];
		waitFor("an activity to start", () -> (next[0] = app.getNextStartedActivity()) != null);
		return show(next[0]);
	}

	/** The text of the view with this id in the dialog shown in front, or null. */
	public static String dialogText(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		View view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
		return view instanceof TextView ? ((TextView) view).getText().toString() : null;
	}

	/** The text of every visible view on the activity's screen, one line each. */
	public static String screen(Activity activity) {
		StringBuilder out = new StringBuilder();
		dump(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void dump(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			CharSequence shown = text.getText().length() == 0 && text instanceof EditText ? text.getHint() : text.getText();
			if (shown != null && shown.length() > 0) {
				out.append(view.getClass().getSimpleName()).append(": ").append(shown).append('\n');
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				dump(group.getChildAt(i), out);
			}
		}
	}
}
