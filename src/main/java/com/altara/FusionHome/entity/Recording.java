/*
 * Represents one recorded clip, filled either by @Key JSON mapping or by its constructors and
 * setters. Time is held both in seconds and in milliseconds, and getTime, getTimeLong and
 * getActualTimeString all read the millisecond value. getActualTimeString formats that value in
 * the clip's own timezone, and parseRecordings turns a JSON array string into a list by parsing
 * each element separately. Serializable, so it can be passed whole between components.
 */
package com.altara.FusionHome.entity;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.Time;

import com.google.api.client.json.JsonParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class Recording implements Serializable {

    /**
     * Seconds counterpart of time_ms. Only setTime keeps the two in step, and no getter reads this
     * field.
     */
    @Key("time")
    private long               time;
    @Key("time_ms")
    private long               time_ms;
    @Key("duration")
    private int                duration;
    @Key("filename")
    private String             filename;
	@Key("timezone")
	private String             timezone;
	@Key("thumbnail_url")
    private String             thumbnail_url;
    @Key("sprite_thumbnail_url")
    private String             sprite_thumbnail_url;
    @Key("url")
    private String             url;
    @Key("url_stb")
    private String             url_stb;
    @Key("trigger_type")
    private String             trigger_type;
    @Key("metadata")
    private CamMetadata        metadata;
    @Key("description")
    private String             description;
    @Key("cam_id")
    private String             cam_id ;
    @Key("nickname")
    private String             camName;

    /**
     * String fields start as "" so that isEmptyRecording can call equals on cam_id; timezone and
     * metadata stay null.
     */
    public Recording() {
        time = 0;
        time_ms = 0;
        duration = 0;
        filename = "";
        thumbnail_url = "";
        sprite_thumbnail_url = "";
        url = "";
        url_stb = "";
        trigger_type = "";
        description = "";
        cam_id  = "";
        camName = "";
    }

    /**
     * Sets only the seconds field, so time_ms stays 0 and the time getters return the epoch.
     * Fields that are not passed in, including cam_id, stay null.
     */
    public Recording(int time, int duration, String filename, String url, String trigger) {
        super();
        this.time = time;
        this.duration = duration;
        this.filename = filename;
        this.url = url;
        trigger_type = trigger;

    }

    public Time getTime() {
        final Time t = new Time();
        t.set(time_ms);
        return t;
    }
    
    /**
     * Joins the device's locale date pattern, ", ", its time pattern and " z" into one pattern.
     * For example, date "M/d/yy" and time "h:mm a" give "M/d/yy, h:mm a z". The clip's timezone id
     * is used when it is set, and the device default otherwise. Both casts assume the platform
     * returns SimpleDateFormat instances.
     */
    public String getActualTimeString(Context context) {
    	StringBuilder dateFormatBuilder = new StringBuilder();
    	dateFormatBuilder.append(((SimpleDateFormat) DateFormat.getDateFormat(context)).toPattern())   
    				     .append(", ")
    				     .append(((SimpleDateFormat) DateFormat.getTimeFormat(context)).toPattern())
    				     .append(" ")
    				     .append("z");
    	SimpleDateFormat formatter = new SimpleDateFormat(dateFormatBuilder.toString());
    	if (getTimezone() != null)
    		formatter.setTimeZone(TimeZone.getTimeZone(getTimezone()));
    	else 
    		formatter.setTimeZone(TimeZone.getDefault());
		return formatter.format(new Date(getTimeLong()));
    }

    public long getTimeLong() {
        return time_ms;
    }

    /**
     * Stores milliseconds and derives seconds by integer division; for example, 1500 gives time_ms
     * 1500 and time 1.
     */
    public void setTime(long t) {
        time_ms = t;
        this.time = t/1000;
    }
    
	public int getDuration() {
		return duration;
	}

	public void setDuration(final int duration) {
		this.duration = duration;
	}

	public String getFilename() {
        return filename;
    }

    public String getThumbnailUrl() {
        return thumbnail_url;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTriggerType() {
        return trigger_type;
    }

    public void setTriggerType(String trigger) {
        this.trigger_type = trigger;
    }

    public String getCamId() {
        return cam_id;
    }

    public void setCamId(String cam) {
        this.cam_id = cam;
    }

	public String getTimezone() {
		return timezone;
	}

	public void setTimezone(final String timezone) {
		this.timezone = timezone;
	}

    public CamMetadata getMetadata() {
        return metadata;
    }

    public String getCamName() {
        return camName;
    }

    public void setCamName(String cam) {
        this.camName = cam;
    }

    public String getSpriteThumbnailUrl() {
        return sprite_thumbnail_url;
    }

    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer();
        buffer.append("filename=");
        buffer.append(filename);
        buffer.append(", url=");
        buffer.append(url);
        return buffer.toString();
    }

    /**
     * A recording counts as empty when cam_id is still "", the default constructor's value.
     */
    public boolean isEmptyRecording() {
        return cam_id.equals("");
    }

    /**
     * Each array element is turned back into text and parsed by a new Jackson parser into a
     * Recording. A malformed array raises JSONException, and a parser failure raises IOException.
     */
    public static ArrayList<Recording> parseRecordings(String recListString) throws JSONException, IOException {
        ArrayList<Recording> recList = new ArrayList<Recording>();
        JSONArray recordingResponse = new JSONArray(recListString);
        for (int i = 0; i < recordingResponse.length(); i++) {
            JsonParser parser = new JacksonFactory().createJsonParser(recordingResponse.get(i).toString());
            Recording recording = parser.parse(Recording.class);
            recList.add(recording);
        }

        return recList;
    }

}
