/*
 * Decorates an IHttpClient so that post runs between TimeLogger.resumeHttpTime and
 * TimeLogger.suspendHttpTime, while getLastResponseCode and getLastExceptionMessage pass straight
 * through untimed. Because it implements the same interface, it can stand in wherever the wrapped
 * client is used.
 */
package com.teltaria.android.pfscsdk.impl.measure;

import com.teltaria.android.andred.jni.IDataBuffer;
import com.teltaria.android.andred.jni.data.ReqmsgMetadata;
import com.teltaria.android.pfscsdk.impl.IHttpClient;
import com.teltaria.android.pfscsdk.impl.Receiver;

public final class HttpClientWrapper implements IHttpClient {
	/**
	 * The client that all three methods forward to, fixed at construction.
	 */
	private final IHttpClient client;

	public HttpClientWrapper(IHttpClient client) {
		this.client = client;
	}
	@Override
	public int post(String path, ReqmsgMetadata metadata, int timeoutSec,
			IDataBuffer reqmsg, String twoCharsCompressionName,
			Receiver<byte[]> receiver) {
		TimeLogger.resumeHttpTime();
		int retval = client.post(path, metadata, timeoutSec, reqmsg, twoCharsCompressionName, receiver);
		TimeLogger.suspendHttpTime();
		return retval;
	}

	@Override
	public int getLastResponseCode() {
		return client.getLastResponseCode();
	}

	@Override
	public String getLastExceptionMessage() {
		return client.getLastExceptionMessage();
	}

}
