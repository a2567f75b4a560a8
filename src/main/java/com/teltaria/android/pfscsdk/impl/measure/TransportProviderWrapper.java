/*
 * Wraps an ITransportProvider so that sending request messages and receiving responses count as
 * service time. Each method resumes service and suspends engine, delegates with the arguments
 * unchanged, then reverses the swap before returning the wrapped Result.
 */
package com.teltaria.android.pfscsdk.impl.measure;

import com.teltaria.android.andred.jni.IDataBuffer;
import com.teltaria.android.andred.jni.ITransportProvider;
import com.teltaria.android.andred.jni.data.ReqmsgMetadata;
import com.teltaria.android.andred.jni.data.RequestToken;
import com.teltaria.android.andred.jni.data.RespmsgToken;
import com.teltaria.android.andred.jni.enums.Result;

/**
 * The Class TransportProviderWrapper - measures the service time spent in the wrapped provider.
 *
 */
public class TransportProviderWrapper implements ITransportProvider {
	
	/** The provider. */
	private ITransportProvider provider;

	/**
	 * Instantiates a new transport provider wrapper.
	 *
	 * @param transportProvider the transport provider
	 */
	public TransportProviderWrapper(ITransportProvider transportProvider) {
		// The provider is called without a null check.
		this.provider = transportProvider;
	}
	
	/* (non-Javadoc)
	 * @see com.teltaria.android.andred.jni.ITransportProvider#receiveRespmsg(com.teltaria.android.andred.jni.data.RequestToken, com.teltaria.android.andred.jni.data.RespmsgToken)
	 */
	public Result receiveRespmsg(RequestToken requestToken,
			RespmsgToken respmsgToken) {
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		
		Result retval = provider.receiveRespmsg(requestToken, respmsgToken);
		
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
		return retval;
	}

	/* (non-Javadoc)
	 * @see com.teltaria.android.andred.jni.ITransportProvider#sendReqmsg(com.teltaria.android.andred.jni.data.RequestToken, java.lang.String, com.teltaria.android.andred.jni.data.ReqmsgMetadata, com.teltaria.android.andred.jni.IDataBuffer)
	 */
	public Result sendReqmsg(RequestToken token, 
			String serverUri,
			ReqmsgMetadata metadata,
			IDataBuffer reqmsg) {
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		
		// Http time inside the send is counted separately only through TimeLogger.resumeHttpTime
		// and suspendHttpTime. When it is counted, it falls inside this service interval, and
		// getServiceTimeString subtracts it.
		Result retval = provider.sendReqmsg(token, serverUri, metadata, reqmsg);
		
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
		return retval;
	}
}
