/*
 * Drives the app through App, which starts activities as Android does and runs the main looper,
 * against the cloud fixture from CloudTest. The tests edit that fixture's accounts directly to set
 * up each case and to check what the app sent. Each test logs in, waits with App.waitFor for a
 * screen or a server-side change, and uses App.follow to move to each activity the app starts.
 */
package com.altara.FusionHome;

import android.app.Activity;
import android.support.v4.app.ListFragment;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.altara.FusionHome.entity.account.Account;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Accounts: J5 (choose and switch), J6 (EULA), J15 (unverified account). */
public class AccountsTest extends CloudTest {

	/**
	 * Clicks the first list row whose account e-mail matches, passing the position as the id;
	 * fails with AssertionError when no row matches.
	 */
	private static void pick(ListView list, String email) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (email.equals(((Account) list.getAdapter().getItem(i)).getEmail())) {
				list.performItemClick(list.getChildAt(i), i, i);
				return;
			}
		}
		throw new AssertionError(email + " is not in the list");
	}

	@Test
	public void choosesAnAccountThenSwitchesFromTheDrawer() throws Exception {
		// The double space in the name tests how the account list derives its short label from the
		// name.
		cloud.account("trio@homehub.example").name = "Theo  Trio";
		AppCompatActivity main = (AppCompatActivity) login("multi@homehub.example", "multi-pass");
		App.waitFor("the account list", () -> main.getSupportFragmentManager()
				.findFragmentById(R.id.main_frame_layout) instanceof ListFragment);
		ListFragment accounts = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_frame_layout);
		assertEquals(3, accounts.getListAdapter().getCount());
		// The screen dump writes each text as its class, a colon and the text, then a newline, so
		// this passes only when a visible view shows exactly TT.
		assertTrue(App.screen(main).contains(": TT\n"));
		pick(accounts.getListView(), "owner@homehub.example");
		Activity content = App.follow();
		LoginTest.waitForCameras(content, "Living room", "Garage");

		pick((ListView) content.findViewById(R.id.switch_account_list), "trio@homehub.example");
		// Switching starts one activity, which starts another; the cameras are checked on the
		// second.
		App.follow();
		LoginTest.waitForCameras(App.follow(), "Front door", "Back yard", "Nursery");
	}

	@Test
	public void newEulaMustBeAcceptedOnce() throws Exception {
		Activity main = login("eula@homehub.example", "eula-pass");
		App.waitFor("the EULA", () -> main.findViewById(R.id.eula_button) != null);
		main.findViewById(R.id.eula_button).performClick();
		assertTrue(App.follow() instanceof ContentActivity);
		// The fixture records the EULA version the app reported as accepted.
		assertEquals("2.0", cloud.account("eula@homehub.example").eula_accepted);

		// A fresh launch must go straight to ContentActivity, so an accepted EULA is not asked for
		// again.
		App.start();
		assertTrue(App.follow() instanceof ContentActivity);
	}

	@Test
	public void unverifiedAccountIsAskedToVerify() throws Exception {
		login("unverified@homehub.example", "unverified-pass");
		Activity content = App.follow();
		App.waitFor("the banner", () -> content.findViewById(R.id.resend_email_layout).isShown());
		TextView resend = (TextView) content.findViewById(R.id.resend_email_text);
		Spanned text = (Spanned) resend.getText();
		// Taps the first clickable span in the banner text, which must request exactly one
		// verification e-mail.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(resend);
		App.waitFor("the verification e-mail", () -> cloud.account("unverified@homehub.example").verificationsSent == 1);

		// Once the account is active, the banner must hide with no action from the user.
		cloud.account("unverified@homehub.example").state = "active";
		App.waitFor("the banner to go", () -> !content.findViewById(R.id.resend_email_layout).isShown());
	}
}
