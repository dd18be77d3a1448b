/*
 * A named rectangle of a privacy mask, read from JSON through its @Key fields and passed between
 * Android components as a Parcelable. writeToParcel and the Parcel constructor must handle name,
 * left, right, top and bottom in the same order, and CREATOR is what the platform uses to rebuild
 * single instances and arrays.
 */
package com.altara.FusionHome.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.api.client.util.Key;

public class CamArea implements Parcelable {

	@Key("name")
	private String name;
	
	@Key("left")
	private float left;
	
	@Key("right")
	private float right;
	
	@Key("top")
	private float top;
	
	@Key("bottom")
	private float bottom;
	
	public CamArea() {
		super();
	}

	public CamArea(Parcel in) {
		// It is important the order of parsing must be same as writing order
		name = in.readString();
		left = in.readFloat();
        right = in.readFloat();
        top = in.readFloat();
        bottom = in.readFloat();
	}
	
	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeFloat(left);
        dest.writeFloat(right);
        dest.writeFloat(top);
        dest.writeFloat(bottom);
	}
	
	/**
	 * Android looks up this exact static field name by reflection when unparcelling.
	 */
	public static final Parcelable.Creator<CamArea> CREATOR = new Parcelable.Creator<CamArea>() {
        public CamArea createFromParcel(Parcel in) {
            return new CamArea(in);
        }

        public CamArea[] newArray(int size) {
            return new CamArea[size];
        }
    };
	
	public String getName() {
		return this.name;
	}
	
	public float getLeft() {
		return this.left;
	}
	
	public float getRight() {
		return this.right;
	}
	
	public float getTop() {
		return this.top;
	}
	
	public float getBottom() {
		return this.bottom;
	}

}
