// Stand-in for the Apptentive SDK's model.ExtendedData: extra data attached to an engaged event.
package com.apptentive.android.sdk.model;

public abstract class ExtendedData {

	public abstract String getTypeName();
}
