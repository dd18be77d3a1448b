/*
 * Loads a paged list of camera recordings from a cloud HTTPS API through the shared Volley request
 * queue and reports results to one registered Listener. getRecsList fetches a first page and
 * replaces the held list, while appendRecsList asks for the next page, using the last held
 * recording as a cursor, so it does nothing until a first page has arrived. Both requests share
 * one error listener and one tag, so stopGettingRecordings cancels either kind. The current
 * RecordingsFilter shapes every URL, and the filter setters keep the cached service-day limit in
 * step and notify the listener.
 */
package com.altara.FusionHome.controller;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.altara.FusionHome.SettingsManager;
import com.altara.FusionHome.VolleySingleton;
import com.altara.FusionHome.entity.Cam;
import com.altara.FusionHome.entity.Recording;
import com.altara.FusionHome.entity.RecordingsFilter;
import com.altara.FusionHome.volley.CloudRequest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;

public class RecsFragmentController extends FragmentController {
    public static final String TAG = "RecsFragmentController";
    private SettingsManager mSettingsManager;
    private Context mContext;
    /**
     * Replaced outright by each first-page response and grown by each appended page; its last
     * element is the paging cursor for appendRecsList.
     */
    private ArrayList<Recording> mRecsList = new ArrayList<>();
    /**
     * Filled once from the cams manager at construction, so later changes to that manager's list
     * are not seen here.
     */
    private ArrayList<Cam> mCamsList = new ArrayList<>();
    private Listener mListener;
    private RecordingsFilter mRecordingsFilter;
    /**
     * True only when built with a camId; setCamFilter then refuses to change the camera.
     */
    private boolean mIsCamLocked;
    private RequestQueue mRequestQueue;
    /**
     * Cached from the filter; refreshed on construction, setFilter, setCamFilter and clearFilter
     * with CLEAR_MODE_CAM, but not by setDateFilter.
     */
    private int mMaxServicesDay;
    private Response.ErrorListener mRecsListErrorListener;
    /**
     * Sent as num_per_page; a response holding fewer items than this is treated as the last page.
     */
    public static final int REC_PER_PAGE = 50;

    public interface Listener {
        public void onRecsListUpdate(ArrayList<Recording> recordingsList, Boolean isRefreshing, boolean isLastPage);

        public void onFilterChanged(RecordingsFilter recordingsFilter);

        public void onCookieUnauthorized();

        public void onGetRecsListFail();

        public void onGetRecsListTimeout();
    }

    public RecsFragmentController(Context context) {
        super(context);
        initRecsFragment(context);
        mIsCamLocked = false;
        mRecordingsFilter = new RecordingsFilter(mCamsList);
        mMaxServicesDay = mRecordingsFilter.getMaxServicesDay();
        Log.i(TAG, "RecsFragmentController() - mMaxServicesDay= " + mMaxServicesDay);
    }

    public RecsFragmentController(Context context, String camId) {
        super(context);
        initRecsFragment(context);
        mIsCamLocked = true;
        mRecordingsFilter = new RecordingsFilter(mCamsList, camId);
        mMaxServicesDay = mRecordingsFilter.getMaxServicesDay();
        Log.i(TAG, "RecsFragmentController() - mMaxServicesDay= " + mMaxServicesDay + ", mCamIsLocked= " + mIsCamLocked);
    }

