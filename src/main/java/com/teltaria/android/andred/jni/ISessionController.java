/*
 * Drives the session lifecycle through native calls: check state, read progress, start, stop,
 * pause, continue and overwrite the device id. Most methods log their arguments and result through
 * AndredLog when logging is enabled, and every method passes mWrench.pointer to its native
 * counterpart. startSession and continueSession also drive the main StopWatch that
 * WrenchManager.driveWrench shares.
 */
package com.teltaria.android.andred.jni;

import com.teltaria.android.andred.AndredLog;
import com.teltaria.android.andred.jni.data.SessionProgress;
import com.teltaria.android.andred.jni.data.SyncParam;
import com.teltaria.android.andred.jni.data.SyncProfile;
import com.teltaria.android.andred.jni.enums.PauseType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.andred.jni.enums.SessionState;
import com.teltaria.android.andred.jni.enums.StopType;
import com.teltaria.android.andred.util.StopWatch;

public class ISessionController {
	private Wrench mWrench;
	public ISessionController(Wrench wrench) {
		this.mWrench = wrench;
	}

	/**
	 * sessionStateOut is forwarded to native code together with the handle; the Result is all this
	 * method returns.
	 */
	public  Result checkSession (SessionState sessionStateOut) {
		if(AndredLog.isEnable()) 	AndredLog.fin(mWrench.pointer,  sessionStateOut);
		Result retval = _checkSession(mWrench.pointer, sessionStateOut);
		if(AndredLog.isEnable())	AndredLog.fout(retval);
		return retval;
	}
	private native Result _checkSession (int pWrench, SessionState sessionStateOut);

	public  Result getSessionProgress (SessionProgress sessionProgressOut) {		
		if(AndredLog.isEnable()) AndredLog.fin(mWrench.pointer, sessionProgressOut);
		Result retval = _getSessionProgress(mWrench.pointer, sessionProgressOut );
		if(AndredLog.isEnable()) AndredLog.fout(retval);
		return retval;
	}
	private native Result _getSessionProgress (int pWrench, SessionProgress sessionProgressOut);

	public  Result startSession (SyncParam param, SyncProfile[] syncProfiles) {
		if(AndredLog.isEnable()) AndredLog.fin(mWrench.pointer, param, syncProfiles);
		 // This stopwatch work runs whether or not logging is enabled, unlike fin and fout.
		 StopWatch w = AndredLog.getMainStopWatch();
		 // Resetting before start makes the measurement begin at this session start rather than
		 // carrying over earlier sessions.
		 w.reset();
		 w.start();
		Result retval = _startSession(mWrench.pointer, param, syncProfiles);
		if(AndredLog.isEnable()) AndredLog.fout(retval);
		return retval;
	}
	private native Result _startSession 
	(int pWrench, SyncParam param, SyncProfile[] syncProfiles);

	/**
	 * The StopType argument is forwarded as timing. Stopping does not touch the stopwatch here.
	 */
	public  Result stopSession (StopType timing) {
		if(AndredLog.isEnable()) 
		AndredLog.fin(mWrench.pointer, timing);
		Result retval = _stopSession(mWrench.pointer, timing);
		if(AndredLog.isEnable()) AndredLog.fout(retval);
		return retval;
	}
	private native Result _stopSession (int pWrench, StopType timing);

	public  Result pauseSession (PauseType timing) {
		if(AndredLog.isEnable()) AndredLog.fin(mWrench.pointer, timing);
		Result retval = _pauseSession(mWrench.pointer, timing);
		if(AndredLog.isEnable()) AndredLog.fout(retval);
		return retval;
	}
	private native Result _pauseSession (int pWrench, PauseType timing);

	public  Result continueSession () {
		if(AndredLog.isEnable()) AndredLog.fin(mWrench.pointer);
		StopWatch w = AndredLog.getMainStopWatch();
		 // Starts the main stopwatch without resetting it, unlike startSession.
		 w.start();
		Result retval = _continueSession(mWrench.pointer);
		if(AndredLog.isEnable()) AndredLog.fout(retval);
		return retval;
	}
	private native Result _continueSession (int pWrench);

	/**
	 * No logging here, so device id overwrites leave no fin/fout trace.
	 */
	public  Result overwriteDeviceId(String deviceId) {
		Result retval = _overwriteDeviceId(mWrench.pointer, deviceId);
		return retval;
	}
	private native Result _overwriteDeviceId(int pWrench, String deviceId);
}
