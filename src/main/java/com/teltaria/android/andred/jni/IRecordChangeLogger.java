/*
 * Forwards record-change operations to native code. Every public method passes the handle read
 * from mWrench.pointer, plus its own arguments, to a matching private native method. It returns
 * the native Result; resetRecords instead returns nothing and passes a ResultVec. All methods
 * except registerResolveNotifiedDuplication log entry arguments and the outcome through
 * AndredLog.fin and fout when logging is enabled. The single and batch add, replace and delete
 * registrations also time the native call with a StopWatch looked up by key, and report it after
 * each call.
 */
package com.teltaria.android.andred.jni;

import com.teltaria.android.andred.AndredLog;
import com.teltaria.android.andred.jni.data.FailedRegisterInfo;
import com.teltaria.android.andred.jni.data.IntOut;
import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.data.PropertyConditionVec;
import com.teltaria.android.andred.jni.data.RecordSummary;
import com.teltaria.android.andred.jni.data.ResolveCollisionSummary;
import com.teltaria.android.andred.jni.data.ResolveDuplicationSummary;
import com.teltaria.android.andred.jni.data.ResultVec;
import com.teltaria.android.andred.jni.enums.RegisterType;
import com.teltaria.android.andred.jni.enums.ResetType;
import com.teltaria.android.andred.jni.enums.ResolveDuplicationType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.andred.util.StopWatch;
import com.teltaria.android.andred.util.StopWatchManager;

public class IRecordChangeLogger {
	/**
	 * Keeps the Wrench rather than its pointer, so each call reads the pointer value current at
	 * that moment.
	 */
	public IRecordChangeLogger(Wrench wrench) {
		mWrench = wrench;
	}
	private Wrench mWrench;

