/*
 * Wraps an ISessionListener so that time the engine spends inside listener callbacks goes to the
 * shared "service" stopwatch rather than "engine". It uses the same suspend/resume swap around
 * each delegated call as the provider wrappers. Two callbacks, catchEndSession and
 * catchPauseSession, also close the measurement: after delegating, they stop every TimeLogger
 * watch and log the totals at INFO under the "PFSCSDK" tag. After either of them the watches are
 * idle, so later callbacks swap nothing until TimeLogger.start() runs again. The void callbacks
 * are timed the same way but have no result to pass back.
 */
package com.teltaria.android.pfscsdk.impl.measure;

import android.util.Log;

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

/**
 * The Class SessionListenerWrapper - measures the service time spent in the wrapped listener.
 *
 */
public final class SessionListenerWrapper implements ISessionListener {

	/** The listener. */
	private ISessionListener listener;
	
	/**
	 * Instantiates a new session listener wrapper.
	 *
	 * @param sessionListener the session listener
	 */
	public SessionListenerWrapper(ISessionListener sessionListener) {
		// The listener is kept for the wrapper's lifetime, and every callback delegates to it
		// without a null check.
		this.listener = sessionListener;
	}
	
	/* (non-Javadoc)
	 * @see com.teltaria.android.andred.jni.ISessionListener#catchCloseReqmsg(com.teltaria.android.andred.jni.data.CloseReqmsgReport[])
	 */
	public Result catchCloseReqmsg(CloseReqmsgReport[] reports) {
		// On entering listener code the service watch runs and the engine watch sleeps.
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		
		Result retval = listener.catchCloseReqmsg(reports);
		
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
		return retval;
	}

	/* (non-Javadoc)
	 * @see com.teltaria.android.andred.jni.ISessionListener#catchCloseRespmsg(com.teltaria.android.andred.jni.data.CloseRespmsgReport[])
	 */
	public Result catchCloseRespmsg(CloseRespmsgReport[] reports) {
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		
		Result retval = listener.catchCloseRespmsg(reports);
		
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
		return retval;
	}

	/* (non-Javadoc)
	 * @see com.teltaria.android.andred.jni.ISessionListener#catchEndSession(com.teltaria.android.andred.jni.data.EndSessionReport)
	 */
	public Result catchEndSession(EndSessionReport report) {
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		
		Result retval = listener.catchEndSession(report);
		
		// Swap back first, so the listener's own time is already closed off as service time before
		// the totals are frozen.
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
		
		// Stopping moves each watch's open run into totalRunTime. StopWatch.stop() first resumes a
		// sleeping watch, so its last sleep is subtracted too. Before this call the figures would
		// not include the current run.
		TimeLogger.stop();
		
		// The isLoggable check means the report string is built only when INFO is enabled for the
		// PFSCSDK tag.
		if (Log.isLoggable("PFSCSDK", Log.INFO)) {
			// The log line looks like "end sync time: all=5000(ms), service=1200(ms),
			// engine=3500(ms), app=0(ms), http=300(ms)", where service already has http time
			// subtracted.
			Log.i("PFSCSDK", String.format("end sync time: %s", TimeLogger.getSyncTime()));
		}
		
		return retval;
	}

	/* (non-Javadoc)
	 * @see com.teltaria.android.andred.jni.ISessionListener#catchOpenReqmsg(com.teltaria.android.andred.jni.data.OpenReqmsgReport[], com.teltaria.android.andred.jni.data.TweakableParam, com.teltaria.android.andred.jni.data.TweakableFeature[])
	 */
	public Result catchOpenReqmsg(OpenReqmsgReport[] reports,
			TweakableParam tweakableParam,
			TweakableFeature[] tweakableFeatures) {
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		
		// The tweakable parameter and features are passed through as given, so any change the
		// listener makes to them happens inside the service interval.
		Result retval = listener.catchOpenReqmsg(reports, tweakableParam, tweakableFeatures);
		
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
		return retval;
	}

