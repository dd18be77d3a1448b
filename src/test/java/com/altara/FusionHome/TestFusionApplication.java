package com.altara.FusionHome;

import android.content.ComponentName;
import android.content.Intent;

import com.altara.FusionHome.xmpp.XmppService;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The application Robolectric creates in place of FusionApplication: it first does the host's part that
 * Robolectric leaves out, creating XmppService so that the application's bindService reaches it.
 */
public class TestFusionApplication extends FusionApplication {

	@Override
	public void onCreate() {
		Intent intent = new Intent(this, XmppService.class);
		XmppService service = Robolectric.buildService(XmppService.class, intent).create().get();
		shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, XmppService.class),
				service.onBind(intent));
		super.onCreate();
	}
}
