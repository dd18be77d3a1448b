/*
 * Keeps the state of a recordings filter: a map from every known camera to a selected flag, and a
 * date range from startDate to endDate, where -1 in both means no date is set. Setters and
 * clearFilter return this so calls can be chained. Cameras are HashMap keys, so lookups and
 * updates depend on Cam's equals and hashCode. getMaxServicesDay looks at the selected cameras, or
 * at all cameras when none is selected.
 */
package com.altara.FusionHome.entity;

import android.support.annotation.NonNull;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class RecordingsFilter {
    private static final String TAG = "RecordingsFilter";
    /**
     * Modes accepted by clearFilter.
     */
    public static final int CLEAR_MODE_DATE = 1;
    public static final int CLEAR_MODE_CAM = 2;

    private Map<Cam, Boolean> camFilterMap = new HashMap<>();
    private long startDate;
    private long endDate;

    public RecordingsFilter(@NonNull final ArrayList<Cam> camsList) {
        for (final Cam cam : camsList) {
            camFilterMap.put(cam, false);
        }
        this.startDate = -1;
        this.endDate = -1;
    }

    /**
     * Preselects every camera whose getCamId equals camId; if none match, nothing is selected.
     */
    public RecordingsFilter(@NonNull final ArrayList<Cam> camsList, @NonNull final String camId) {
        for (final Cam cam : camsList) {
            if (cam.getCamId().equals(camId)) {
                camFilterMap.put(cam, true);
            } else {
                camFilterMap.put(cam, false);
            }
        }
        this.startDate = -1;
        this.endDate = -1;
    }

    /**
     * The result follows HashMap iteration order, not the order of the original camera list.
     */
    public ArrayList<Cam> getFilterCams() {
        ArrayList<Cam> filterCamList = new ArrayList<>();
        for (Map.Entry<Cam, Boolean> entry : camFilterMap.entrySet()) {
            if (entry.getValue()) {
                filterCamList.add(entry.getKey());
            }
        }
        return filterCamList;
    }

    /**
     * Clears every flag and then marks the given cameras. A camera that was not already in the map
     * is added as a new key and stays in it afterwards.
     */
    public RecordingsFilter setFilterCams(ArrayList<Cam> filterCams) {
        for (Map.Entry<Cam, Boolean> entry : camFilterMap.entrySet()) {
            entry.setValue(false);
        }

        for (Cam cam : filterCams) {
            camFilterMap.put(cam, true);
        }

        for (Map.Entry<Cam, Boolean> entry : camFilterMap.entrySet()) {
            Log.d(TAG, "setFilter - camId=" + entry.getKey().getCamId() + ", value= " + entry.getValue());
        }

        return this;
    }

    /**
     * Get max service day from filter cam list, or from all cams when none is filtered
     * 
     */
    public int getMaxServicesDay() {
        // Example: cameras with 7 and 30 service days and only the first selected give 7; with
        // none selected they give 30; an empty map gives 0.
        int maxDays = 0;

        if (camFilterMap.containsValue(true)) { // Get from filter cam
            for (final Map.Entry<Cam, Boolean> entry : camFilterMap.entrySet()) {
                if (entry.getValue() && (entry.getKey().getDayOfServices() > maxDays)) {
                    maxDays = entry.getKey().getDayOfServices();
                }
            }
        } else { // Get from all cam
            for (final Map.Entry<Cam, Boolean> entry : camFilterMap.entrySet()) {
                if (entry.getKey().getDayOfServices() > maxDays) {
                    maxDays = entry.getKey().getDayOfServices();
                }
            }
        }

        Log.d(TAG, "getMaxServicesDay = " + maxDays);
        return maxDays;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    /**
     * startDate is dateMs exactly as given, not moved to midnight. endDate is one calendar day
     * later in the default timezone, so across a daylight-saving change the range is 23 or 25
     * hours. For example, with a UTC default, 0 gives endDate 86400000.
     */
    public RecordingsFilter setDate(long dateMs) {

        Log.d(TAG, "setDate - " + dateMs);

        final Calendar cal = GregorianCalendar.getInstance();
        cal.setTimeInMillis(dateMs);
        startDate = cal.getTimeInMillis();

        cal.add(Calendar.DAY_OF_YEAR, 1);
        endDate = cal.getTimeInMillis();

        Log.d(TAG, "setDate - startTimeMs= " + getStartDate() + ", endTimeMs= " + getEndDate());

        return this;
    }

    /**
     * An unknown mode is only logged, and the filter is left unchanged.
     */
    public RecordingsFilter clearFilter(int clearMode) {

        switch (clearMode) {
        case CLEAR_MODE_DATE:
            startDate = -1;
            endDate = -1;
            break;

        case CLEAR_MODE_CAM:
            for (final Map.Entry<Cam, Boolean> entry : camFilterMap.entrySet()) {
                entry.setValue(false);
            }
            break;

        default:
            Log.w(TAG, "clearFilter() - unhandled mode - mode " + clearMode);
            break;
        }

        return this;
    }

    /**
     * True when no cam is selected and no date is set.
     */
    public boolean isFilterEmpty() {
        return !camFilterMap.containsValue(true) && (startDate == -1) && (endDate == -1);
    }

    /**
     * Both values are checked, although setDate and clearFilter always change them together.
     */
    public boolean isDateFilterEmpty() {
        return startDate == -1 && endDate == -1;
    }
}
