package com.altara.FusionHome;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.altara.FusionHome.ice.IceService;
import com.altara.FusionHome.xmpp.XmppService;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The application Robolectric creates in place of FusionApplication: it first does the host's part that
 * Robolectric leaves out, creating the services the manifest declares, so that a bindService of either one
 * reaches that service's own binder.
 */
public class TestFusionApplication extends FusionApplication {

	@Override
	public void onCreate() {
		bindable(XmppService.class);
		bindable(IceService.class);
		super.onCreate();
	}

	private void bindable(Class<? extends Service> type) {
		Intent intent = new Intent(this, type);
		Service service = Robolectric.buildService(type, intent).create().get();
		shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(this, type),
				service.onBind(intent));
	}
}