	/* (non-Javadoc)
	 * @see com.teltaria.android.andred.jni.ISessionListener#catchOpenRespmsg(com.teltaria.android.andred.jni.data.OpenRespmsgReport[])
	 */
	public Result catchOpenRespmsg(OpenRespmsgReport[] reports) {
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		
		Result retval = listener.catchOpenRespmsg(reports);
		
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
		return retval;
	}

	/* (non-Javadoc)
	 * @see com.teltaria.android.andred.jni.ISessionListener#catchPauseSession(com.teltaria.android.andred.jni.data.PauseSessionReport)
	 */
	public Result catchPauseSession(PauseSessionReport report) {
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		
		Result retval = listener.catchPauseSession(report);
		
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
		
		// This is the same close-out as catchEndSession, so a paused session's totals are frozen
		// and logged. The watches stay idle until TimeLogger.start(), which also sets them back to
		// zero.
		TimeLogger.stop();
		
		if (Log.isLoggable("PFSCSDK", Log.INFO)) {
			Log.i("PFSCSDK", String.format("pause sync time: %s", TimeLogger.getSyncTime()));
		}
		
		return retval;
	}

	/* (non-Javadoc)
	 * @see com.teltaria.android.andred.jni.ISessionListener#catchLogMessage(java.lang.String)
	 */
	public void catchLogMessage(String message) {
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		
		// Log messages from the engine count as service time, including whatever the listener does
		// to store them.
		listener.catchLogMessage(message);
		
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
	}

	/* (non-Javadoc)
	 * @see com.teltaria.android.andred.jni.ISessionListener#notifyUploadCandidates(int, com.teltaria.android.andred.jni.data.Luid[])
	 */
	public void notifyUploadCandidates(int datastoreId, Luid[] luids) {
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		
		// Notification callbacks return nothing, but the swap still surrounds them so that
		// listener work is kept out of engine time.
		listener.notifyUploadCandidates(datastoreId, luids);
		
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
	}

	/* (non-Javadoc)
	 * @see com.teltaria.android.andred.jni.ISessionListener#notifyDownloadCandidates(int, com.teltaria.android.andred.jni.data.Luid[])
	 */
	public void notifyDownloadCandidates(int datastoreId, Luid[] luids) {
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		
		listener.notifyDownloadCandidates(datastoreId, luids);
		
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
	}

	/* (non-Javadoc)
	 * @see com.teltaria.android.andred.jni.ISessionListener#notifyUploadPercentage(int, com.teltaria.android.andred.jni.data.Luid, int)
	 */
	public void notifyUploadPercentage(int datastoreId, Luid luid, int percentage) {
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		
		listener.notifyUploadPercentage(datastoreId, luid, percentage);
		
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
	}

	/* (non-Javadoc)
	 * @see com.teltaria.android.andred.jni.ISessionListener#notifyDownloadPercentage(int, com.teltaria.android.andred.jni.data.Luid, int)
	 */
	public void notifyDownloadPercentage(int datastoreId, Luid luid, int percentage) {
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		
		listener.notifyDownloadPercentage(datastoreId, luid, percentage);
		
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
	}

	/* (non-Javadoc)
	 * @see com.teltaria.android.andred.jni.ISessionListener#notifyFailedRegister(com.teltaria.android.andred.jni.data.FailedRegisterInfo[])
	 */
	public void notifyFailedRegister(FailedRegisterInfo[] infoVec) {
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		
		// Failed-register info is passed through unchanged under the same swap.
		listener.notifyFailedRegister(infoVec);
		
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
	}

	/* (non-Javadoc)
	 * @see com.teltaria.android.andred.jni.ISessionListener#notifyResolvedDuplication(int, com.teltaria.android.andred.jni.data.Luid[])
	 */
	public void notifyResolvedDuplication(int datastoreId,
			Luid[] newLuids) {
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		
		// The new Luids from duplication resolution are passed through as one service interval.
		listener.notifyResolvedDuplication(datastoreId, newLuids);
		
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
	}

}
