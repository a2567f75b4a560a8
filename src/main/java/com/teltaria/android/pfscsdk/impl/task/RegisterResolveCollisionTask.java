/*
 * Wraps one collision-summary registration in a Callable so it can be handed to an executor.
 * call() checks the logger and summary and, if either is null, returns a Result of -2147483647
 * without calling anything. Otherwise it returns whatever the logger's registerResolveCollision
 * gives for the stored store id and summary.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.data.ResolveCollisionSummary;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.measure.IRecordChangeLogger;

import java.util.concurrent.Callable;

public class RegisterResolveCollisionTask implements Callable<Result> {
	private final IRecordChangeLogger recordChangeLogger;
	private final int storeId;
	private final ResolveCollisionSummary summary;

	public RegisterResolveCollisionTask(IRecordChangeLogger recordChangeLogger, int storeId, ResolveCollisionSummary summary) {
		this.recordChangeLogger = recordChangeLogger;
		this.storeId = storeId;
		this.summary = summary;
	}

	@Override
	public Result call() throws Exception {
		if (LogUtility.isLoggable()) { LogUtility.enter(0x003C0000); }
		// The leave codes -1 and -2 only tell the trace which null check ended the call, while 0
		// marks the normal path; the returned Result is the same for both failures.
		if (recordChangeLogger == null) {
			if (LogUtility.isLoggable()) { LogUtility.leave(0x003C0000, -1); }
			return new Result(-2147483647);
		}
		if (summary == null) {
			if (LogUtility.isLoggable()) { LogUtility.leave(0x003C0000, -2); }
			return new Result(-2147483647);
		}

		Result r = recordChangeLogger.registerResolveCollision(storeId, summary);

		if (LogUtility.isLoggable()) { LogUtility.leave(0x003C0000, 0); }
		return r;
	}

}
