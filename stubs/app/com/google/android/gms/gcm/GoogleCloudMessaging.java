// Stand-in for Google Cloud Messaging's GoogleCloudMessaging, with the constant this app reads.
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {

	/** The scope of an InstanceID token for GCM. */
	public static final String INSTANCE_ID_SCOPE = "GCM";
}
