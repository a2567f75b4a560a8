/*
 * Sends a request body as an HTTP POST and returns the reply bytes through a Receiver, reporting
 * the outcome as one of the IHttpClient result codes. The interface method post wraps postInner,
 * which checks the arguments, builds an Apache HttpPost with the stored headers and a body that
 * may be gzip-compressed, applies the timeout to the shared DefaultHttpClient, executes it, and
 * passes the reply to getResponse. In the service's test mode, getResponse first checks a 418
 * reply for a suspend marker. post2 makes a similar exchange through HttpURLConnection, with only
 * a content-type header and no compression. Both paths leave the last status code and exception
 * message in fields that the getters return, so those fields describe only the most recent call.
 */
package com.teltaria.android.pfscsdk.impl;

import android.os.Bundle;
import android.util.Log;

import com.teltaria.android.andred.jni.IDataBuffer;
import com.teltaria.android.andred.jni.data.ReqmsgMetadata;
import com.teltaria.android.pfscsdk.PFSyncService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

public final class HttpClient implements IHttpClient {
    /**
     * Holds -1 until a status line has been read during the current call; post2 and postInner
     * reset it before sending.
     */
    private int lastResponseCode = -1;
    /**
     * Holds the message of the last IOException, or for post also of an IllegalStateException;
     * post and post2 clear it at the start.
     */
    private String lastExceptionMessage = null;
    /**
     * A single client is reused for every post call, and postInner overwrites its connection and
     * socket timeouts on each call.
     */
    private DefaultHttpClient httpClient = new DefaultHttpClient();
    private final PFSyncService service;
    /**
     * Every entry is sent as a request header by setRequestHeader. The content-type, account-type
     * and address headers are derived from the metadata only when this Bundle lacks that key.
     */
    private final Bundle httpHeaders;

    public HttpClient(PFSyncService service, Bundle httpHeaders) {
        this.service = service;
        // The entries are copied into a private Bundle, so later changes to the caller's Bundle do
        // not alter the requests.
        this.httpHeaders = new Bundle();
        this.httpHeaders.putAll(httpHeaders);
    }

