/*
 * Forwards session events from native code to an application listener. The catch methods that
 * return a Result suspend the main stop watch, log, delegate and resume. catchEndSession then
 * stops the watch and logs both the main and communication stop watches, which makes it the point
 * where a session's timing is reported. catchPauseSession and catchLogMessage stop the main watch
 * without logging it. The notify methods pass straight through with no logging or timing.
 */
package com.teltaria.android.andred.jni.impl;

import com.teltaria.android.andred.AndredLog;
import com.teltaria.android.andred.jni.ISessionListener;
import com.teltaria.android.andred.jni.data.CloseReqmsgReport;
import com.teltaria.android.andred.jni.data.CloseRespmsgReport;
import com.teltaria.android.andred.jni.data.EndSessionReport;
import com.teltaria.android.andred.jni.data.FailedRegisterInfo;
import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.data.OpenReqmsgReport;
import com.teltaria.android.andred.jni.data.OpenRespmsgReport;
import com.teltaria.android.andred.jni.data.PauseSessionReport;
import com.teltaria.android.andred.jni.data.TweakableFeature;
import com.teltaria.android.andred.jni.data.TweakableParam;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.andred.util.StopWatch;

/**
 * ISessionListener wrapper that logs each call and suspends the main stop
 * watch while the wrapped listener runs.
 */
public class SessionListenerImpl implements ISessionListener {

	/**
	 * Never checked for null; each method dereferences it directly.
	 */
	private final ISessionListener sessionListener;

	private int mJNIEnvPointer;

	public SessionListenerImpl(ISessionListener sessionListener) {
		this.sessionListener = sessionListener;
		
		mJNIEnvPointer = getJNIEnvPointer();
	}

	private int getJNIEnvPointer() {
		return _getJNIEnvPointer();
	}

	private native int _getJNIEnvPointer();

	@Override
	public Result catchCloseReqmsg(CloseReqmsgReport[] closeReqmsgReports) {
		final StopWatch w = AndredLog.getMainStopWatch();
		w.suspend();

		if (AndredLog.isEnable()) {
			// The cast passes the array itself as fin's argument list, so each report is logged as
			// its own argument rather than as one array.
			AndredLog.fin((Object[]) closeReqmsgReports);
		}

		Result result = sessionListener.catchCloseReqmsg(closeReqmsgReports);
		
		if(AndredLog.isEnable()){
			AndredLog.fout(result);
		}
		
		w.resume();
		return result;
	}

	@Override
	public Result catchCloseRespmsg(CloseRespmsgReport[] closeRespmsgReports) {
		final StopWatch w = AndredLog.getMainStopWatch();
		w.suspend();

		if (AndredLog.isEnable()) {
			AndredLog.fin((Object[]) closeRespmsgReports);
		}

		Result result = sessionListener.catchCloseRespmsg(closeRespmsgReports);
		
		if(AndredLog.isEnable()){
			AndredLog.fout(result);
		}
		w.resume();
		return result;
	}

	@Override
	public Result catchEndSession(EndSessionReport report) {
		final StopWatch w = AndredLog.getMainStopWatch();
		w.suspend();

		if (AndredLog.isEnable()) {
			AndredLog.fin(report);
		}

		Result result = sessionListener.catchEndSession(report);
		
		if(AndredLog.isEnable()){
			AndredLog.fout(result);
		}
		
		w.resume();
		
		// The watch is stopped only after resume, so the suspend/resume pair is balanced before
		// the stop ends the measurement that logStopWatch then records.
		w.stop();
		AndredLog.logStopWatch(w);
		
		// The communication watch is started and stopped in TransportProviderImpl.sendReqmsg; here
		// it is only logged, not stopped.
		StopWatch wComm = AndredLog.getCommStopWatch();
		AndredLog.logStopWatch(wComm);
		
		return result;
	}

	@Override
	public Result catchOpenReqmsg(OpenReqmsgReport[] openReqmsgReports,
			TweakableParam tweakableParam, TweakableFeature[] tweakableFeatures) {
		final StopWatch w = AndredLog.getMainStopWatch();
		w.suspend();

		if (AndredLog.isEnable()) {
			// Unlike the single-array callbacks, this one logs the three values as separate
			// arguments, with the report array kept whole as one argument.
			AndredLog.fin(openReqmsgReports, tweakableParam, tweakableFeatures);
		}

		Result result = sessionListener.catchOpenReqmsg(openReqmsgReports,tweakableParam, tweakableFeatures);
				
		if(AndredLog.isEnable()){
			AndredLog.fout(result);
		}
				
		w.resume();
		return result;
	}

	@Override
	public Result catchOpenRespmsg(OpenRespmsgReport[] openRespmsgReports) {
		final StopWatch w = AndredLog.getMainStopWatch();
		w.suspend();

		if (AndredLog.isEnable()) {
			AndredLog.fin((Object[]) openRespmsgReports);
		}

		Result result = sessionListener.catchOpenRespmsg(openRespmsgReports);
				
		if(AndredLog.isEnable()){
			AndredLog.fout(result);
		}
				
		w.resume();
		return result;
	}

	@Override
	public Result catchPauseSession(PauseSessionReport report) {
		final StopWatch w = AndredLog.getMainStopWatch();
		w.suspend();

		if (AndredLog.isEnable()) {
			AndredLog.fin(report);
		}

		Result result = sessionListener.catchPauseSession(report);
				
		if(AndredLog.isEnable()){
			AndredLog.fout(result);
		}
		
		w.resume();
		// Stops the main watch like catchEndSession but logs neither watch, so a pause ends the
		// measurement without reporting it.
		w.stop();
		
		return result;
	}

	@Override
	public void notifyDownloadCandidates(int storeId, Luid[] luid) {
		
		// The notify callbacks are forwarded without touching the stop watches or the log.
		sessionListener.notifyDownloadCandidates(storeId, luid);
		
	}

	@Override
	public void notifyDownloadPercentage(int storeId, Luid luid,
			int percentage) {
		
		sessionListener.notifyDownloadPercentage(storeId, luid, percentage);
		
	}

	@Override
	public void notifyFailedRegister(FailedRegisterInfo[] infos) {
		
		sessionListener.notifyFailedRegister(infos);
		
	}

	@Override
	public void notifyResolvedDuplication(int storeId, Luid[] luid) {
		
		sessionListener.notifyResolvedDuplication(storeId, luid);
		
	}

	@Override
	public void notifyUploadCandidates(int storeId, Luid[] luid) {
		
		sessionListener.notifyUploadCandidates(storeId, luid);
		
	}

	@Override
	public void notifyUploadPercentage(int storeId, Luid luid, int percentage) {
		
		sessionListener.notifyUploadPercentage(storeId, luid, percentage);
		
	}

	@Override
	public void catchLogMessage(String logMessage) {
		
		final StopWatch w = AndredLog.getMainStopWatch();
		w.suspend();

		if (AndredLog.isEnable()) {
			AndredLog.fin(logMessage);
		}

		sessionListener.catchLogMessage(logMessage);
				
		if(AndredLog.isEnable()){
			// Logs the literal "void" as the exit value because the callback returns nothing.
			AndredLog.fout("void");
		}
		
		w.resume();
		// Also stops the main watch after each forwarded log message, as catchPauseSession does.
		w.stop();
		
	}

}