	// --- registerAddRecord ---
	public Result registerAddRecord(int storeId, RecordSummary summary,
			RegisterType rt) {
		// Checked before fin because fin builds the timestamp, argument strings and stack lookup
		// even when innner_v would then drop the line; for storeId 3 the entry arguments read
		// ...,Integer=3,RecordSummary=...,RegisterType=....
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer, storeId, summary, rt);
		StopWatch w = StopWatchManager
				.getStopWatch(AndredLog.WATCH_REGISTERADDRECORD);
		// No reset here, unlike the replace and delete methods, so the watch is resumed from
		// whatever state it was left in and suspended after the native call.
		w.resume();
		Result retval = _registerAddRecord(mWrench.pointer, storeId, summary, rt);
		w.suspend();
		AndredLog.logStopWatch(w);
		if(AndredLog.isEnable())
			AndredLog.fout(retval);
		// The Result is returned as native code produced it; no success check happens in Java.
		return retval;
	}

	/**
	 * The wrapper does no argument checking before this call, so null summaries or arrays reach
	 * native code as they are.
	 */
	private native Result _registerAddRecord(int pointer, int storeId,
			RecordSummary summary, RegisterType rt);

	// ---
	public Result registerAddRecords(int storeId, RecordSummary[] input,
			IntOut succTerminator) {
		// The batch variants log input only as an array type name and identity. The IntOut is
		// logged on entry, and fout shows only the Result, not the IntOut's value afterwards.
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer, storeId, input, succTerminator);
		StopWatch w = StopWatchManager
				.getStopWatch(AndredLog.WATCH_REGISTERADDRECORDS);
		w.resume();
		Result retval = _registerAddRecords(mWrench.pointer, storeId, input,
				succTerminator);
		w.suspend();
		// The report goes to logcat on every call, independent of the isEnable checks around it,
		// so timing output appears even with debug logging off.
		AndredLog.logStopWatch(w);
		if(AndredLog.isEnable())
			AndredLog.fout(retval);
		return retval;
	}

	private native Result _registerAddRecords(int pointer, int storeId,
			RecordSummary[] input, IntOut succTerminator);

	// --- registerReplaceRecord ---
	public Result registerReplaceRecord(int storeId, RecordSummary summary,
			RegisterType rt) {
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer, storeId, summary, rt);
		StopWatch w = StopWatchManager
				.getStopWatch(AndredLog.WATCH_REGISTERREPLACERECORD);
		// Each replace and delete method resets the watch, then starts it before the native call
		// and stops it after, rather than using the add methods' resume and suspend.
		w.reset();
		w.start();
		Result retval = _registerReplaceRecord(mWrench.pointer, storeId,
				summary, rt);
		w.stop();
		AndredLog.logStopWatch(w);
		if(AndredLog.isEnable())
			AndredLog.fout(retval);
		return retval;
	}

	private native Result _registerReplaceRecord(int pointer, int storeId,
			RecordSummary summary, RegisterType rt);

	// ---
	public Result registerReplaceRecords(int storeId, RecordSummary[] input,
			IntOut succTerminator) {
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer, storeId, input, succTerminator);
		StopWatch w = StopWatchManager
				.getStopWatch(AndredLog.WATCH_REGISTERREPLACERECORDS);
		w.reset();
		w.start();
		Result retval = _registerReplaceRecords(mWrench.pointer, storeId, input,
				succTerminator);
		w.stop();
		AndredLog.logStopWatch(w);
		if(AndredLog.isEnable())
			AndredLog.fout(retval);
		return retval;
	}

	private native Result _registerReplaceRecords(int pointer, int storeId,
			RecordSummary[] input, IntOut succTerminator);

	// --- registerDeleteRecord ---
	public Result registerDeleteRecord(int storeId, Luid targetRecord,
			RegisterType rt) {
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer, storeId, targetRecord, rt);
		// Watches are looked up by key on every call; none is held in a field of this class.
		StopWatch w = StopWatchManager
				.getStopWatch(AndredLog.WATCH_REGISTERDELETERECORD);
		w.reset();
		w.start();
		Result retval = _registerDeleteRecord(mWrench.pointer, storeId,
				targetRecord, rt);
		w.stop();
		AndredLog.logStopWatch(w);
		if(AndredLog.isEnable())
			AndredLog.fout(retval);
		return retval;
	}

	private native Result _registerDeleteRecord(int pointer, int storeId,
			Luid targetRecord, RegisterType rt);

	// ---
	public Result registerDeleteRecords(int storeId, Luid[] targetRecords,
			IntOut stopIndex) {
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer, storeId, targetRecords, stopIndex);
		StopWatch w = StopWatchManager
				.getStopWatch(AndredLog.WATCH_REGISTERDELETERECORDS);
		w.reset();
		w.start();
		Result retval = _registerDeleteRecords(mWrench.pointer, storeId,
				targetRecords, stopIndex);
		w.stop();
		AndredLog.logStopWatch(w);
		if(AndredLog.isEnable())
			AndredLog.fout(retval);
		return retval;
	}

	private native Result _registerDeleteRecords(int pointer, int storeId,
			Luid[] targetRecords, IntOut succTerminator);

	// --- purgeRecord ---
	public Result purgeRecord(int storeId, Luid targetRecord) {
		// Purge, reset, resolve, transaction, LUID and finishedWriteRechdrs methods are untimed;
		// they only wrap the native call in the optional entry and exit logs.
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer, storeId, targetRecord);
		Result retval = _purgeRecord(mWrench.pointer, storeId, targetRecord);
		if(AndredLog.isEnable())
			AndredLog.fout(retval);
		return retval;
	}

	private native Result _purgeRecord(int pointer, int storeId,
			Luid targetRecord);

	// ---
	public Result purgeRecords(int storeId, Luid[] targetRecords,
			IntOut succTerminator) {
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer, storeId, targetRecords, succTerminator);
		Result retval = _purgeRecords(mWrench.pointer, storeId, targetRecords,
				succTerminator);
		if(AndredLog.isEnable())
			AndredLog.fout(retval);
		return retval;
	}

	private native Result _purgeRecords(int pointer, int storeId,
			Luid[] targetRecords, IntOut succTerminator);

	// --- resetDatastore ---
	public Result resetDatastore(int storeId, PropertyConditionVec filters,
			ResetType resetType) {
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer, storeId, filters, resetType);
		// filters reach native code unchanged and appear in the entry log as
		// PropertyConditionVec=toString().
		Result retval = _resetDatastore(mWrench.pointer, storeId, filters,
				resetType);
		if(AndredLog.isEnable())
			AndredLog.fout(retval);
		return retval;
	}

	private native Result _resetDatastore(int pointer, int storeId,
			PropertyConditionVec filters, ResetType resetType);

	// --- registerResolveDuplication ---
	public Result registerResolveDuplication(int storeId,
			ResolveDuplicationSummary summary) {
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer, storeId, summary, summary);
		Result retval = _registerResolveDuplication(mWrench.pointer, storeId,
				summary);
		if(AndredLog.isEnable())
			AndredLog.fout(retval);
		return retval;
	}

	private native Result _registerResolveDuplication(int pointer, int storeId,
			ResolveDuplicationSummary summary);

	// ---
	public Result registerResolveDuplications(int storeId,
			ResolveDuplicationSummary[] input, IntOut succTerminator) {
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer, storeId, input, succTerminator);
		Result retval = _registerResolveDuplications(mWrench.pointer, storeId,
				input, succTerminator);
		if(AndredLog.isEnable())
			AndredLog.fout(retval);
		return retval;
	}

	private native Result _registerResolveDuplications(int pointer,
			int storeId, ResolveDuplicationSummary[] input,
			IntOut succTerminator);

	// --- registerResolveCollision ---
	public Result registerResolveCollision(int storeId,
			ResolveCollisionSummary summary) {
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer, storeId, summary);
		Result retval = _registerResolveCollision(mWrench.pointer, storeId, summary);
		if(AndredLog.isEnable())
			AndredLog.fout(retval);
		return retval;
	}

	private native Result _registerResolveCollision(int pointer, int storeId,
			ResolveCollisionSummary summary);

	// ---
	public Result registerResolveCollisions(int storeId,
			ResolveCollisionSummary[] input, IntOut succTerminator) {
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer, storeId, input, succTerminator);
		// Collisions and duplications follow the same single and batch pattern as registration,
		// but without a stopwatch.
		Result retval = _registerResolveCollisions(mWrench.pointer, storeId,
				input, succTerminator);
		if(AndredLog.isEnable())
			AndredLog.fout(retval);
		return retval;
	}

	private native Result _registerResolveCollisions(int pointer, int storeId,
			ResolveCollisionSummary[] input, IntOut succTerminator);

	// ---
	public Result registerResolveNotifiedDuplication(FailedRegisterInfo input,
			ResolveDuplicationType resolveType) {
		// Calls native code directly, so this method leaves no AndredLog entry or exit lines.
		Result retval = _registerResolveNotifiedDuplication(mWrench.pointer,
				input, resolveType);
		return retval;
	}

	private native Result _registerResolveNotifiedDuplication(int pointer,
			FailedRegisterInfo input, ResolveDuplicationType resolveType);

	// --- beginTransaction ---
	public Result beginTransaction() {
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer);
		Result retval = _beginTransaction(mWrench.pointer);
		if(AndredLog.isEnable())
			AndredLog.fout(retval);
		return retval;
	}

	private native Result _beginTransaction(int pointer);

	// --- endTransaction ---
	public Result endTransaction(boolean doCommit) {
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer, doCommit);
		// doCommit is forwarded unchanged and shows in the entry log as Boolean=true or
		// Boolean=false.
		Result retval = _endTransaction(mWrench.pointer, doCommit);
		if(AndredLog.isEnable())
			AndredLog.fout(retval);
		return retval;
	}

	private native Result _endTransaction(int pointer, boolean doCommit);

	// --- resetRecords ---
	public void resetRecords(int storeId, Luid[] targetRecords,
			ResetType resetType, boolean isEnabled, ResultVec result) {
		// The native method returns nothing, so the exit log records result in place of a return
		// value; result is not part of the entry log.
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer, storeId, targetRecords, resetType, isEnabled);
		_resetRecords(mWrench.pointer, storeId, targetRecords, resetType, isEnabled,
				result);
		if(AndredLog.isEnable())
			AndredLog.fout(result);
	}

	private native void _resetRecords(int pointer, int storeId,
			Luid[] targetRecords, ResetType resetType, boolean isEnabled,
			ResultVec result);

	// --- updateLuid ---
	public Result updateLuid(int storeId, Luid oldLuid, Luid newLuid) {
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer, storeId, oldLuid, newLuid);
		Result retval = _updateLuid(mWrench.pointer, storeId, oldLuid, newLuid);
		if(AndredLog.isEnable())
			AndredLog.fout(retval);
		return retval;
	}

	private native Result _updateLuid(int pointer, int storeId, Luid oldLuid,
			Luid newLuid);

	// --- finishedWriteRechdrs ---
	public Result finishedWriteRechdrs(int storeId, Luid[] luids,
			boolean[] targets, boolean[] succ, boolean doUpdate) {
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer, storeId, luids, targets, succ, doUpdate);

		// Only the Result reaches the exit log, not the contents of the boolean arrays after the
		// native call.
		Result retval = _finishedWriteRechdrs(mWrench.pointer, storeId, luids,
				targets, succ, doUpdate);
		if(AndredLog.isEnable())
			AndredLog.fout(retval);
		return retval;
	}

	private native Result _finishedWriteRechdrs(int pointer, int storeId,
			Luid[] luids, boolean[] targets, boolean[] succ, boolean doUpdate);
}
