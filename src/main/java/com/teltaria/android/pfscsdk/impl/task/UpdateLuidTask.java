/*
 * Replaces one record's Luid with another inside a store through the record change logger, as a
 * Callable. A null logger, old Luid or new Luid returns a Result of -2147483647 without a call,
 * leaving with trace codes 1, 2 and 3 respectively. Otherwise the logger's updateLuid result is
 * returned with trace code 0.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.measure.IRecordChangeLogger;

import java.util.concurrent.Callable;

public class UpdateLuidTask implements Callable<Result> {
	private final IRecordChangeLogger recordChangeLogger;
	private final int storeId;
	private final Luid oldLuid;
	private final Luid newLuid;

	public UpdateLuidTask(IRecordChangeLogger recordChangeLogger, int storeId, Luid oldLuid, Luid newLuid) {
		this.recordChangeLogger = recordChangeLogger;
		this.storeId = storeId;
		this.oldLuid = oldLuid;
		this.newLuid = newLuid;
	}

	@Override
	public Result call() throws Exception {
		if (LogUtility.isLoggable()) { LogUtility.enter(0x004A0000); }
		if (recordChangeLogger == null) {
			if (LogUtility.isLoggable()) { LogUtility.leave(0x004A0000, 1); }
			return new Result(-2147483647);
		}
		if (oldLuid == null) {
			if (LogUtility.isLoggable()) { LogUtility.leave(0x004A0000, 2); }
			return new Result(-2147483647);
		}
		if (newLuid == null) {
			if (LogUtility.isLoggable()) { LogUtility.leave(0x004A0000, 3); }
			return new Result(-2147483647);
		}

		Result r = recordChangeLogger.updateLuid(storeId, oldLuid, newLuid);

		if (LogUtility.isLoggable()) { LogUtility.leave(0x004A0000, 0); }
		return r;
	}

}
