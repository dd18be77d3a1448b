/*
 * Exposes one custom permission name as a constant under a nested class.
 */
package com.altara.FusionHome;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.altara.FusionHome.gcm.permission.C2D_MESSAGE";
	}
}