    /*
     * post via HttpURLConnection
     */
    public int post2(String url, ReqmsgMetadata meta, int timeout, IDataBuffer reqmsg,
            String acceptEncoding, Receiver<byte[]> response) {
        // Checks the arguments, opens a POST connection, writes the raw body, and reads the whole
        // reply into response.value only for status 200. Any other status returns RESULT_NG but is
        // still stored in lastResponseCode. A timeout or malformed URL returns its own code and
        // leaves lastResponseCode at -1. The connection is disconnected on every path after it is
        // opened.
        final int logId = 0x2b0000;
        if (LogUtility.isLoggable()) LogUtility.enter(logId);

        if (!isValidPostArgs(url, meta, timeout, reqmsg, response)) {
            if (LogUtility.isLoggable()) LogUtility.leave(logId, 1);
            return RESULT_NG;
        }

        HttpURLConnection conn = null;
        // Both fields are reset first so that values from an earlier call cannot be read as
        // belonging to this one.
        lastExceptionMessage = null;
        lastResponseCode = -1;
        int retval = RESULT_NG;
        try {
            conn = getConnection(url, meta, timeout);
            int responseCode = sendMessage(conn, reqmsg);
            if (responseCode == 200) {
                response.value = receiveMessage(conn);
                retval = RESULT_OK;
            } else {
                if (Log.isLoggable(LogUtility.TAG, Log.ERROR)) {
                    Log.e(LogUtility.TAG, "Http status error" + responseCode);
                }
            }
            // This line is reached only after a status was read, so an exception in getConnection
            // or sendMessage leaves the code at -1.
            lastResponseCode = responseCode;
        } catch (SocketTimeoutException e) {
            retval = RESULT_TIMEOUT;
        } catch (MalformedURLException e) {
            retval = RESULT_WRONGURL;
        } catch (IOException e) {
            if (Log.isLoggable(LogUtility.TAG, Log.ERROR)) {
                Log.e(LogUtility.TAG, "Http error", e);
            }
            lastExceptionMessage = e.getMessage();
            retval = RESULT_NG;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        if (LogUtility.isLoggable()) LogUtility.leave(logId, RESULT_OK, Integer.toString(retval));
        return retval;
    }

    /**
     * Maps the exceptions thrown by postInner to result codes. IllegalStateException is caught as
     * well because HttpEntity.getContent declares it. Timeouts and bad URLs return without setting
     * lastExceptionMessage.
     */
    @Override
    public int post(String url, ReqmsgMetadata meta, int timeout, IDataBuffer reqmsg,
            String acceptEncoding, Receiver<byte[]> response) {
        lastExceptionMessage = null;
        try {
            return postInner(url, meta, timeout, reqmsg, acceptEncoding, response);
        } catch (SocketTimeoutException e) {
            return RESULT_TIMEOUT;
        } catch (MalformedURLException e) {
            return RESULT_WRONGURL;
        } catch (IOException e) {
            if (Log.isLoggable(LogUtility.TAG, Log.ERROR)) {
                Log.e(LogUtility.TAG, "Http IO error", e);
            }
            lastExceptionMessage = e.getMessage();
            return RESULT_NG;
        } catch (IllegalStateException e) {
            if (Log.isLoggable(LogUtility.TAG, Log.ERROR)) {
                Log.e(LogUtility.TAG, "State error", e);
            }
            lastExceptionMessage = e.getMessage();
            return RESULT_NG;
        }
    }

    /**
     * Checks the arguments, builds and sends the request, and then interprets the reply. The trace
     * exit id is -1 for invalid arguments and -2 when no body could be attached. Exceptions from
     * execute or from reading the body propagate to post.
     */
    private int postInner(String url, ReqmsgMetadata meta, int timeout, IDataBuffer reqmsg,
            String acceptEncoding, Receiver<byte[]> response) throws IOException,
            SocketTimeoutException, MalformedURLException, IllegalStateException {

        {
            final int logId = 0x2b0000;
            if (LogUtility.isLoggable()) LogUtility.enter(logId);

            if (!isValidPostArgs(url, meta, timeout, reqmsg, response)) {
                if (LogUtility.isLoggable()) LogUtility.leave(logId, -1);
                return RESULT_NG;
            }
        }

        int retval = RESULT_NG;

        lastResponseCode = -1;

        /*
         * execute http post
         */
        HttpPost httpPost = new HttpPost(url);
        setRequestHeader(httpPost, meta);
        // A false return means no entity was attached, so the request is abandoned with RESULT_NG
        // before anything is sent.
        if (!setRequestBodyData(httpPost, reqmsg, acceptEncoding)) {
            if (LogUtility.isLoggable()) LogUtility.leave(0x2b0000, -2);
            return RESULT_NG;
        }

        /*
         * set timeout to httpClient.
         */
        HttpParams params = httpClient.getParams();
        // Both values are in milliseconds, and 0 means no limit. isValidPostArgs accepts a timeout
        // of 0, so that case waits indefinitely.
        params.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, timeout);
        params.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, timeout);

        /*
         * post
         */
        HttpResponse httpResponse = httpClient.execute(httpPost);

        /*
         * analyze response
         */
        StatusLine statusLine = httpResponse.getStatusLine();
        // The Receiver is filled only when the result is RESULT_OK; otherwise response.value keeps
        // its previous contents.
        retval = getResponse(httpResponse, statusLine, response);

