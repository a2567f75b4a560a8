/*
 * Resets a set of records, identified by Luid, in one store, as a Callable. If the logger, the
 * luids array, the reset type or the results vector is null, it returns Result(-2147418111)
 * without calling anything. Otherwise it returns Result(0) once resetRecords has been called.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.data.ResultVec;
import com.teltaria.android.andred.jni.enums.ResetType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.measure.IRecordChangeLogger;

import java.util.concurrent.Callable;

public final class ResetRecordsTask implements Callable<Result> {
	private final IRecordChangeLogger recordChangeLogger;
	private final int storeId;
	private final Luid[] luids;
	private final ResetType resetType;
	private final boolean force;
	/**
	 * Owned by the caller and passed straight to resetRecords; this class never reads it and only
	 * refuses to run when it is null.
	 */
	private final ResultVec results;

	public ResetRecordsTask(IRecordChangeLogger recordChangeLogger, int storeId, Luid[] luids, ResetType resetType,
		boolean force, ResultVec results) {
		this.recordChangeLogger = recordChangeLogger;
		this.storeId = storeId;
		this.luids = luids;
		this.resetType = resetType;
		this.force = force;
		this.results = results;
	}

	@Override
	public Result call() throws Exception {
		if (LogUtility.isLoggable()) { LogUtility.enter(0x00370000); }
		if (recordChangeLogger == null) {
			if (LogUtility.isLoggable()) { LogUtility.leave(0x00370000, -1); }
			return new Result(-2147418111);
		}
		if (luids == null) {
			if (LogUtility.isLoggable()) { LogUtility.leave(0x00370000, -2); }
			return new Result(-2147418111);
		}
		if (resetType == null) {
			if (LogUtility.isLoggable()) { LogUtility.leave(0x00370000, -3); }
			return new Result(-2147418111);
		}
		if (results == null) {
			if (LogUtility.isLoggable()) { LogUtility.leave(0x00370000, -4); }
			return new Result(-2147418111);
		}

		// No value from resetRecords is used, so Result(0) follows whenever all four checks pass.
		recordChangeLogger.resetRecords(storeId, luids, resetType, force, results);

		if (LogUtility.isLoggable()) { LogUtility.leave(0x00370000, 0); }
		return new Result(0);
	}

}
