/*
 * Checks one record's state on a background thread by handing a store id, record luid, index array
 * and RecordStatus to IRecordStateProvider.checkRecord. call() checks the reference fields in the
 * order provider, luid, indexes, status. If one is null it returns Result(-2147483647) without
 * touching the provider and logs leave code 0 to 3, which shows in the log which field was
 * missing. When all are present it logs code 4 and returns the provider's result unchanged.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.data.RecordStatus;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.measure.IRecordStateProvider;

import java.util.concurrent.Callable;

public class CheckRecordTask implements Callable<Result> {
	private final IRecordStateProvider recordStateProvider;
	private final int storeId;
	private final Luid luid;
	private final int[] indexes;
	private final RecordStatus recordStatus;
	
	public CheckRecordTask(IRecordStateProvider irsp, int storeId, Luid luid, int[] indexes, RecordStatus status) {
		this.recordStateProvider = irsp;
		this.storeId = storeId;
		this.luid = luid;
		this.indexes = indexes;
		this.recordStatus = status;
	}

	public Result call() throws Exception {
		final int methodId = 1441792;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(methodId);
		}
		
		if (this.recordStateProvider == null) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(methodId, 0);
			}
			return new Result(-2147483647);
		}
		
		if (this.luid == null) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(methodId, 1);
			}
			return new Result(-2147483647);
		}
		
		// For example, with a valid provider and luid but indexes null, the first two checks pass
		// and this one fails, so leave code 2 is logged and Result(-2147483647) is returned.
		if (this.indexes == null) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(methodId, 2);
			}
			return new Result(-2147483647);
		}
		
		if (this.recordStatus == null) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(methodId, 3);
			}
			return new Result(-2147483647);
		}
		
		// storeId is a primitive and is never range-checked, so any int, including a negative one,
		// is forwarded as given.
		Result r = this.recordStateProvider.checkRecord(this.storeId, this.luid, this.indexes, this.recordStatus);
		
		if (LogUtility.isLoggable()) {
			LogUtility.leave(methodId, 4);
		}

		return r;
	}
}
