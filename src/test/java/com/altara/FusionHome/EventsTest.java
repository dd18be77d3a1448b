package com.altara.FusionHome;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.altara.FusionHome.entity.Recording;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.cloud.Cloud;

import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Events and their playback: J21, J22. */
public class EventsTest extends CloudTest {

	/** The app reads the wall clock for "now" and for the calendar; Robolectric's starts near 1970. */
	@Before
	public void realClock() {
		SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
	}

	@Test
	public void pagesAndFilters() throws Exception {
		Activity content = events("owner@homehub.example", "owner-pass");
		// A page holds 50 events and the adapter appends a loading row, so 51 rows means the first
		// page has arrived and more are expected.
		App.waitFor("a page of 50 and the loading row", () -> shown(content).size() == 51);
		StickyListHeadersListView list = content.findViewById(R.id.ListViewRecordings);
		// Position 50 is that loading row; clicking it must start no activity.
		list.getWrappedList().performItemClick(null, 50, 50);
		assertNull("the loading row opens nothing", shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
		synchronized (cloud) { // the next page is asked for, and left unanswered while the app is left with Home
			list.setSelection(50);
			ShadowLooper.idleMainLooper();
			App.leaveAndComeBack();
		}
		// Scrolling to the loading row again after the return asks for the page once more; with
		// the remaining events the list reaches 63 rows and no loading row at the end.
		list.setSelection(50);
		// Index 62 must be a real event, not the loading row, which tells a complete list from a
		// page still loading.
		App.waitFor("all 63 events", () -> shown(content).size() == 63 && !shown(content).get(62).isEmptyRecording());

		content.findViewById(R.id.cam_filter_button).performClick();
		choose((ListView) ((AlertDialog) ShadowDialog.getLatestDialog()).getListView(), "Garage");
		App.waitFor("the garage's 3 events", () -> shown(content).size() == 3 && App.screen(content).contains("Garage"));
		assertTrue(cloud.requests.toString().contains("/api/v3/cam/C1002/rec_list?"));

		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(cloud.recordings.get("C1002").get(0).time_ms);
		// Rebuilding the calendar from year, month and date drops the time of day, so start is
		// local midnight of the garage's first event's day; an event at 14:30 gives start at 00:00
		// that day and the window ends at 00:00 the next.
		day = new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		long start = day.getTimeInMillis();
		List<String> expected = new ArrayList<>();
		for (Cloud.Recording rec : cloud.recordings.get("C1002")) {
			if (rec.time_ms >= start && rec.time_ms < start + 86400000L) {
				expected.add(rec.filename);
			}
		}
		content.findViewById(R.id.date_filter_button).performClick();
		tapDay(((AlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.calendar_view), CalendarDay.from(day));
		App.waitFor("the garage's events of that day", () -> filenames(content).equals(expected));
		// The query carries the same local day: latest_time is start plus 86,400,000 ms (24 hours)
		// and oldest_time is start.
		assertTrue(cloud.requests.toString().contains("/api/v3/cam/C1002/rec_list?num_per_page=50&latest_time="
				+ (start + 86400000L) + "&oldest_time=" + start + "&"));
	}

	@Test
	public void playsARecording() throws Exception {
		Activity content = events("owner@homehub.example", "owner-pass");
		App.waitFor("the events", () -> shown(content).size() == 51);
		ListView rows = ((StickyListHeadersListView) content.findViewById(R.id.ListViewRecordings)).getWrappedList();
		// Clicking row 0 opens the player; App.follow then takes the activity the app started.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		Activity player = App.follow();
		View loading = player.findViewById(R.id.rec_loading_progress);
		SeekBar seek = player.findViewById(R.id.rec_seek_bar);
		// Every wait in the player goes through play, since its progress only reaches the views as
		// the looper's clock moves.
		play("READY", () -> loading.getVisibility() == View.INVISIBLE);
		assertTrue(cloud.requests.contains("GET /hls/C1001/C1001_001.m3u8"));
		play("two seconds played", () -> seek.getProgress() >= 2000);
		player.findViewById(R.id.rec_pause_button).performClick();
		// After a second and a half paused, the first new progress value must be under a second
		// past the paused one, so progress did not run on during the pause.
		long until = System.nanoTime() + 1500000000L;
		play("a second and a half", () -> System.nanoTime() > until);
		int paused = seek.getProgress();
		player.findViewById(R.id.rec_pause_button).performClick();
		play("the next update", () -> seek.getProgress() != paused);
		assertTrue(seek.getProgress() < paused + 1000);
		player.findViewById(R.id.rec_skip_button).performClick();
		play("back at the start", () -> seek.getProgress() < 1000);
		play("ENDED", () -> player.findViewById(R.id.rec_replay_button).getVisibility() == View.VISIBLE);
		player.findViewById(R.id.rec_pause_button).performClick();
		// A second paused at the end precedes the replay, which must still restart below one
		// second.
		long stopped = System.nanoTime() + 1000000000L;
		play("a second paused at the end", () -> System.nanoTime() > stopped);
		player.findViewById(R.id.rec_replay_button).performClick();
		play("the replay from the start", () -> seek.getProgress() < 1000);
	}

	/** Waits as App.waitFor does, while the main looper's clock keeps up with the wall clock (a player plays in real time). */
	static void play(String what, Callable<Boolean> condition) throws Exception {
		// The array lets the lambda keep the previous poll's time; each poll idles the looper by
		// the whole milliseconds elapsed since then, e.g. polls 30.4 ms apart advance it 30 ms.
		long[] last = {System.nanoTime()};
		App.waitFor(what, () -> {
			long now = System.nanoTime();
			ShadowLooper.idleMainLooper((now - last[0]) / 1000000, TimeUnit.MILLISECONDS);
			last[0] = now;
			return condition.call();
		});
	}

	/** Logs in and opens the events tab from the drawer. */
	static Activity events(String email, String password) throws Exception {
		Activity content = CamsTest.content(email, password);
		content.findViewById(R.id.menu_events).performClick();
		return content;
	}

	/** The rows of the events list, the trailing loading row included. */
	static List<Recording> shown(Activity content) {
		StickyListHeadersListView list = content.findViewById(R.id.ListViewRecordings);
		List<Recording> rows = new ArrayList<>();
		// A list or adapter not yet created gives an empty list, so waits keep polling instead of
		// failing on null.
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			rows.add((Recording) list.getAdapter().getItem(i));
		}
		return rows;
	}

	static List<String> filenames(Activity content) {
		List<String> names = new ArrayList<>();
		for (Recording rec : shown(content)) {
			names.add(rec.getFilename());
		}
		return names;
	}

	/** Taps a day of the month the calendar shows. */
	static void tapDay(View calendar, CalendarDay date) throws Exception {
		// The calendar may not have laid out its month yet, so the tap waits until the day's cell
		// exists.
		App.waitFor("the day in the calendar", () -> day(calendar, date) != null);
		day(calendar, date).performClick();
	}

	private static View day(View view, CalendarDay date) throws Exception {
		// The day cell is found by its class's simple name and its date read by reflection; a cell
		// counts only when enabled and visible, so a disabled or hidden cell for the same date is
		// passed over.
		if (view.getClass().getSimpleName().equals("DayView")) {
			Method getDate = view.getClass().getMethod("getDate");
			getDate.setAccessible(true);
			return date.equals(getDate.invoke(view)) && view.isEnabled() && view.getVisibility() == View.VISIBLE ? view : null;
		}
		// Depth-first over the children; the first matching cell is returned.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View day = day(((ViewGroup) view).getChildAt(i), date);
			if (day != null) {
				return day;
			}
		}
		return null;
	}

	/** Taps the row of a dialog's list that shows this text. */
	static void choose(ListView list, String text) throws Exception {
		App.waitFor(text + " in the list", () -> row(list, text) != null);
		// row returns the list's own child that holds the text, so getPositionForView gets a row
		// of the list rather than a nested view.
		View row = row(list, text);
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	private static View row(ViewGroup list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			// A TextView matches by its exact text, a ViewGroup when any view beneath it does.
			if (child instanceof TextView ? ((TextView) child).getText().toString().equals(text)
					: child instanceof ViewGroup && row((ViewGroup) child, text) != null) {
				return child;
			}
		}
		return null;
	}
}
