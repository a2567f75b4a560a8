/*
 * Runs a ContinueSessionTask and, only when it returns value 0, asks the shared engine executor,
 * if one exists, to run its suspended tasks; the continue result is returned unchanged either way.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.PFSEngineThreadExecutor;

import java.util.concurrent.Callable;

public final class RevertSuspendedTask implements Callable<Result> {
	private final ContinueSessionTask task;

	public RevertSuspendedTask(ContinueSessionTask task) {
		this.task = task;
	}

	@Override
	public Result call() throws Exception {
		final Result retval = task.call();
		if (retval.value == 0) {
			final PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
			if (exec != null) {
				exec.execSuspendedTasks();
			}
		}
		return retval;
	}

}
