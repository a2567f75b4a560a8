/*
 * Creates, runs and disposes native wrenches. createWrench passes the storage handle and
 * caller-supplied descriptions to native code and wraps the returned int in a Wrench. driveWrench
 * runs the native engine on the calling thread while timing it with the shared AndredLog
 * stopwatches. disposeWrench hands the pointer back to native code. Calls are expected in that
 * order: create, drive, dispose.
 */
package com.teltaria.android.andred.jni;

import android.util.Log;

import com.teltaria.android.andred.AndredLog;
import com.teltaria.android.andred.jni.data.DataTypeInfo;
import com.teltaria.android.andred.jni.data.DatastoreInfo;
import com.teltaria.android.andred.jni.data.WrenchParam;
import com.teltaria.android.andred.jni.data.WrenchResult;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.andred.util.StopWatch;

public class WrenchManager {
	public static Wrench createWrench(WrenchParam wrenchParam, DataTypeInfo[] dataTypeInfoVector, 
			DatastoreInfo[] datastoreInfoVector, IApplicationSpecific applicationSpecific,
			WrenchStorage st, WrenchResult wrenchResult) {
		// st.pointer is dereferenced both here and in the native call below, so st must not be
		// null even with logging off.
		if(AndredLog.isEnable()) AndredLog.fin(wrenchParam, dataTypeInfoVector, 
				datastoreInfoVector, applicationSpecific, st.pointer,
				wrenchResult);
		int pWrench = _createWrench(wrenchParam, dataTypeInfoVector, 
				datastoreInfoVector, applicationSpecific, st.pointer,
				wrenchResult);
		// The result is only logged. The handle is wrapped below without checking wrenchResult, so
		// callers must inspect wrenchResult.result themselves.
		if(AndredLog.isEnable()) AndredLog.fout(wrenchResult.result);
		Wrench wrench = new Wrench(pWrench);
		return wrench;
	}
	private native static int _createWrench(WrenchParam wrenchParam, DataTypeInfo[] dataTypeInfoVector, 
			DatastoreInfo[] datastoreInfoVector, IApplicationSpecific applicationSpecific,
			int pDataStorage, WrenchResult wrenchResult);

	public static Result driveWrench(Wrench wrench) {
		if(AndredLog.isEnable()) AndredLog.fin(wrench);
		 // Logged at verbose level even when AndredLog is disabled, because this line sits outside
		 // the isEnable check.
		 Log.v("andred", "THREAD:"+ Thread.currentThread().getId());
		 StopWatch w = AndredLog.getMainStopWatch();
		 w.start();
		 StopWatch wComm = AndredLog.getCommStopWatch();
		 // The comm stopwatch is reset but not started here; it is stopped after the native call
		 // returns.
		 wComm.reset();

		Result retval = _driveWrench(wrench.pointer);
		// The main stopwatch stops after the native call, so its span covers the whole of
		// _driveWrench, added to whatever startSession or continueSession started.
		w.stop();
		wComm.stop();

		if(AndredLog.isEnable()) AndredLog.fout(retval);
		return retval;
	}
	private native static Result _driveWrench(int pWrench);

	public static void disposeWrench(Wrench wrench) {
		if(AndredLog.isEnable()) AndredLog.fin(wrench);
		// After disposal the Wrench object still holds the same pointer value; nothing here clears
		// it.
		_disposeWrench(wrench.pointer);
		if(AndredLog.isEnable()) AndredLog.fout();
	}
	private native static void _disposeWrench(int pWrench);
	public native static String getVersionString();
	public native static String getRevisionString();

}
