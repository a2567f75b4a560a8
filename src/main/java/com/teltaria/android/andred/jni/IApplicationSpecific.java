/*
 * Interface returning four application callbacks: session listener, record-IO provider, transport
 * provider and queue listener.
 */
package com.teltaria.android.andred.jni;

public interface IApplicationSpecific {
	ISessionListener getSessionListener();
	IRecordIOProvider getRecordIOProvider();
	ITransportProvider getTransportProvider();
	IQueueListener getQueueListener();
}
