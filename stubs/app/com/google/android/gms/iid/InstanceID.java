// Stand-in for Google Play services' InstanceID: an id and tokens made on the device and kept for the install.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * The id and each token (one per sender and scope) are random and stored in private
 * SharedPreferences, so they stay the same until the app's data is cleared. No network is used.
 */
public class InstanceID {

	private static final String PREFS_NAME = "com.google.android.gms.iid.InstanceID";
	private static final String KEY_ID = "id";
	private static final String KEY_TOKEN_PREFIX = "token|";

	private final SharedPreferences prefs;

	private InstanceID(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	public String getId() {
		synchronized (InstanceID.class) {
			return getIdLocked();
		}
	}

	private String getIdLocked() {
		String id = prefs.getString(KEY_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "").substring(0, 11);
			prefs.edit().putString(KEY_ID, id).commit();
		}
		return id;
	}

	public String getToken(String authorizedEntity, String scope) throws IOException {
		if (authorizedEntity == null || authorizedEntity.isEmpty() || scope == null || scope.isEmpty()) {
			throw new IOException("INVALID_PARAMETERS");
		}
		String key = KEY_TOKEN_PREFIX + authorizedEntity + "|" + scope;
		synchronized (InstanceID.class) {
			String token = prefs.getString(key, null);
			if (token == null) {
				token = getIdLocked() + ":" + UUID.randomUUID().toString().replace("-", "");
				prefs.edit().putString(key, token).commit();
			}
			return token;
		}
	}
}
