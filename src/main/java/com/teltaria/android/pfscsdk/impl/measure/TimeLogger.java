/*
 * Keeps five named stopwatches from StopWatchManager (all, service, engine, app and http) and
 * offers paired suspend/resume calls that move time from one watch to another. start() sets them
 * to zero, runs all and service, and starts the other three asleep. The wrappers and WrenchManager
 * then swap service and engine each time control moves between Java and the engine, and stop()
 * freezes every total for getSyncTime or getChangeLoggerTime.
 */
package com.teltaria.android.pfscsdk.impl.measure;

public final class TimeLogger {
	private static final String WATCH_ALL = "all";
	
	private static final String WATCH_SERVICE = "service";
	
	private static final String WATCH_ENGINE = "engine";
	
	private static final String WATCH_APP = "app";
	
	private static final String WATCH_HTTP = "http";
	
	public static void reset() {
		resetInner(WATCH_ALL);
		resetInner(WATCH_SERVICE);
		resetInner(WATCH_ENGINE);
		resetInner(WATCH_APP);
		resetInner(WATCH_HTTP);
	}
	
	private static void resetInner(String name) {
		StopWatch w = StopWatchManager.getStopWatch(name);
		w.reset();		
	}
	
	public static void start() {
		// Reset first, because StopWatch.start() only acts on an idle watch, so a watch left
		// running by an earlier session would keep its old start time.
		reset();
		
		startInner(WATCH_ALL);
		startInner(WATCH_SERVICE);
		// Starting suspended sets the start and suspend times to the same instant, so all time
		// before the first resume is subtracted as sleep.
		startAndSuspendInner(WATCH_ENGINE);
		startAndSuspendInner(WATCH_APP);
		startAndSuspendInner(WATCH_HTTP);
	}

	private static void startInner(String name) {
		StopWatch w = StopWatchManager.getStopWatch(name);
		w.start();		
	}
	
	private static void startAndSuspendInner(String name) {
		StopWatch w = StopWatchManager.getStopWatch(name);
		w.startAndSuspend();		
	}	
	
	public static void stop() {
		stopInner(WATCH_ALL);
		stopInner(WATCH_SERVICE);
		stopInner(WATCH_ENGINE);
		stopInner(WATCH_APP);
		stopInner(WATCH_HTTP);
	}

	private static void stopInner(String name) {
		StopWatch w = StopWatchManager.getStopWatch(name);
		w.stop();		
	}
	
	public static void suspendServiceTimeAndResumeEngineTime() {
		suspendInner(WATCH_SERVICE);
		resumeInner(WATCH_ENGINE);
	}

	private static void suspendInner(String name) {
		StopWatch w = StopWatchManager.getStopWatch(name);
		w.suspend();		
	}

	private static void resumeInner(String name) {
		StopWatch w = StopWatchManager.getStopWatch(name);
		w.resume();		
	}
	
	public static void resumeServiceTimeAndSuspendEngineTime() {
		resumeInner(WATCH_SERVICE);
		suspendInner(WATCH_ENGINE);
	}	
	
	public static void suspendServiceTimeAndResumeAppTime() {
		suspendInner(WATCH_SERVICE);
		resumeInner(WATCH_APP);
	}
	
	public static void resumeServiceTimeAndSuspendAppTime() {
		resumeInner(WATCH_SERVICE);
		suspendInner(WATCH_APP);
	}
	
	/**
	 * Http time is tracked on its own without pausing service, which is why getServiceTimeString
	 * subtracts it.
	 */
	public static void resumeHttpTime() {
		resumeInner(WATCH_HTTP);
	}

	public static void suspendHttpTime() {
		suspendInner(WATCH_HTTP);
	}	
	
	public static String getSyncTime() {
		return String.format("%s, %s, %s, %s, %s", 
				getTimeString(WATCH_ALL),
				getServiceTimeString(),
				getTimeString(WATCH_ENGINE),
				getTimeString(WATCH_APP),
				getTimeString(WATCH_HTTP)
		);
	}
		
	// service time without the http time spent within it
	private static String getServiceTimeString() {
		StopWatch service = StopWatchManager.getStopWatch(WATCH_SERVICE);
		StopWatch http = StopWatchManager.getStopWatch(WATCH_HTTP);
		// Example: a service run time of 1500 ms and an http run time of 300 ms give
		// service=1200(ms). Run time is only added on stop(), so the result is meaningful only
		// after it.
		long time = service.getRunTime() - http.getRunTime();
		return String.format("%s=%d(ms)", WATCH_SERVICE, time);
	}
	
	private static String getTimeString(String name) {
		StopWatch w = StopWatchManager.getStopWatch(name);
		return String.format("%s=%d(ms)", name, w.getRunTime());
	}
	
	public static void resumeServiceTime() {
		resumeInner(WATCH_SERVICE);
	}
	
	public static void suspendServiceTime() {
		suspendInner(WATCH_SERVICE);
	}
	
	public static String getChangeLoggerTime() {
		return String.format("%s, %s, %s, %s", 
				getTimeString(WATCH_ALL),
				getTimeString(WATCH_SERVICE),
				getTimeString(WATCH_ENGINE),
				getTimeString(WATCH_APP)
		);
	}
}
