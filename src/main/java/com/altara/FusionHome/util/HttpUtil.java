/*
 * Wraps Android connectivity checks and the Google HTTP client so callers can send JSON requests
 * with an optional cookie, basic authentication, timeouts and certificate checking. Every public
 * send overload funnels into sendNetHttpRequest and fills in defaults: an 8 s connect timeout, no
 * explicit read timeout and certificate validation on. The camera variant is the exception: it
 * passes its timeout as the connect timeout only and turns validation off. Execution errors other
 * than a socket timeout are logged and leave the returned response null, so callers check for null
 * before reading it with getNetHttpResponse or printNetHttpStatus. The connectivity helpers share
 * getNetworkType, whose -1 means no connected active network.
 */
package com.altara.FusionHome.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;

public class HttpUtil {
    public static final String TAG = "HttpUtil";

    private static final int DEFAULT_CONNECT_TIMEOUT = 8000;  // 8 seconds
    /**
     * A value that is not above zero makes sendNetHttpRequest skip setReadTimeout, so the request
     * keeps the client library's own default read timeout.
     */
    private static final int DEFAULT_READ_TIMEOUT = -1;  // no timeout
    private static final boolean DEFAULT_VALIDATE_CERT = true;

    // HTTP 426 Upgrade Required
    public static final int HTTP_UPGRADE = 426;

    /**
     * Returns the connect timeout in milliseconds (8000), not the read timeout.
     */
    public static int getHttpDefaultTimeout() {return DEFAULT_CONNECT_TIMEOUT;}

    /**
     * This sets a process-wide system property read by HttpURLConnection, which NetHttpTransport
     * uses, so it affects every later connection in the app, not only those made here.
     */
    public static void disableHttpKeepAlive() {
        // globally disable http connection keep-alive
        System.setProperty("http.keepAlive", "false");
    }

    // helpers
    public static boolean isNetworkConnected(Context context) {
        boolean isConnected;
        // -1 is the sentinel getNetworkType returns when no network is both active and connected.
        if (getNetworkType(context) == -1) {
            Log.e(TAG, "isNetworkConnected: no network connection");
            isConnected = false;
        } else {
            isConnected = true;
        }
        return isConnected;
    }

    // check if using Wifi
    public static boolean isUsingWifi(Context context) {
        int connectionType = getNetworkType(context);
        return connectionType == ConnectivityManager.TYPE_WIFI;
    }

    // get network type (Wifi, LTE, 3G, 2G, etc.), -1 if not connected
    public static int getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which is why the
        // null check comes before isConnected.
        NetworkInfo activeNetwork = manager.getActiveNetworkInfo();

        boolean isConnected;
        if (activeNetwork != null) {
            isConnected = activeNetwork.isConnected();
        } else {
            isConnected = false;
        }

