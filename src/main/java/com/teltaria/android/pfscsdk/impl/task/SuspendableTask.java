/*
 * Wraps another Result task, runs it on the calling thread and reacts to its value. Zero passes
 * through, and the value logged as SESSION_NOTFOUND is only logged. The value logged as
 * SESSION_PAUSED queues the wrapped task on the shared executor for later. Any other value stops
 * the session. The wrapped task's Result is returned unchanged in every case.
 */
package com.teltaria.android.pfscsdk.impl.task;

import android.util.Log;

import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.andred.jni.enums.StopType;
import com.teltaria.android.pfscsdk.impl.PFSEngineThreadExecutor;

import java.util.concurrent.Callable;

public final class SuspendableTask implements Callable<Result> {
	private final Callable<Result> task;

	public SuspendableTask(Callable<Result> task) {
		this.task = task;
	}

	@Override
	public Result call() throws Exception {
		final Result retval = this.task.call();
		PFSEngineThreadExecutor exec = null;
		switch (retval.value) {
		case 0:
			break;
		case -2147287039:
			if (Log.isLoggable("PFSCSDK", Log.INFO)) {
				Log.i( "PFSCSDK", String.format("ack(Task:%s) returned SESSION_NOTFOUND", task.getClass().getName()));
			}
			break;
		case -2147287037:
			exec = PFSEngineThreadExecutor.getInstance();
			if (exec != null) {
				exec.appendSuspendedTask(task);
			}
			if (Log.isLoggable("PFSCSDK", Log.INFO)) {
				Log.i( "PFSCSDK", String.format("ack(Task:%s) returned SESSION_PAUSED", task.getClass().getName()));
			}
			break;
		// Any other value, including unknown ones, runs a StopSessionTask with stop type value 2
		// synchronously. Success sets the executor's isStoppedAutomatically flag, failure only
		// logs an error, and nothing happens when the executor or its engine is missing.
		default:
			exec = PFSEngineThreadExecutor.getInstance();
			if (exec != null && exec.pfsEngine != null) {
				StopType type = new StopType();
				type.value = 2;
				// This local task shadows the field, which is why the log lines below use
				// this.task to name the wrapped task.
				StopSessionTask task = new StopSessionTask(exec.pfsEngine.getSessionController(), type);
				Result r = exec.executeSynchronously(task);
				if (r.value == 0) {
					exec.isStoppedAutomatically = true;
					if (Log.isLoggable("PFSCSDK", Log.ERROR)) {
						Log.e( "PFSCSDK", String.format("StopSession by ack(Result: %x, Task:%s)", retval.value, this.task.getClass().getName()));
					}
				} else {
					if (Log.isLoggable("PFSCSDK", Log.ERROR)) {
						Log.e( "PFSCSDK", String.format("StopSession failed by ack(Result: %x, Task:%s)", retval.value, this.task.getClass().getName()));
					}
				}
			}
			break;
		}
		return retval;
	}

}
