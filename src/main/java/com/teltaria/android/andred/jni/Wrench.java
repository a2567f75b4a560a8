/*
 * Holds the native handle as an int and builds one each of the five wrapper objects at
 * construction. Each wrapper receives this Wrench and reads pointer from it on every call, so all
 * of them share one handle.
 */
package com.teltaria.android.andred.jni;

public class Wrench {
	/**
	 * Public and mutable. Every wrapper reads it on each call, so reassigning it redirects all of
	 * them.
	 */
	public int pointer;
	private ISessionController mSessionController;
	private IRecordChangeLogger mRecordChangeLogger;
	private IRecordIOHandler mRecordIOHandler;
	private IRecordStateProvider mRecordStateProvider;
	private ITransportHandler mTransportHandler;
	
	/**
	 * The handle is stored before the wrappers are built, though they read it only later, at call
	 * time.
	 */
	public Wrench(int pWrench) {
		this.pointer = pWrench;
		mSessionController = new ISessionController(this);
		mRecordChangeLogger = new IRecordChangeLogger(this);
		mRecordIOHandler = new IRecordIOHandler(this);
		mRecordStateProvider = new IRecordStateProvider(this);
		mTransportHandler = new ITransportHandler(this);
	}
	
	public ISessionController getSessionController() {
		return this.mSessionController;
	}
	
	public IRecordChangeLogger getRecordChangeLogger() {
		return this.mRecordChangeLogger;
	}
	
	public IRecordIOHandler getRecordIOHandler() {
		return this.mRecordIOHandler;
	}
	
	public IRecordStateProvider getRecordStateProvider() {
		return this.mRecordStateProvider;
	}
	
	public ITransportHandler getTransportHandler() {
		return this.mTransportHandler;
	}
}
