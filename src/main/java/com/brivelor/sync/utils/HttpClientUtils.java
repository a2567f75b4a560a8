/*
 * Sends Apache HttpClient requests and logs both ends of the exchange. Each execute overload
 * builds a new DefaultHttpClient with a 20-second connect timeout and a 60-second read timeout,
 * and stamps a cached "app name/SDK version" User-Agent on the request. The credential overloads
 * first add a Basic Authorization header. Requests routed through the single-argument execute have
 * their headers logged with the Authorization value masked. getJSONObject sends a JSON GET through
 * execute and parses the body only on status 200, while logHttpResponse and logResponse let
 * callers dump a trimmed body when a request fails.
 */
package com.brivelor.sync.utils;

import android.util.Log;

import com.brivelor.sync.SyncPref;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClientUtils {
    /**
     * Connect timeout in milliseconds (20 s); SOCKET_TIMEOUT is the read timeout (60 s). Both are
     * applied to every client built here.
     */
    private static final int CONNECTION_TIMEOUT = 20000;
    private static final int SOCKET_TIMEOUT = 60000;


    /**
     * Logs the request URI and status code and returns the status, so a caller can log and branch
     * in one call. Only a status outside 200–299 triggers reading the body, so a successful
     * response keeps its entity unread for the caller.
     */
    public static int logHttpResponse(
            final String tag,
            HttpRequestBase request, HttpResponse response) {
        int responseCode = response.getStatusLine().getStatusCode();
        try {
            Log.d(tag, "Request:" + request.getURI().toASCIIString());
            Log.d(tag, "ResponseCode:" + responseCode);
            if (responseCode < 200 || responseCode >= 300) {
                logResponse(tag, response);
            }
        } catch (ParseException e) {
            Log.e(tag,
                    "logHttpResponse ParseException:" + e.getMessage());
        } catch (IOException e) {
            Log.e(tag,
                    "logHttpResponse IOException:" + e.getMessage());
        }
        return responseCode;
    }

    /**
     * Reads at most seven lines of the response entity, logs them with the status line and returns
     * them. A missing entity, a missing content stream or any exception while reading gives a null
     * result, and the exception is logged. Reading consumes the content stream, so a caller should
     * not expect to read this entity again.
     */
    public static String logResponse(final String tag, HttpResponse response)
            throws IllegalStateException, IOException {
        BufferedReader in = null;
        try {
            Log.d(tag, response.getStatusLine().toString());

            HttpEntity e = response.getEntity();
            if (e != null) {
                InputStream stream = e.getContent();
                if (stream != null) {
                    in = new BufferedReader(new InputStreamReader(stream));
                    StringBuffer sb = new StringBuffer("");
                    String line = "";
                    String NL = System.getProperty("line.separator");
                    int count = 0;
                    while ((line = in.readLine()) != null) {
                        sb.append(line + NL);
                        // The counter is tested before it is incremented, so the loop stops after
                        // the seventh line is appended: counts 0 through 5 continue, and 6 > 5
                        // breaks.
                        if (count++ > 5)
                            break;
                    }
                    // The finally block closes the reader again, which covers the paths that leave
                    // early and never reach this line.
                    in.close();

                    String page = sb.toString();
                    Log.d(tag, page);
                    return page;
                }
            }
        } catch (Exception ex) {
            Log.d(tag, "logResponse " + ex.getClass().toString() + ":"
                    + ex.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return null;
    }

    /**
     * Writes the method, the URI and every header to the debug log, one header per line. The name
     * match ignores case, so "authorization" is masked as well.
     */
    public static void logRequestHeader(HttpUriRequest req) {
        StringBuilder sb = new StringBuilder(req.getMethod());
        sb.append(" : ");
        sb.append(req.getURI().toString());
        sb.append('\n');
        for (Header h : req.getAllHeaders()) {
            sb.append(h.getName());
            sb.append(" : ");
            // credentials are not written to the log
            if ("Authorization".equalsIgnoreCase(h.getName())) {
                sb.append("***");
            } else {
                sb.append(h.getValue());
            }
            sb.append('\n');
        }
        Log.d("HttpClientUtils", sb.toString());
    }

    /**
     * Built on first use from SyncPref and then reused for the life of the process, so later
     * changes to those values are not picked up.
     */
    static String userAgent = null;

    public static String getUserAgent() {
        if (userAgent == null) {
            userAgent = SyncPref.getAppName() + "/" + SyncPref.getSDKVersion();
        }
        return userAgent;
    }

    /**
     * Each call creates a fresh client, so no connection state is shared between requests. The
     * headers are logged before the User-Agent is set on the request params.
     */
    public static HttpResponse execute(final HttpUriRequest request)
            throws ClientProtocolException, IOException {
        logRequestHeader(request);
        DefaultHttpClient mClient = null;
        mClient = new DefaultHttpClient();
        HttpConnectionParams.setSoTimeout(mClient.getParams(), SOCKET_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(mClient.getParams(),
                CONNECTION_TIMEOUT);
        HttpProtocolParams.setUserAgent(request.getParams(), getUserAgent());
        return mClient.execute(request);
    }

    /**
     * Chosen over the HttpUriRequest overload whenever the argument's static type is HttpPost.
     * Adds a Basic header built from "username:password" in the platform default charset, then
     * delegates to execute(request), so the header log shows the Authorization line as "***". Null
     * credentials fail before anything is sent.
     */
    public static HttpResponse execute(HttpPost request, String username,
                                       String password) throws ClientProtocolException, IOException {
        if (username == null || password == null) {
            throw new ClientProtocolException("invalid authentication");
        }
        String auth = null;
        auth = "Basic "
                + Base64.encodeToString(new String(username + ":" + password)
                .getBytes(), 10);
        request.addHeader("Authorization", auth);
        HttpProtocolParams.setUserAgent(request.getParams(), getUserAgent());

        return execute(request);
    }

    /**
     * Handles credentials the same way as the HttpPost overload, but builds its own client instead
     * of delegating, so the request headers are not logged. addHeader appends rather than
     * replaces, so passing the same request twice adds a second Authorization header.
     */
    public static HttpResponse execute(final HttpUriRequest request,
                                       String username, String password) throws ClientProtocolException,
            IOException {
        if (username == null || password == null) {
            throw new ClientProtocolException("invalid authentication");
        }
        DefaultHttpClient mClient = null;
        mClient = new DefaultHttpClient();
        HttpConnectionParams.setSoTimeout(mClient.getParams(), SOCKET_TIMEOUT);
        HttpConnectionParams.setConnectionTimeout(mClient.getParams(),
                CONNECTION_TIMEOUT);
        String auth = null;
        auth = "Basic "
                + Base64.encodeToString(new String(username + ":" + password)
                .getBytes(), 10);

        request.addHeader("Authorization", auth);
        HttpProtocolParams.setUserAgent(request.getParams(), getUserAgent());

        return mClient.execute(request);
    }

    /**
     * send a HTTP GET request to the url and retrieve the JSON String
     *
     * @param tag tag to specify log
     * @param url
     * @return the parsed JSON object, or null on error or non-200 status
     */
    public static JSONObject getJSONObject(String tag, String url) {
        JSONObject j = null;
        try {
            HttpGet request = new HttpGet(url);
            request.addHeader("Content-Type", "application/json");
            request.addHeader("Accept", "application/json");

            // execution logic
            HttpResponse response = HttpClientUtils.execute(request);

            int status = response.getStatusLine().getStatusCode();
            Log.d(tag, "getShareViaSMS: url: " + url);
            Log.d(tag, "getShareViaSMS: response: " + status);
            // Any status other than 200, including other 2xx codes, leaves j null, as do network
            // and JSON parse errors. The body is decoded as UTF-8 unless the entity declares its
            // own charset.
            if (status == 200) {
                String res = EntityUtils.toString(response.getEntity(), "UTF-8");
                Log.d(tag, "getShareViaSMS, response is " + res);
                j = new JSONObject(res);
            }
        } catch (ClientProtocolException cpe) {
            Log.d(tag, "getShareViaSMS, ClientProtocolException:" + cpe.getMessage());
        } catch (IOException ioe) {
            Log.d(tag, "getShareViaSMS, IOException:" + ioe.getMessage());
        } catch (JSONException je) {
            Log.d(tag, "getShareViaSMS, JSONException:" + je.getMessage());
        }
        return j;
    }
}
