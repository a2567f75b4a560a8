/*
 * Stops the current session with a given stop type through the session controller, as a Callable.
 * A null controller or stop type returns a Result of -2147483647 without a call; otherwise the
 * controller's result is returned. SuspendableTask builds one of these with stop type value 2 and
 * runs it synchronously when a wrapped task returns an unhandled value.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.andred.jni.enums.StopType;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.measure.ISessionController;

import java.util.concurrent.Callable;

public class StopSessionTask implements Callable<Result> {
	private final ISessionController sessionController;
	private final StopType stopType;

	public StopSessionTask(ISessionController sessionController, StopType stopType) {
		this.sessionController = sessionController;
		this.stopType = stopType;
	}

	@Override
	public Result call() throws Exception {
		final int method_id = 0x000A0000;
		if (LogUtility.isLoggable()) { LogUtility.enter(method_id); }
		if (sessionController == null) {
			if (LogUtility.isLoggable()) { LogUtility.leave(method_id, +0); }
			return new Result(-2147483647);
		}
		if (stopType == null) {
			if (LogUtility.isLoggable()) { LogUtility.leave(method_id, +1); }
			return new Result(-2147483647);
		}

		Result r = sessionController.stopSession(stopType);

		if (LogUtility.isLoggable()) { LogUtility.leave(method_id, +2); }
		return r;
	}

}
