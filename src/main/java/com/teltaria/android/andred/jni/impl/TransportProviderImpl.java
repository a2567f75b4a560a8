/*
 * Wraps the application's transport so that each request send is measured on the communication
 * stop watch while the main stop watch is suspended. Receiving a response only suspends and
 * resumes the main watch. The communication watch started and stopped here is the one that
 * SessionListenerImpl.catchEndSession logs.
 */
package com.teltaria.android.andred.jni.impl;

import com.teltaria.android.andred.AndredLog;
import com.teltaria.android.andred.jni.IDataBuffer;
import com.teltaria.android.andred.jni.ITransportProvider;
import com.teltaria.android.andred.jni.data.ReqmsgMetadata;
import com.teltaria.android.andred.jni.data.RequestToken;
import com.teltaria.android.andred.jni.data.RespmsgToken;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.andred.util.StopWatch;

/**
 * ITransportProvider wrapper that logs each call and keeps the main and
 * communication stop watches up to date.
 */
public class TransportProviderImpl implements ITransportProvider {

	public static final String TAG = TransportProviderImpl.class.getSimpleName();

	/**
	 * Not null-checked; both methods call it directly.
	 */
	private ITransportProvider provier;
	
	private int mJNIEnvPointer;

	public TransportProviderImpl(ITransportProvider provier) {
		super();
		this.provier = provier;

		mJNIEnvPointer = getJNIEnvPointer();
	}

	private int getJNIEnvPointer() {
		return _getJNIEnvPointer();
	}

	private native int _getJNIEnvPointer();

	@Override
	public Result receiveRespmsg(RequestToken requestToken,
			RespmsgToken respmsgToken) {

		final StopWatch w = AndredLog.getMainStopWatch();
		w.suspend();

		if (AndredLog.isEnable()) {
			AndredLog.fin(requestToken, respmsgToken);
		}

		// Response receipt is not added to the communication watch; it is only excluded from the
		// main one.
		Result result = provier.receiveRespmsg(requestToken, respmsgToken);
		
		if(AndredLog.isEnable()){
			AndredLog.fout(result);
		}
		
		w.resume();
		
		return result;
	}

	@Override
	public Result sendReqmsg(RequestToken requestToken, String url,
			ReqmsgMetadata reqmsgMetadata, IDataBuffer dataBuffer) {

		final StopWatch w = AndredLog.getMainStopWatch();
		final StopWatch wComm = AndredLog.getCommStopWatch();
		w.suspend();
		// Started after the main watch is suspended, so the communication span covers only the
		// logged send; it is stopped after the main watch resumes, in the mirrored order below.
		wComm.start();

		if (AndredLog.isEnable()) {
			AndredLog.fin(requestToken, url, reqmsgMetadata, dataBuffer);
		}

		Result result = provier.sendReqmsg(requestToken, url,
				reqmsgMetadata, dataBuffer);
		
		if(AndredLog.isEnable()){
			AndredLog.fout(result);
		}
		
		w.resume();
		wComm.stop();
		
		return result;
	}

}
