/*
 * Bundles the four callback objects the native side needs, each wrapped in its logging and timing
 * counterpart from this package. The constructor builds every wrapper once, and the getters return
 * those wrappers rather than the objects passed in, so calls made through them are logged and
 * timed.
 */
package com.teltaria.android.andred.jni.impl;

import com.teltaria.android.andred.jni.IApplicationSpecific;
import com.teltaria.android.andred.jni.IQueueListener;
import com.teltaria.android.andred.jni.IRecordIOProvider;
import com.teltaria.android.andred.jni.ISessionListener;
import com.teltaria.android.andred.jni.ITransportProvider;

public class ApplicationSpecificImpl implements IApplicationSpecific {

	private IQueueListener mQueueListener;
	private IRecordIOProvider mRecordIOProvider;
	private ISessionListener mSessionListener;
	private ITransportProvider mTransportProvider;

	/**
	 * Each wrapper constructor calls a native method, so the library that provides it must already
	 * be loaded before this runs.
	 */
	public ApplicationSpecificImpl(IRecordIOProvider recordIOProvider,
			ISessionListener sessionListener,
			ITransportProvider transportProvider, IQueueListener queueListener) {
		mSessionListener = new SessionListenerImpl(sessionListener);
		mRecordIOProvider = new RecordIOProviderImpl(recordIOProvider);
		mTransportProvider = new TransportProviderImpl(transportProvider);
		mQueueListener = new QueueListenerImpl(queueListener);
	}

	public IQueueListener getQueueListener() {
		return mQueueListener;
	}

	public IRecordIOProvider getRecordIOProvider() {
		return mRecordIOProvider;
	}

	public ISessionListener getSessionListener() {
		return mSessionListener;
	}

	public ITransportProvider getTransportProvider() {
		return mTransportProvider;
	}
}
