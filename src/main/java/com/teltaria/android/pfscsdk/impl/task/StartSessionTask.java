/*
 * Starts a sync session from a parameter set and an array of SyncProfile entries, as a Callable.
 * call() returns a Result of -2147483647 if the controller, the parameter or the profile array is
 * null. Otherwise it returns the controller's startSession result. A successful start also resets
 * the executor's list of suspended tasks.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.data.SyncParam;
import com.teltaria.android.andred.jni.data.SyncProfile;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.PFSEngineThreadExecutor;
import com.teltaria.android.pfscsdk.impl.measure.ISessionController;

import java.util.concurrent.Callable;

public class StartSessionTask implements Callable<Result> {
	private final ISessionController sessionController;
	private final SyncParam syncParam;
	private final SyncProfile[] syncProfiles;

	public StartSessionTask(ISessionController sessionController, SyncParam syncParam, SyncProfile[] syncProfiles) {
		this.sessionController = sessionController;
		this.syncParam = syncParam;
		this.syncProfiles = syncProfiles;
	}

	@Override
	public Result call() throws Exception {
		final int method_id = 0x00070000;
		if (LogUtility.isLoggable()) { LogUtility.enter(method_id); }
		if (sessionController == null) {
			if (LogUtility.isLoggable()) { LogUtility.leave(method_id, +0); }
			return new Result(-2147483647);
		}
		if (syncParam == null) {
			if (LogUtility.isLoggable()) { LogUtility.leave(method_id, +1); }
			return new Result(-2147483647);
		}
		if (syncProfiles == null) {
			if (LogUtility.isLoggable()) { LogUtility.leave(method_id, +2); }
			return new Result(-2147483647);
		}

		Result r = sessionController.startSession(syncParam, syncProfiles);
		// Only a start with value 0 clears the shared executor's suspended tasks, so a failed
		// start leaves that list as it was. The getInstance() null check skips the step when no
		// executor exists, and the session result is returned either way.
		if (r.value == 0) {
			final PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
			if (exec != null) {
				exec.clearSuspendedTasks();
			}
		}
		if (LogUtility.isLoggable()) { LogUtility.leave(method_id, +3); }
		return r;
	}

}
