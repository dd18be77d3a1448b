// Stand-in for Google Cloud Messaging's GcmListenerService: hands each message it is started with to onMessageReceived.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * A message is delivered by starting the service with an Intent whose extras are the message
 * data and whose "from" extra is the sender; onMessageReceived runs on a background thread. The
 * host may also call onMessageReceived directly.
 */
public abstract class GcmListenerService extends Service {

	public void onMessageReceived(String from, Bundle data) {
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if (intent == null || intent.getExtras() == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Bundle data = intent.getExtras();
					String from = data.getString("from");
					data.remove("from");
					onMessageReceived(from, data);
				} finally {
					stopSelf(startId);
				}
			}
		}, "GcmListenerService").start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
