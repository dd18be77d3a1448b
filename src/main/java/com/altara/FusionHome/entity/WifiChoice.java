/*
 * Describes one Wi-Fi network choice: its ssid, a signal strength kept as text, and its security
 * type. It is filled by JSON mapping, by a constructor or by chained setters that return this. It
 * is Parcelable, with three strings written and read in the same order. getWifiSignalDrawable
 * sorts the parsed signal into five 20-point bands, plus separate icons for zero and for
 * out-of-range values.
 */
package com.altara.FusionHome.entity;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.altara.FusionHome.R;
import com.google.api.client.util.Key;

public class WifiChoice implements Parcelable {
 
    private static final String TAG = "WifiChoice";
    private static final int MAX_STRENGTH = 100;
    /**
     * Width of one signal band; five bands of 20 cover 1 to 100.
     */
    private static final double DIVISION_SIZE = 20;
    private static final int MAX_DIVISION = 5;

    @Key("essid")
    private String ssid;

    /**
     * Kept as text and parsed on every getSignal call, so null or non-numeric text makes getSignal
     * throw NumberFormatException.
     */
    @Key("signal")
    private String signal;

    /**
     * Defaults to "", which isLocked treats as locked because it is not "NONE".
     */
    @Key("security")
    private String security = "";

    public WifiChoice() {}

    /**
     * Reads ssid, signal and security in the same order that writeToParcel writes them.
     */
    protected WifiChoice(Parcel in) {
        this.ssid = in.readString();
        this.signal = in.readString();
        this.security = in.readString();
    }

    /**
     * Signal is set to "0" so that getSignal parses and the icon shows no signal.
     */
    public WifiChoice(String ssid, String security) {
        this.ssid = ssid;
        this.security = security;
        this.signal = "0";
    }

    public WifiChoice setSsid(String ssid) {
        this.ssid = ssid;
        return this;
    }

    public WifiChoice setSignal(String signal) {
        this.signal = signal;
        return this;
    }

    public WifiChoice setSecurity(String security) {
        this.security = security;
        return this;
    }

    public int getSignal() {
        return Integer.parseInt(this.signal);
    }

    public String getSsid() {
        return this.ssid;
    }

    public String getSecurity() {
        return this.security;
    }

    /**
     * Only "NONE", in any letter case, means an open network; every other value, including "",
     * counts as locked.
     */
    public boolean isLocked() {
        return !this.security.equalsIgnoreCase("NONE");
    }

    /**
     * Works through the bands in order: 0 gives the none icon, 1 to 20 band 1, 21 to 40 band 2, so
     * 45 gives band 3, and 81 to 100 band 5. Values above 100 give the empty icon. A negative
     * value passes the first <= 20 test and gives band 1. getSignal reparses the string at each
     * comparison.
     */
    public Drawable getWifiSignalDrawable(Resources resources) {
        return (this.getSignal() == 0) ?
                resources.getDrawable(R.drawable.wifi_signal_none)
                : (this.getSignal() <= WifiChoice.DIVISION_SIZE) ?
                resources.getDrawable(R.drawable.wifi_signal1_black)
                : (this.getSignal() <= WifiChoice.DIVISION_SIZE * 2) ?
                resources.getDrawable(R.drawable.wifi_signal2_black)
                : (this.getSignal() <= WifiChoice.DIVISION_SIZE * 3) ?
                resources.getDrawable(R.drawable.wifi_signal3_black)
                : (this.getSignal() <= WifiChoice.DIVISION_SIZE * 4) ?
                resources.getDrawable(R.drawable.wifi_signal4_black)
                : (this.getSignal() <= WifiChoice.DIVISION_SIZE * WifiChoice.MAX_DIVISION) ?
                resources.getDrawable(R.drawable.wifi_signal5_black)
                : resources.getDrawable(R.drawable.wifi_signal_empty);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must keep the order used by the parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.ssid);
        dest.writeString(this.signal);
        dest.writeString(this.security);
    }

    public static final Parcelable.Creator<WifiChoice> CREATOR = new Creator<WifiChoice>() {
        @Override
        public WifiChoice createFromParcel(Parcel source) {
            return new WifiChoice(source);
        }

        @Override
        public WifiChoice[] newArray(int size) {
            return new WifiChoice[size];
        }
    };
}
