/*
 * Forwards queue bracketing callbacks to an optional listener while holding one mutex from each
 * begin call to its matching end call. Queuing and dequeuing share mMutex, so a queuing bracket
 * and a dequeuing bracket contend for the same lock. Each begin must be paired with its own end.
 * The listener's begin callback runs while the lock is held, and its end callback runs after the
 * lock is released.
 */
package com.teltaria.android.andred.jni.impl;

import com.teltaria.android.andred.AndredLog;
import com.teltaria.android.andred.jni.IQueueListener;
import com.teltaria.android.andred.jni.Mutex;
import com.teltaria.android.andred.jni.enums.Result;

public class QueueListenerImpl implements IQueueListener {

	private int mJNIEnvPointer;
	private Mutex mMutex;
	/**
	 * May be null; each callback then skips delegation and returns the new Result(0) it built.
	 */
	private IQueueListener listner = null;

	public QueueListenerImpl(IQueueListener listner) {
		mMutex = new Mutex();
		mJNIEnvPointer = getJNIEnvPointer();

		this.listner = listner;
	}

	private int getJNIEnvPointer() {
		return _getJNIEnvPointer();
	}

	private native int _getJNIEnvPointer();

	@Override
	public Result catchBeginDequeuing() {
		if (AndredLog.isEnable()) {
			AndredLog.fin(new Object[] { null });
		}

		// held until catchEndDequeuing
		mMutex.lock();
		Result result = new Result(0);

		if (listner != null) {
			result = listner.catchBeginDequeuing();
		}

		if (AndredLog.isEnable()) {
			AndredLog.fout(result);
		}

		return result;
	}

	@Override
	public Result catchBeginQueuing() {
		if (AndredLog.isEnable()) {
			AndredLog.fin(new Object[] { null });
		}

		// held until catchEndQueuing
		mMutex.lock();
		Result result = new Result(0);

		if (listner != null) {
			result = listner.catchBeginQueuing();
		}

		if (AndredLog.isEnable()) {
			AndredLog.fout(result);
		}

		return result;
	}

	@Override
	public Result catchEndDequeuing() {
		if (AndredLog.isEnable()) {
			AndredLog.fin(new Object[] { null });
		}

		// The lock is released before delegating, so the listener's end callback runs outside the
		// lock.
		mMutex.unlock();
		Result result = new Result(0);

		if (listner != null) {
			result = listner.catchEndDequeuing();
		}

		if (AndredLog.isEnable()) {
			AndredLog.fout(result);
		}

		return result;
	}

	@Override
	public Result catchEndQueuing() {
		if (AndredLog.isEnable()) {
			AndredLog.fin(new Object[] { null });
		}

		mMutex.unlock();
		Result result = new Result(0);

		if (listner != null) {
			result = listner.catchEndQueuing();
		}

		if (AndredLog.isEnable()) {
			AndredLog.fout(result);
		}

		return result;
	}

}