        {
            final int logId = 0x2b0000;
            if (LogUtility.isLoggable())
                LogUtility.leave(logId, RESULT_OK, String.format("%d", retval));
        }
        return retval;
    }

    /**
     * A missing status line returns RESULT_NG and leaves lastResponseCode at -1. Otherwise the
     * status is recorded whatever it is, and test mode decides which handler sees the reply.
     */
    private int getResponse(HttpResponse httpResponse, StatusLine statusLine, Receiver<byte[]> response)
            throws IOException {
        {
            final int logId = 0x2b0005;
            if (LogUtility.isLoggable()) LogUtility.enter(logId);
        }
        int retval;
        if (statusLine != null) {
            final int statusCode = statusLine.getStatusCode();
            // When the service reports test mode, a 418 reply may be a suspend signal instead of
            // an ordinary failure.
            if (service.isSuspendRequiredByTestMode()) {
                retval = getResponseInTestMode(httpResponse, statusCode, response);
            } else {
                retval = getResponse2(httpResponse, statusCode, response);
            }
            lastResponseCode = statusCode;
        } else {
            retval = RESULT_NG;
        }
        {
            final int logId = 0x2b0005;
            if (LogUtility.isLoggable()) LogUtility.leave(logId, RESULT_OK, String.format("%d", retval));
        }
        return retval;
    }

    /**
     * A 418 reply whose DEBUG header equals SUSPENDED has its body drained. It returns
     * RESULT_DONOT_SENDACK and calls service.sendTestContinueIntent. Any other 418 reply, and
     * every other status, goes to getResponse2, which gives RESULT_OK only for 200.
     */
    private int getResponseInTestMode(HttpResponse httpResponse, int statusCode,
            Receiver<byte[]> response) throws IOException {
        {
            final int logId = 0x2b0006;
            if (LogUtility.isLoggable()) LogUtility.enter(logId);
        }
        int retval;
        switch (statusCode) {
        case 418: {
            boolean isSuspend = isSuspendRequiredByServer(httpResponse);
            if (isSuspend) {
                // The entity is consumed so the shared client releases its connection before the
                // next execute.
                consumeEntity(httpResponse);
                retval = RESULT_DONOT_SENDACK;
                service.sendTestContinueIntent();
            } else {
                retval = getResponse2(httpResponse, statusCode, response);
            }
            break;
        }
        default:
            retval = getResponse2(httpResponse, statusCode, response);
            break;
        }
        {
            final int logId = 0x2b0006;
            if (LogUtility.isLoggable()) LogUtility.leave(logId, RESULT_OK, Integer.toString(retval));
        }
        return retval;
    }

    /**
     * A reply without an entity has nothing to drain, so a null entity is skipped.
     */
    private void consumeEntity(HttpResponse httpResponse) throws IOException {
        final HttpEntity httpEntity = httpResponse.getEntity();
        if (httpEntity != null) {
            httpEntity.consumeContent();
        }
    }

    /**
     * Only the last DEBUG header is checked when the header appears more than once. A missing
     * header means no suspend.
     */
    private boolean isSuspendRequiredByServer(HttpResponse httpResponse) {
        final Header header = httpResponse.getLastHeader("DEBUG");
        final boolean retval = (header == null) ? false : Utility.equalsString("SUSPENDED", header.getValue());
        return retval;
    }

    /**
     * For status 200, the body is read and the result depends on whether it could be decoded. Any
     * other status, for example 500, drains the body and returns RESULT_NG.
     */
    private int getResponse2(HttpResponse httpResponse, int statusCode, Receiver<byte[]> response)
            throws IOException {
        {
            final int logId = 0x2b0007;
            if (LogUtility.isLoggable()) LogUtility.enter(logId);
        }
        int retval;
        if (statusCode == 200) {
            if (getResponseBodyData(httpResponse, response)) {
                retval = RESULT_OK;
            } else {
                retval = RESULT_NG;
            }
        } else {
            consumeEntity(httpResponse);
            retval = RESULT_NG;
        }
        {
            final int logId = 0x2b0007;
            if (LogUtility.isLoggable()) LogUtility.leave(logId, RESULT_OK, Integer.toString(retval));
        }

        return retval;
    }

    /**
     * Stored headers are set first. The three derived headers are added only when the Bundle has
     * no entry under that exact key string.
     */
    private void setRequestHeader(HttpPost httpPost, ReqmsgMetadata meta) {
        for (String name: httpHeaders.keySet()) {
            final String value = httpHeaders.getString(name);
            httpPost.setHeader(name, value);
        }
        final String CONTENT_TYPE = "content-type";
        if (!httpHeaders.containsKey(CONTENT_TYPE)) {
            httpPost.setHeader(CONTENT_TYPE, meta.contentType);
        }
        final String ACCOUNT_TYPE = "X-Kii-AccountType";
        if (!httpHeaders.containsKey(ACCOUNT_TYPE)) {
            final String accountType = determineAccountType(meta.authUsername);
            httpPost.setHeader(ACCOUNT_TYPE, accountType);
        }
        final String ADDRESS = "X-Kii-Address";
        if (!httpHeaders.containsKey(ADDRESS)) {
            httpPost.setHeader(ADDRESS, meta.authUsername);
        }
    }

    /**
     * Order matters here: a value such as +1@x contains @ and is classed EMAIL even though it
     * starts with +. A null value, or any value that matches neither test, gets the third account
     * type.
     */
    private String determineAccountType(String authUsername) {
        final String retval;
        if (isEmailType(authUsername)) {
            retval = "EMAIL";
        } else if (isPhoneType(authUsername)) {
            retval = "PHONE";
        } else {
            retval = "KII_ID";
        }
        return retval;
    }

    private boolean isEmailType(String authUsername) {
        boolean retval
        = (authUsername != null) && authUsername.contains("@");
        return retval;
    }

    /**
     * String.matches must match the whole string, so +12345 matches, while +123-45 and a lone + do
     * not.
     */
    private boolean isPhoneType(String authUsername) {
        boolean retval
        = (authUsername != null) && authUsername.matches("^\\+\\d+");
        return retval;
    }

    /**
     * A missing entity returns false and leaves response.value untouched. A Content-Encoding
     * starting with gzip is decompressed, and no header means the bytes are read as they arrive.
     * Any other encoding, such as deflate, is logged and returns false, though the stream is still
     * closed.
     */
    private boolean getResponseBodyData(HttpResponse httpResponse, Receiver<byte[]> response)
            throws IOException, IllegalStateException {
        boolean retval;

        final HttpEntity httpEntity = httpResponse.getEntity();
        if (httpEntity == null) {
            return false;
        }

        retval = false;

        InputStream in = null;
        try {
            in = httpEntity.getContent();

            /*
             * Content-Encoding: only gzip is supported
             */
            Header contentEncoding = httpResponse.getLastHeader("Content-Encoding");
            if (contentEncoding != null) {
                // A prefix test is used, so any header value that starts with gzip is treated as
                // gzip.
                if (contentEncoding.getValue().startsWith("gzip")) {
                    GZIPInputStream gzipIn = new GZIPInputStream(in);
                    try {
                        response.value = Utility.toBytes(gzipIn);
                        retval = true;
                    } finally {
                        Utility.closeQuietly(gzipIn);
                    }
                } else {
                    if (Log.isLoggable(LogUtility.TAG, Log.ERROR)) {
                        Log.e(LogUtility.TAG, "Unknown Content-Encoding :" + contentEncoding.getValue());
                    }
                }
            } else {
                response.value = Utility.toBytes(in);
                retval = true;
            }
        } finally {
            Utility.closeQuietly(in);
        }

        return retval;
    }

    /**
     * A null acceptEncoding, or the value none, sends the raw bytes. A value starting with gzip
     * sends the compressed bytes and puts the same value in both Accept-Encoding and
     * Content-Encoding. Any other value is logged and the body goes out uncompressed. The method
     * returns false only when no body bytes remain.
     */
    private boolean setRequestBodyData(HttpPost httpPost, IDataBuffer reqmsg, String acceptEncoding)
            throws IOException {
        boolean retval = false;

        byte[] data = reqmsg.value;
        if (acceptEncoding != null && !"none".equals(acceptEncoding)) {
            if (acceptEncoding.startsWith("gzip")) {
                data = getGZIPCompressedData(reqmsg.value);
                if (data != null) {
                    // Accept-Encoding lets the server answer in gzip, which getResponseBodyData
                    // can decompress.
                    httpPost.setHeader("Accept-Encoding", acceptEncoding);
                    httpPost.setHeader("Content-Encoding", acceptEncoding);
                }
            } else {
                if (Log.isLoggable(LogUtility.TAG, Log.ERROR)) {
                    Log.e(LogUtility.TAG, "Unknown compression :" + acceptEncoding);
                }
            }
        }

        if (data != null) {
            HttpEntity httpEntity = new ByteArrayEntity(data);
            httpPost.setEntity(httpEntity);
            retval = true;
        }

        return retval;
    }

    /**
     * Closing the GZIP stream writes its trailer, so toByteArray runs after the finally block to
     * include it. Closing a ByteArrayOutputStream leaves its bytes readable.
     */
    private byte[] getGZIPCompressedData(byte[] value) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        GZIPOutputStream gzipOut = null;
        try {
            gzipOut = new GZIPOutputStream(out);
            gzipOut.write(value);
        } finally {
            Utility.closeQuietly(gzipOut);
            Utility.closeQuietly(out);
        }

        return out.toByteArray();
    }

    /**
     * Rejects, in this order and with trace exit ids 1 to 7: a null url, null meta, a negative
     * timeout, a null reqmsg, a null body, an empty body, or a null response. A timeout of 0 is
     * accepted.
     */
    private boolean isValidPostArgs(String url, ReqmsgMetadata meta, int timeout,
            IDataBuffer reqmsg, Receiver<byte[]> response) {
        {
            final int logId = 0x2b0002;
            if (LogUtility.isLoggable()) LogUtility.enter(logId);

            if (url == null) {
                if (LogUtility.isLoggable()) LogUtility.leave(logId, 1);
                return false;
            }

            if (meta == null) {
                if (LogUtility.isLoggable()) LogUtility.leave(logId, 2);
                return false;
            }

            if (timeout < 0) {
                if (LogUtility.isLoggable()) LogUtility.leave(logId, 3);
                return false;
            }

            if (reqmsg == null) {
                if (LogUtility.isLoggable()) LogUtility.leave(logId, 4);
                return false;
            }

            if (reqmsg.value == null) {
                if (LogUtility.isLoggable()) LogUtility.leave(logId, 5);
                return false;
            }

            if (reqmsg.value.length == 0) {
                if (LogUtility.isLoggable()) LogUtility.leave(logId, 6);
                return false;
            }

            if (response == null) {
                if (LogUtility.isLoggable()) LogUtility.leave(logId, 7);
                return false;
            }

            if (LogUtility.isLoggable()) LogUtility.leave(logId, RESULT_OK);
        }

        return true;
    }

    /**
     * URL parsing throws MalformedURLException for bad syntax, and openConnection does not connect
     * yet. setDoOutput(true) is required before sendMessage can call getOutputStream.
     */
    private HttpURLConnection getConnection(String urlStr, ReqmsgMetadata meta, int timeout)
            throws MalformedURLException, SocketTimeoutException, IOException {
        {
            final int logId = 0x2b0001;
            if (LogUtility.isLoggable()) LogUtility.enter(logId);
        }

        HttpURLConnection retval;
        URL url = new URL(urlStr);
        retval = (HttpURLConnection)url.openConnection();
        if (retval != null) {
            retval.setRequestMethod("POST");
            retval.setRequestProperty("content-type", meta.contentType);
            retval.setConnectTimeout(timeout);
            retval.setReadTimeout(timeout);
            retval.setDoOutput(true);
        }

        {
            final int logId = 0x2b0001;
            if (LogUtility.isLoggable())
                LogUtility.leave(logId, RESULT_OK, Boolean.toString((retval != null)));
        }

        return retval;
    }

    /**
     * The body is written and its stream closed before getResponseCode, which blocks until the
     * status line arrives. A read timeout here surfaces as SocketTimeoutException. A null
     * connection returns -1.
     */
    private int sendMessage(HttpURLConnection conn, IDataBuffer reqmsg)
            throws IOException {
        {
            final int logId = 0x2b0004;
            if (LogUtility.isLoggable()) LogUtility.enter(logId);
        }

        if (conn == null) {
            {
                final int outId = 1;
                if (LogUtility.isLoggable()) LogUtility.leave(0x2b0004, outId);
            }
            return -1;
        }

        OutputStream os = null;
        try {
            os = conn.getOutputStream();
            os.write(reqmsg.value);
        } finally {
            Utility.closeQuietly(os);
        }

        int retval = conn.getResponseCode();

        {
            final int logId = 0x2b0004;
            if (LogUtility.isLoggable())
                LogUtility.leave(logId, RESULT_OK, Integer.toString(retval));
        }

        return retval;
    }

    /**
     * Reads the reply in chunks of up to 1024 bytes until read returns -1. For example, a
     * 2500-byte body needs at least three reads. A null connection returns null.
     */
    private byte[] receiveMessage(HttpURLConnection conn) throws IOException {
        {
            final int logId = 0x2b0003;
            if (LogUtility.isLoggable()) LogUtility.enter(logId);
        }

        if (conn == null) {
            {
                final int outId = 1;
                if (LogUtility.isLoggable()) LogUtility.leave(0x2b0003, outId);
            }
            return null;
        }

        byte[] retval = null;
        ByteArrayOutputStream baos = null;
        InputStream is = null;
        try {
            baos = new ByteArrayOutputStream();
            is = conn.getInputStream();

            byte[] data = new byte[1024];
            for (int len = 0; (len = is.read(data)) != -1; len = 0) {
                baos.write(data, 0, len);
            }

            retval = baos.toByteArray();
        } finally {
            Utility.closeQuietly(is);

            Utility.closeQuietly(baos);
        }

        {
            final int logId = 0x2b0003;
            if (LogUtility.isLoggable())
                LogUtility.leave(logId, RESULT_OK, Boolean.toString((retval != null)));
        }
        return retval;
    }

    /**
     * Returns -1 when the latest call read no status line.
     */
    @Override
    public int getLastResponseCode() {
        return lastResponseCode;
    }

    @Override
    public String getLastExceptionMessage() {
        return lastExceptionMessage;
    }
}
