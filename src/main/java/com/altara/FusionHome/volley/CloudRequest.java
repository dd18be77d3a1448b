/*
 * Base for Volley JSON requests that carry a session cookie, leaving response parsing to
 * subclasses. One constructor builds a GET with no body. The other takes any method and sends a
 * JSONArray serialized to a string, or no body when the array is null.
 */
package com.altara.FusionHome.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public abstract class CloudRequest<T> extends JsonRequest<T>{
	
	/**
	 * The log tag is a fixed label and not derived from the subclass.
	 */
	private static final String TAG = "RecordingsRequest";
	private String mCookie;
	
	public CloudRequest(String url, String cookie, Response.Listener<T> responseListener, Response.ErrorListener errorListener){
		super(Request.Method.GET, url, null, responseListener, errorListener);
		mCookie = cookie;
	}

	public CloudRequest(int method, String url, JSONArray jsonRequest,
			Response.Listener<T> listener, Response.ErrorListener errorListener,
			String cookie) {
		super(method, url, jsonRequest== null? null : jsonRequest.toString(), listener, errorListener);
		mCookie = cookie;
		
	}

    // Sends the session cookie with every request
    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A fresh map is returned, so only the Cookie header is sent, not the headers the base
        // request would add.
        Map<String, String> params = new HashMap<String, String>();
        params.put("Cookie", mCookie);
        return params;
    }
    

}
