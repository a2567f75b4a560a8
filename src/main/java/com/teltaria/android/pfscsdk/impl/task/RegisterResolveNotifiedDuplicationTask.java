/*
 * Registers how a notified duplication is resolved, given the failed-register info and a
 * resolution type, as a Callable. call() asks isValidCallArgs whether the logger, info and type
 * are all non-null. If they are, it returns the logger's result; otherwise it returns a Result of
 * -2147483647 without calling the logger. In both cases the result string is traced on leave.
 */
package com.teltaria.android.pfscsdk.impl.task;

import android.util.Log;

import com.teltaria.android.andred.jni.data.FailedRegisterInfo;
import com.teltaria.android.andred.jni.enums.ResolveDuplicationType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.Utility;
import com.teltaria.android.pfscsdk.impl.measure.IRecordChangeLogger;

import java.util.concurrent.Callable;

public final class RegisterResolveNotifiedDuplicationTask implements Callable<Result> {
	private final FailedRegisterInfo info;
	private final ResolveDuplicationType type;
	private final IRecordChangeLogger recordChangeLogger;

	public RegisterResolveNotifiedDuplicationTask(IRecordChangeLogger recordChangeLogger, FailedRegisterInfo info, ResolveDuplicationType type) {
		this.recordChangeLogger = recordChangeLogger;
		this.info = info;
		this.type = type;
	}

	@Override
	public Result call() throws Exception {
		if (LogUtility.isLoggable()) { LogUtility.enter(0x003A0000); }
		Result retval;
		if (isValidCallArgs()) {
			retval = recordChangeLogger.registerResolveNotifiedDuplication(info, type);
		} else {
			retval = new Result(-2147483647);
		}
		if (LogUtility.isLoggable()) { LogUtility.leave(0x003A0000, 0, Utility.resultToString(retval)); }
		return retval;
	}

	/**
	 * Checks the fields in the order logger, info, type and stops at the first null, so only that
	 * field is logged. The method always leaves with trace code 0 and reports the boolean as text.
	 */
	private boolean isValidCallArgs() {
		if (LogUtility.isLoggable()) { LogUtility.enter(0x003A0001); }
		boolean retval;
		if (recordChangeLogger == null) {
			if (LogUtility.isLoggable()) { Log.i( "PFSCSDK", "recordChangeLogger is null."); } 
			retval = false;
			
		} else if (info == null) {
			if (LogUtility.isLoggable()) { Log.i( "PFSCSDK", "info is null."); } 
			retval = false;
			
		} else if (type == null) {
			if (LogUtility.isLoggable()) { Log.i( "PFSCSDK", "type is null."); } 
			retval = false;
			
		} else {
			retval = true;
		}

		if (LogUtility.isLoggable()) { LogUtility.leave(0x003A0001, 0, Boolean.toString(retval)); }
		return retval;
	}
	
}
