// Stand-in for Google Play services' ConnectionResult, with the result code this app reads.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