        if (isConnected) {
            // The result is a ConnectivityManager TYPE_ constant, such as TYPE_WIFI, which
            // isUsingWifi compares against; -1 matches none of them.
            return activeNetwork.getType();
        } else {
            return -1;
        }
    }

    // get WiFi IP address
    public static String getWifiIp(Context context) {
        String wifiIpString = null;
        WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wm.getConnectionInfo();
        int wifiIp = wifiInfo.getIpAddress();
        // convert to network byte order
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            wifiIp = Integer.reverseBytes(wifiIp);
        }
        byte[] ipByteArray = BigInteger.valueOf(wifiIp).toByteArray();
        try {
            wifiIpString = InetAddress.getByAddress(ipByteArray).getHostAddress();
        } catch (UnknownHostException e) {
            Log.e(TAG, "getWifiIp: UnknownHostException");
        }
        Log.d(TAG, "getWifiIp: ip=" + wifiIpString);
        return wifiIpString;
    }

    public static int getHttpResponseCode(HttpURLConnection conn) {
        // -1 is kept if both attempts throw; HttpURLConnection also returns -1 itself when the
        // reply is not valid HTTP.
        int responseCode = -1;
        // try catch for IO error when there is no internet connection etc.
        try {
            responseCode = conn.getResponseCode();

        } catch (IOException e) {
            // try once more
            try {
                responseCode = conn.getResponseCode();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return responseCode;
    }

    // send http requests - Google Api Client library
    public static HttpResponse sendCamNetHttpRequest(String url, String reqMethod, String strRequest, int timeout)
            throws SocketTimeoutException {
        // no cookie for camera, no basic authentication, turn off certificate validation
        return sendNetHttpRequest(url, reqMethod, strRequest, timeout, DEFAULT_READ_TIMEOUT, null, null, null, false);
    }


    // http request without separate cookie
    public static HttpResponse sendHttpRequest(String url, String reqMethod, String strRequest)
            throws SocketTimeoutException {
        return sendNetHttpRequest(url, reqMethod, strRequest, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT,
                null, null, null, DEFAULT_VALIDATE_CERT);
    }

    // http request with separate cookie
    public static HttpResponse sendHttpRequestWithCookie(String url, String reqMethod, String strRequest, String httpCookie)
            throws SocketTimeoutException {
        return sendNetHttpRequest(url, reqMethod, strRequest, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT,
                httpCookie, null, null, DEFAULT_VALIDATE_CERT);
    }

    // http request with separate cookie and timeout
    public static HttpResponse sendHttpRequestWithCookie(String url, String reqMethod, String strRequest, String httpCookie, int timeout)
            throws SocketTimeoutException {
        // Here the one timeout value is applied to both connecting and reading, unlike the camera
        // variant, which leaves reading at the library default.
        return sendNetHttpRequest(url, reqMethod, strRequest, timeout, timeout,
                httpCookie, null, null, DEFAULT_VALIDATE_CERT);
    }

    // http request with basic authentication (username and password)
    public static HttpResponse sendHttpRequestWithBasicAuth(String url, String reqMethod, String strRequest, String username, String password)
            throws SocketTimeoutException {
        return sendNetHttpRequest(url, reqMethod, strRequest, DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT,
                null, username, password, DEFAULT_VALIDATE_CERT);
    }

    /**
     * Basic-auth overload with a caller timeout that is applied to both the connect and the read
     * phases.
     */
    public static HttpResponse sendHttpRequestWithBasicAuth(String url, String reqMethod, String strRequest, String username, String password, int timeout)
            throws SocketTimeoutException {
        return sendNetHttpRequest(url, reqMethod, strRequest, timeout, timeout,
                null, username, password, DEFAULT_VALIDATE_CERT);
    }

    // send request; certificate check can be turned off
    public static HttpResponse sendNetHttpRequest(String url, String reqMethod, String strRequest, int timeout_ms, int timeout_read_ms, String httpCookie, String username, String password, boolean validateCert) throws SocketTimeoutException {
        HttpResponse response = null;
        HttpRequest request = null;

        HttpTransport netHttpTransport = null;
        if (validateCert) {
            netHttpTransport = new NetHttpTransport();
        } else {
            try {
                // Builds a transport that skips server certificate checks, used when validateCert
                // is false, as in sendCamNetHttpRequest.
                netHttpTransport = new NetHttpTransport.Builder().doNotValidateCertificate().build();
            } catch (GeneralSecurityException e) {
                Log.e(TAG, "sendNetHttpRequest - security exception");
                e.printStackTrace();
            }
        }
        // A new transport and request factory are created on every call; nothing is pooled or
        // reused between requests.
        HttpRequestFactory httpRequestFactory = netHttpTransport.createRequestFactory();
        // support "PUT", "POST", or "GET" HTTP methods
        try {
            Log.d(TAG, "sendNetHttpRequest: url=" + url);
            // Method names match exactly and case-sensitively, so any value other than "GET" or
            // "POST" is passed unchanged to buildRequest.
            if (reqMethod.equals("GET")) {
                request = httpRequestFactory.buildGetRequest(new GenericUrl(url));
            } else if (reqMethod.equals("POST")) {
                // set to null if no request is included
                if (strRequest != null) {
                    // ByteArrayContent.fromString encodes the string as UTF-8 and sends it as the
                    // JSON body.
                    request = httpRequestFactory.buildPostRequest(new GenericUrl(url), ByteArrayContent.fromString("application/json", strRequest));
                } else {
                    // Null content builds a POST that has no body.
                    request = httpRequestFactory.buildPostRequest(new GenericUrl(url), null);
                }
            } else {
                // other HTTP methods (e.g. "PUT" and "DELETE")
                if (strRequest != null) {
                    request = httpRequestFactory.buildRequest(reqMethod, new GenericUrl(url), ByteArrayContent.fromString("application/json", strRequest));
                } else {
                    request = httpRequestFactory.buildRequest(reqMethod, new GenericUrl(url), null);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "sendNetHttpRequest: failed - factory build request");
            e.printStackTrace();
        }

        try {
            // Content-Type is set on every request, including GETs and bodiless requests.
            request.getHeaders().setContentType("application/json");
            // return the response instead of throwing on error status codes
            request.setThrowExceptionOnExecuteError(false);
            // request timeout
            if (timeout_ms > 0) {
                // A timeout of zero or below is skipped rather than passed on, leaving the
                // library's default in place.
                request.setConnectTimeout(timeout_ms);
            }
            if (timeout_read_ms > 0) {
                request.setReadTimeout(timeout_read_ms);
            }

            // cookie
            if (httpCookie != null) {
                // The caller's cookie string is sent unchanged as the Cookie header.
                request.getHeaders().setCookie(httpCookie);
            }

            // basic authentication
            if (username != null && password != null) {
                // Authentication is added only when both username and password are given; if
                // either one is null, no Authorization header is sent.
                BasicAuthentication basicAuth = new BasicAuthentication(username, password);
                basicAuth.initialize(request);
            }

        } catch (IOException e) {
            Log.e(TAG, "sendNetHttpRequest: failed - set request header");
            e.printStackTrace();
        }

        // send request
        try {
            // Because execute errors are turned off, non-2xx statuses such as 401 or HTTP_UPGRADE
            // come back here as normal responses, and callers must inspect getStatusCode.
            response = request.execute();

        } catch (UnknownHostException e) {
            Log.e(TAG, "sendNetHttpRequest: failed - empty domain in url");
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            // JSON object - no name & value, invalid type, etc. (eg. "scene_id":"test")
            Log.e(TAG, "sendNetHttpRequest: failed - invalid JSON format (e.g. value type)");
            e.printStackTrace();

        } catch (SocketTimeoutException e){
            // the caller must handle this
            Log.e(TAG, "sendNetHttpRequest: failed - socket timeout (url=" + url + ")");
            // This is the only exception that escapes; every other execute failure is logged and
            // falls through with response still null.
            throw e;
        }
        // can be caused by incorrect request (may be missing certain keys and value type incorrect (e.g. string vs int))
        catch (EOFException e) {
            Log.e(TAG, "sendNetHttpRequest: failed - no response (e.g. incorrect request payload)");
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "sendNetHttpRequest: failed - I/O exception");
            e.printStackTrace();
        }

        // Null when execute failed with anything other than a socket timeout.
        return response;
    }

    // read the whole response content as a string
    public static String getNetHttpResponse(HttpResponse response) {
        // Lines are appended with no separators, so a body of "{", "\"a\":1", "}" on three lines
        // comes back as {"a":1}. The body is always decoded as UTF-8, whatever charset the
        // response declares.
        StringBuilder result = new StringBuilder();
        try {
            // Java's HttpURLConnection keeps no body of a 401 to a streamed POST, where Android's does.
            if (response.getContent() == null) {
                // A response without a body yields an empty string, so callers need no separate
                // null check on the content.
                return "";
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(response.getContent(), "utf-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
            } finally {
                // Closing the reader also closes the response content stream beneath it. After an
                // IOException, the text read up to that point is still returned.
                reader.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    // status code and message, e.g. "200 (OK)"
    public static String printNetHttpStatus(HttpResponse response) {
        // For example "404 (Not Found)"; when the server sends no reason phrase, the message part
        // reads "null".
        return response.getStatusCode() + " (" + response.getStatusMessage() + ")";
    }
}
