package com.altara.FusionHome;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The camera list: J17, J18. */
public class CamsTest extends CloudTest {

	@Test
	public void listsThreeStatesAndRefreshes() throws Exception {
		Activity content = content("trio@homehub.example", "trio-pass");
		assertTrue(App.screen(content).contains("Front door\nAppCompatTextView: Online\nAppCompatTextView: Back yard\nAppCompatTextView: Offline\nAppCompatTextView: Nursery\nAppCompatTextView: Off\n"));
		synchronized (cloud) {
			cloud.cams.get("C2002").online_status.is_online = true;
		}
		pull(content.findViewById(R.id.swipeCamsContainer));
		App.waitFor("back yard online", () -> App.screen(content).contains("Back yard\nAppCompatTextView: Online"));
	}

	@Test
	public void switchesACameraOff() throws Exception {
		Activity content = content("trio@homehub.example", "trio-pass");
		View row = row(content, "Front door");
		row.findViewById(R.id.camSwitch).performClick();
		ListView list = content.findViewById(R.id.ListViewBuddies);
		list.getAdapter().getView(list.getPositionForView(row), row, list);
		assertFalse("a rebind keeps the switch locked while the request is pending", row.findViewById(R.id.camSwitch).isEnabled());
		App.waitFor("front door off", () -> App.screen(content).contains("Front door\nAppCompatTextView: Off"));
		assertTrue(cloud.cams.get("C2001").online_status.is_standby);
	}

	/** Logs in and waits for the camera list, where the app lands. */
	static Activity content(String email, String password) throws Exception {
		login(email, password);
		Activity content = App.follow();
		App.waitFor("the camera list", () -> App.screen(content).contains("Online"));
		return content;
	}

	/**
	 * What a pull-to-refresh layout does once the user has pulled it far enough: it calls its refresh listener at the end
	 * of its spinner animation, which Robolectric, drawing no frames, never ends.
	 */
	static void pull(View layout) throws Exception {
		Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
		listener.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
	}

	/** The row of the camera list that shows this name. */
	static View row(Activity content, String name) {
		return row(content, R.id.ListViewBuddies, R.id.buddyName, name);
	}

	/** The row of a list whose text view shows this name. */
	static View row(Activity content, int listId, int nameId, String name) {
		ViewGroup list = content.findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((TextView) list.getChildAt(i).findViewById(nameId)).getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + name);
	}
}