    private void initRecsFragment(Context context) {
        this.mContext = context.getApplicationContext();
        mRequestQueue = VolleySingleton.getInstance(mContext).getRequestQueue();
        mSettingsManager = getSettingsManager();
        // Must run before the constructors build the filter, because the filter is given mCamsList
        // and would otherwise see an empty list.
        mCamsList.addAll(getCamsManager().getCamsList());

        // Timeouts and network errors go only to onGetRecsListTimeout; any other error ends in
        // onGetRecsListFail, preceded by onCookieUnauthorized when the response has a body and
        // status 419.
        mRecsListErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "onErrorResponse - error=" + error.toString());
                NetworkResponse response = error.networkResponse;
                if (error instanceof TimeoutError || error instanceof NetworkError) {
                    if (mListener != null) {
                        mListener.onGetRecsListTimeout();
                    }
                } else {
                    if (response != null && response.data != null) {

                        switch (response.statusCode) {
                            case 419:
                                if (mListener != null) {
                                    mListener.onCookieUnauthorized();
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (mListener != null) {
                        mListener.onGetRecsListFail();
                    }
                }
            }
        };
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * The URL carries no cursor and adds a refresh parameter with the current time, so each call
     * asks for the newest page.
     */
    public void getRecsList() {
        String url = getQueryUrl(mRecordingsFilter, null, true);
        Log.d(TAG, "getRecsList url= " + url);
        CloudRequest<ArrayList<Recording>> getRecsListRequest = new CloudRequest<ArrayList<Recording>>(
                url, mSettingsManager.getHttpServer().getCookie(), new Response.Listener<ArrayList<Recording>>() {
            @Override
            public void onResponse(ArrayList<Recording> response) {
                Log.d(TAG, "getRecsList - onResponse()");
                mRecsList = response;
                if (mListener != null) {
                    // A short page marks the end: 30 items gives (list, true, true), while exactly
                    // 50 gives (list, false, false) so the caller can ask for more.
                    if (mRecsList.size() < REC_PER_PAGE) {
                        mListener.onRecsListUpdate(mRecsList, true, true);
                    } else {
                        mListener.onRecsListUpdate(mRecsList, false, false);
                    }
                }
            }
        }, mRecsListErrorListener) {
            // Decodes the body with the charset from the headers, defaulting to utf-8; any decode
            // or parse exception becomes a ParseError, which Volley hands to
            // mRecsListErrorListener and so ends in onGetRecsListFail.
            protected Response<ArrayList<Recording>> parseNetworkResponse(NetworkResponse response) {
                Response<ArrayList<Recording>> r;
                try {
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                    r = Response.success(Recording.parseRecordings(jsonString), HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    r = Response.error(new ParseError(e));
                } catch (JSONException e) {
                    r = Response.error(new ParseError(e));
                } catch (IOException e) {
                    r = Response.error(new ParseError(e));
                }
                return r;
            }
        };
        // The shared tag is what stopGettingRecordings cancels by.
        getRecsListRequest.setTag(TAG);
        mRequestQueue.add(getRecsListRequest);
    }

    public void appendRecsList() {
        // With an empty list there is no cursor, so nothing is sent and the listener hears
        // nothing.
        if (mRecsList.size() > 0) {
            String url = getQueryUrl(mRecordingsFilter, mRecsList.get(mRecsList.size() - 1), false);
            Log.d(TAG, "appendRecsList url= " + url);
            CloudRequest<ArrayList<Recording>> appendRecsListRequest = new CloudRequest<ArrayList<Recording>>(
                    url, mSettingsManager.getHttpServer().getCookie(), new Response.Listener<ArrayList<Recording>>() {
                @Override
                public void onResponse(ArrayList<Recording> response) {
                    mRecsList.addAll(response);
                    if (mListener != null) {
                        // The last-page flag comes from the new page alone: holding 50 and
                        // receiving 12 gives a 62-item list with isLastPage true.
                        mListener.onRecsListUpdate(mRecsList, false, response.size() < REC_PER_PAGE);
                    }
                }
            }, mRecsListErrorListener) {

                protected Response<ArrayList<Recording>> parseNetworkResponse(NetworkResponse response) {
                    Response<ArrayList<Recording>> r;
                    try {
                        String jsonString = new String(response.data,
                                HttpHeaderParser.parseCharset(response.headers, "utf-8"));
                        r = Response.success(Recording.parseRecordings(jsonString), HttpHeaderParser.parseCacheHeaders(response));
                    } catch (UnsupportedEncodingException e) {
                        r = Response.error(new ParseError(e));
                    } catch (JSONException e) {
                        r = Response.error(new ParseError(e));
                    } catch (IOException e) {
                        r = Response.error(new ParseError(e));
                    }
                    return r;
                }
            };

            appendRecsListRequest.setTag(TAG);
            mRequestQueue.add(appendRecsListRequest);
        }
    }

    public void stopGettingRecordings() {
        mRequestQueue.cancelAll(TAG);
    }

    private String getQueryUrl(RecordingsFilter recordingsFilter, Recording latestRecording, boolean isForRefresh) {
        Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("https").authority(mSettingsManager.getHttpServer().getHost())
                .appendPath("api")
                .appendPath(mSettingsManager.getHttpVersion());
        if (!recordingsFilter.getFilterCams().isEmpty()) {
            uriBuilder.appendPath("cam");
            uriBuilder.appendPath(recordingsFilter.getFilterCams().get(0).getCamId());
        }
        uriBuilder.appendPath("rec_list")
                .appendQueryParameter("num_per_page", String.valueOf(REC_PER_PAGE));
        // latest_time comes from the cursor recording (with its cam_id) when paging, else from the
        // filter end date unless it is -1, else from the current time.
        if (latestRecording != null) {
            uriBuilder.appendQueryParameter("latest_time", String.valueOf(latestRecording.getTimeLong()));
            uriBuilder.appendQueryParameter("cam_id", latestRecording.getCamId());
        } else if (recordingsFilter.getEndDate() != -1){
            uriBuilder.appendQueryParameter("latest_time", String.valueOf(recordingsFilter.getEndDate()));

        }else{
            uriBuilder.appendQueryParameter("latest_time", String.valueOf(System.currentTimeMillis()));
        }
        // A start date of -1 means no lower bound, so oldest_time is left out.
        if (recordingsFilter.getStartDate() != -1) {
            uriBuilder.appendQueryParameter("oldest_time", String.valueOf(recordingsFilter.getStartDate()));
        }

        if (isForRefresh) {
            uriBuilder.appendQueryParameter("refresh", String.valueOf(System.currentTimeMillis()));
        }
        Log.d(TAG, "getQueryUrl - url= " + uriBuilder.build().toString());
        return uriBuilder.build().toString();
    }

    /**
     * Unlike the other filter setters, this one does not notify the listener.
     */
    public void setFilter(RecordingsFilter recordingsFilter) {
        mRecordingsFilter = recordingsFilter;
        mMaxServicesDay = mRecordingsFilter.getMaxServicesDay();
    }

    public RecordingsFilter getFilter() {
        return mRecordingsFilter;
    }


    public boolean isCamLocked() {
        return mIsCamLocked;
    }

    public ArrayList<Cam> getCamsList() {
        return mCamsList;
    }

    /**
     * Puts a no-argument Cam in front of the known cams, so its indices are one higher than those
     * of getCamsList and getCamOptions; setCamFilter indexes this list.
     */
    public ArrayList<Cam> getCamFilterList() {
        ArrayList<Cam> camFilterList = new ArrayList<>();
        Cam cam = new Cam();
        camFilterList.add(cam);
        camFilterList.addAll(mCamsList);
        return camFilterList;
    }

    public int getMaxServicesDay() {
        return mMaxServicesDay;
    }

    /**
     * Has no leading entry, so its indices match getCamsList, not getCamFilterList.
     */
    public CharSequence[] getCamOptions() {
        ArrayList<String> camOptions = new ArrayList<>();
        for (Cam cam : mCamsList) {
            camOptions.add(cam.getName());
        }
        return camOptions.toArray(new CharSequence[camOptions.size()]);
    }

    public void clearFilter(int flag) {
        mRecordingsFilter.clearFilter(flag);
        // Clearing the camera filter changes the service day limit
        if (flag == RecordingsFilter.CLEAR_MODE_CAM) {
            mMaxServicesDay = mRecordingsFilter.getMaxServicesDay();
        }
        if (mListener != null) {
            mListener.onFilterChanged(mRecordingsFilter);
        }
    }

    public void setDateFilter(long date) {
        Log.d(TAG, "setDateFilter =" + date);
        mRecordingsFilter.setDate(date);
        if (mListener != null) {
            mListener.onFilterChanged(mRecordingsFilter);
        }
    }

    /**
     * A chosen cam with an empty id clears the cam filter; any other replaces it with a one-cam
     * list. On a locked controller it returns early without touching the limit or notifying.
     */
    public void setCamFilter(int position) {
        Cam cam = getCamFilterList().get(position);
        Log.d(TAG, "setCamFilter() - camId= " + cam.getCamId());
        if (!mIsCamLocked) {
            if (cam.getCamId().isEmpty()) {
                mRecordingsFilter.clearFilter(RecordingsFilter.CLEAR_MODE_CAM);
            } else {
                ArrayList<Cam> camFilterList = new ArrayList<>();
                camFilterList.add(cam);
                mRecordingsFilter.setFilterCams(camFilterList);
            }
        } else {
            Log.e(TAG, "setCamFilter - " + "locked cam, setDateFilter(String camId) should not be called");
            return;
        }
        mMaxServicesDay = mRecordingsFilter.getMaxServicesDay();
        if (mListener != null) {
            mListener.onFilterChanged(mRecordingsFilter);
        }
    }

    /**
     * True when the filter start is no earlier than the first day covered by the service; with a
     * 7-day limit, a start 8 days ago gives false, and a start of -1 also gives false.
     */
    public boolean isSelectedDateInRange() {
        Calendar startDayCalendar = getServiceStartDate();
        boolean result = startDayCalendar.getTimeInMillis() <= mRecordingsFilter.getStartDate();
        Log.d(TAG, "isSelectedDateInRange() - startDate= " + startDayCalendar.getTimeInMillis()
                + ", filter startDate = " + mRecordingsFilter.getStartDate());
        Log.d(TAG, "isSelectedDateInRange() - " + result);
        return result;
    }

    /**
     * Rebuilds the current date with hour, minute and second at zero, giving local midnight of
     * today.
     */
    public Calendar getToday() {
        Calendar calendar = GregorianCalendar.getInstance();
        Calendar today = new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));
        Log.d(TAG, "getToday - today = " + today.getTime());
        return today;
    }

    /**
     * The limit counts back from today's midnight: 30 gives midnight 30 days ago, and Calendar.add
     * carries across month and year ends; 0 leaves today.
     */
    public Calendar getServiceStartDate() {
        Calendar startDateCalendar = getToday();
        if (getMaxServicesDay() == 0) {
            startDateCalendar.add(Calendar.DAY_OF_YEAR, 0);
        } else {
            startDateCalendar.add(Calendar.DAY_OF_YEAR, -getMaxServicesDay());
        }
        Log.d(TAG, "getServiceStartDate= " + startDateCalendar.getTime());
        return startDateCalendar;
    }
}
