/*
 * Wraps native queries on record and datastore status. Each public method that logs checks
 * AndredLog.isEnable, logs its arguments with fin, and calls its private native counterpart with
 * mWrench.pointer as the first argument. It then logs the outcome with fout and returns it. Holder
 * objects from the caller, such as RecordStatus, RecordStatusVec, DatastoreStatus, ResultVec,
 * StringOptVec and IndexedPropertyValueInfoVec, are handed to native code unchanged. The wrapper
 * itself builds no results.
 */
package com.teltaria.android.andred.jni;

import com.teltaria.android.andred.AndredLog;
import com.teltaria.android.andred.jni.data.DatastoreStatus;
import com.teltaria.android.andred.jni.data.IndexedPropertyValueInfoVec;
import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.data.PropertyRecordFilter;
import com.teltaria.android.andred.jni.data.RecordStatus;
import com.teltaria.android.andred.jni.data.RecordStatusVec;
import com.teltaria.android.andred.jni.data.ResultVec;
import com.teltaria.android.andred.jni.data.StringOptVec;
import com.teltaria.android.andred.jni.enums.CheckType;
import com.teltaria.android.andred.jni.enums.MatchType;
import com.teltaria.android.andred.jni.enums.Result;

public class IRecordStateProvider {
	/**
	 * The shared Wrench. Its pointer field is read on every call rather than copied at
	 * construction, so a later change to wrench.pointer affects all subsequent calls.
	 */
	private Wrench mWrench;
	public IRecordStateProvider(Wrench wrench) {
		this.mWrench = wrench;
	}

	/**
	 * Checks a single record, identified by pivoter and Luid, for the given property keys.
	 */
	public  Result checkRecord(int pivoter, final Luid luid, int[] propertyKeys,
			RecordStatus recordStatus ) {
		// Logging is gated on isEnable, so with logging off only the native call runs and fin is
		// never reached.
		if (AndredLog.isEnable()) AndredLog.fin(mWrench.pointer,
				pivoter, luid, propertyKeys);
		Result retval = _checkRecord(mWrench.pointer, pivoter, luid, propertyKeys, 
				recordStatus);
		if (AndredLog.isEnable()) AndredLog.fout(retval);
		return retval;
	}
	/**
	 * The native handle crosses JNI as a plain int, the same value that Wrench.pointer holds.
	 */
	private native Result _checkRecord(int pWrench, int pivoter, final Luid luid, 
		int[] propertyKeys, RecordStatus recordStatus);

	public  Result checkRecords(int pivoter, final Luid[] luidVec, final int[] propertyKeys, 
			RecordStatusVec recordStatusVec) {
		if (AndredLog.isEnable()) AndredLog.fin(mWrench.pointer,
				pivoter, luidVec, propertyKeys, recordStatusVec);
		Result retval = _checkRecords(mWrench.pointer, pivoter, luidVec, 
				propertyKeys, recordStatusVec);
		if (AndredLog.isEnable()) AndredLog.fout(retval);
		return retval;
	}
	private native Result _checkRecords(int pWrench, int pivoter, final Luid[] luidVec, 
			final int[] propertyKeys, RecordStatusVec recordStatusVec);

	/**
	 * Selects records through a PropertyRecordFilter and MatchType instead of an explicit Luid
	 * list.
	 */
	public  Result checkRecordsByFilter(int pivoter, final PropertyRecordFilter filter, 
			final MatchType matchType, final int[] propertyKeys, RecordStatusVec recordStatusVec) {
		if (AndredLog.isEnable()) AndredLog.fin(mWrench.pointer,
				pivoter, filter, matchType, propertyKeys, recordStatusVec);
		Result retval = _checkRecordsByFilter(mWrench.pointer, pivoter, filter, matchType, 
				propertyKeys, recordStatusVec);
		if (AndredLog.isEnable()) AndredLog.fout(retval);
		return retval;
	}
	private native Result _checkRecordsByFilter(int pWrench, int pivoter, 
			final PropertyRecordFilter filter, final MatchType matchType, final int[] propertyKeys, 
			RecordStatusVec recordStatusVec);  

	public  Result checkDatastore(int pivoter, final PropertyRecordFilter filter, 
			final MatchType matchType, final CheckType checkType, 
			DatastoreStatus datastoreStatus) {
		if (AndredLog.isEnable()) AndredLog.fin(mWrench.pointer, pivoter, filter, matchType, 
				checkType, datastoreStatus);
		Result retval = _checkDatastore(mWrench.pointer, pivoter, filter, 
				matchType, checkType, datastoreStatus);
		if (AndredLog.isEnable()) AndredLog.fout(retval);
		return retval;
	}
	private native Result _checkDatastore(int pWrench, int pivoter, 
		final PropertyRecordFilter filter, final MatchType matchType, final CheckType checkType, 
		DatastoreStatus datastoreStatus);

	/**
	 * Returns nothing. All per-Luid outcomes come back only through resultVec and uriVec, which
	 * the caller must supply.
	 */
	public void getServerRecordUris(int pivoter, final Luid[] luidVec, 
		ResultVec resultVec, StringOptVec uriVec) {
			if (AndredLog.isEnable()) AndredLog.fin(mWrench.pointer, pivoter, luidVec, 
			resultVec, uriVec);
			_getServerRecordUris(mWrench.pointer, pivoter, luidVec, resultVec, uriVec);
			// fout is called with no arguments because there is no return value to log.
			if (AndredLog.isEnable()) AndredLog.fout();
			return;
		}
		private native void _getServerRecordUris(int pWrench, int pivoter, final Luid[] luidVec, 
		ResultVec resultVec, StringOptVec uriVec);

	/**
	 * Unlike the other methods here, this one does no logging, so its calls never appear in the
	 * AndredLog trace.
	 */
	public  Result getIndexedPropertyValueInfoVec(int pivoter, final Luid luid, 
		int[] propertyKeys, IndexedPropertyValueInfoVec infoVec) {
		Result retval = _getIndexedPropertyValueInfoVec(mWrench.pointer, pivoter, luid, 
			propertyKeys, infoVec);
		return retval;
	}
	private native Result _getIndexedPropertyValueInfoVec(int pWrench, int pivoter, 
		final Luid luid, int[] propertyKeys, IndexedPropertyValueInfoVec infoVec);
}
