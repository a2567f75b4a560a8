/*
 * Declares the contract for posting a request body and receiving the reply bytes. It also defines
 * the integer result codes that post returns and accessors for the last call's status and
 * exception message.
 */
package com.teltaria.android.pfscsdk.impl;

import com.teltaria.android.andred.jni.IDataBuffer;
import com.teltaria.android.andred.jni.data.ReqmsgMetadata;

public interface IHttpClient {
    static final int RESULT_OK = 0;
    static final int RESULT_NG = 1;
    static final int RESULT_TIMEOUT = 2;
    static final int RESULT_WRONGURL = 3;
    static final int RESULT_DONOT_SENDACK = 4;

    int post(String url, ReqmsgMetadata meta, int timeout,
            IDataBuffer reqmsg, String acceptEncoding, final Receiver<byte[]> response);

    int getLastResponseCode();

    String getLastExceptionMessage();
}
