/*
 * Resets one data store through the record change logger, narrowed by a vector of property
 * conditions and a reset type, as a Callable. The logger, filters and reset type are checked for
 * null in that order, and the first miss returns a Result of -2147483647. The int storeId is
 * passed on without any check.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.data.PropertyConditionVec;
import com.teltaria.android.andred.jni.enums.ResetType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.measure.IRecordChangeLogger;

import java.util.concurrent.Callable;

public class ResetDatastoreTask implements Callable<Result> {
	private final IRecordChangeLogger recordChangeLogger;
	private final int storeId;
	private final PropertyConditionVec filters;
	private final ResetType resetType;

	public ResetDatastoreTask(IRecordChangeLogger recordChangeLogger, int storeId, PropertyConditionVec filters, ResetType resetType) {
		this.recordChangeLogger = recordChangeLogger;
		this.storeId = storeId;
		this.filters = filters;
		this.resetType = resetType;
	}

	@Override
	public Result call() throws Exception {
		final int method_id = 0x00150000;
		if (LogUtility.isLoggable()) { LogUtility.enter(method_id); }
		// Leave codes +0, +1 and +2 name the check that failed in the trace, and +3 marks a
		// completed call; the caller cannot tell the failures apart from the Result.
		if (recordChangeLogger == null) {
			if (LogUtility.isLoggable()) { LogUtility.leave(method_id, +0); }
			return new Result(-2147483647);
		}
		if (filters == null) {
			if (LogUtility.isLoggable()) { LogUtility.leave(method_id, +1); }
			return new Result(-2147483647);
		}
		if (resetType == null) {
			if (LogUtility.isLoggable()) { LogUtility.leave(method_id, +2); }
			return new Result(-2147483647);
		}

		Result r = recordChangeLogger.resetDatastore(storeId, filters, resetType);

		if (LogUtility.isLoggable()) { LogUtility.leave(method_id, +3); }
		return r;
	}

}
