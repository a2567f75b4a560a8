/*
 * Runs a task while a timeout task is scheduled on the given executor with recordIOAckTimeout as
 * its delay, and cancels that timeout once the task returns. With a null executor or task, call()
 * returns null without running anything. With a null timeoutTask, the task simply runs with no
 * timeout around it.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.PFSEngineThreadExecutor;

import java.util.concurrent.Callable;

public final class TaskWithTimeout<T1, T2> implements Callable<T1> {
	private PFSEngineThreadExecutor executor;
	private Callable<T1> task;
	private Callable<T2> timeoutTask;
	private long recordIOAckTimeout;

	public TaskWithTimeout(PFSEngineThreadExecutor executor, Callable<T1> task, Callable<T2> timeoutTask, long recordIOAckTimeout) {
		this.executor = executor;
		this.task = task;
		this.timeoutTask = timeoutTask;
		this.recordIOAckTimeout = recordIOAckTimeout;
	}

	@Override
	public T1 call() throws Exception {
		if (LogUtility.isLoggable()) { LogUtility.enter(0x002A0000); }
		if (!isValidCallArgs(executor, task)) {
			if (LogUtility.isLoggable()) { LogUtility.leave(0x002A0000, 0); }
			return null;
		}
		// Scheduling and canchelTimeout are both guarded by the same non-null check, so a timeout
		// is only cancelled when this call scheduled one.
		if (timeoutTask != null) {
			executor.scheduleTimeout(timeoutTask, this.recordIOAckTimeout);
		}
		T1 retval = task.call();
		if (timeoutTask != null) {
			executor.canchelTimeout();
		}
		if (LogUtility.isLoggable()) { LogUtility.leave(0x002A0000, 1); }
		return retval;
	}

	private boolean isValidCallArgs(PFSEngineThreadExecutor executor, Callable<T1> task) {
		if (LogUtility.isLoggable()) { LogUtility.enter(0x002A0001); }
		if (executor == null) {
			if (LogUtility.isLoggable()) { LogUtility.leave(0x002A0001, 1); }
			return false;
		}
		if (task == null) {
			if (LogUtility.isLoggable()) { LogUtility.leave(0x002A0001, 2); }
			return false;
		}
		if (LogUtility.isLoggable()) { LogUtility.leave(0x002A0001, 0); }
		return true;
	}
	
}
