/*
 * Wraps the engine's transport handler so that the service's acknowledgements of a sent request
 * message and a received response message run between
 * TimeLogger.suspendServiceTimeAndResumeEngineTime and
 * TimeLogger.resumeServiceTimeAndSuspendEngineTime. Each method forwards its RequestToken,
 * TransportResult and message data or token unchanged and returns the engine's Result.
 */
package com.teltaria.android.pfscsdk.impl.measure;

import com.teltaria.android.andred.jni.IDataBuffer;
import com.teltaria.android.andred.jni.data.RequestToken;
import com.teltaria.android.andred.jni.data.RespmsgToken;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.andred.jni.enums.TransportResult;

public final class ITransportHandler {
	/**
	 * The type is written fully qualified because this class's own name hides the engine interface
	 * ITransportHandler.
	 */
	private final com.teltaria.android.andred.jni.ITransportHandler handler;

	public ITransportHandler(com.teltaria.android.andred.jni.ITransportHandler handler) {
		this.handler = handler;
	}
	/**
	 * The respmsg buffer is handed over as is, together with the transport outcome for the given
	 * request.
	 */
	public Result ackReceiveRespmsg(RequestToken requestToken, TransportResult transportResult,
			IDataBuffer respmsg) {
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
		Result retval = handler.ackReceiveRespmsg(requestToken, transportResult, respmsg);
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		return retval;
	}
	public Result ackSendReqmsg(RequestToken requestToken, TransportResult transportResult,
			RespmsgToken respmsgToken) {
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
		Result retval = handler.ackSendReqmsg(requestToken, transportResult, respmsgToken);
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		return retval;
	}
}
