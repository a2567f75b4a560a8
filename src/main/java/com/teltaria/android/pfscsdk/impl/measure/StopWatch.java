package com.teltaria.android.pfscsdk.impl.measure;

import android.os.SystemClock;

/**
 * The Class StopWatch - stopwatch class.
 *
 */
public final class StopWatch {
	
	/** The Constant STATE_IDLE. */
	public static final int STATE_IDLE = 0;

	/** The Constant STATE_RUN. */
	public static final int STATE_RUN = STATE_IDLE + 1;

	/** The Constant STATE_SLEEP. */
	public static final int STATE_SLEEP = STATE_RUN + 1;

	/** The status. */
	private int status;

	/** The name. */
	private String name;

	/** The start count. */
	private int startCount;

	/** The stop count. */
	private int stopCount;

	/** The suspend count. */
	private int suspendCount;

	/** The resume count. */
	private int resumeCount;

	/** The total run time. */
	private long totalRunTime;

	/** The total sleep time. */
	private long totalSleepTime;

	/** The last start pivot. */
	private long lastStartPivot;

	/** The last suspend pivot. */
	private long lastSuspendPivot;


	/**
	 * Instantiates a new stop watch.
	 *
	 * @param name the name
	 */
	StopWatch(final String name) {
		// Package-private: watches are made through StopWatchManager, so each name has one
		// instance.
		status = STATE_IDLE;

		startCount = 0;
		stopCount = 0;
		suspendCount = 0;
		resumeCount = 0;
		totalRunTime = 0;
		totalSleepTime = 0;
		lastStartPivot = 0;
		lastSuspendPivot = 0;

		this.name = name;
	}

	/**
	 * Start.
	 */
	public void start() {
		// Calls in the wrong state are ignored, so repeated start, suspend or resume calls do
		// nothing.
		if (status == STATE_IDLE) {
			status = STATE_RUN;
			++startCount;
			lastStartPivot = getCurrTime();
		}
	}

	/**
	 * Stop.
	 */
	public void stop() {
		// A sleeping watch is resumed first so its last sleep is counted before the run is closed.
		if (status == STATE_SLEEP) {
			resume();
		}

		if (status == STATE_RUN) {
			status = STATE_IDLE;
			++stopCount;
			// totalRunTime spans start to stop including sleep; before stop() it holds only
			// finished runs.
			totalRunTime += (getCurrTime() - lastStartPivot);
		}
	}

	/**
	 * Suspend.
	 */
	public void suspend() {
		if (status == STATE_RUN) {
			status = STATE_SLEEP;
			++suspendCount;
			lastSuspendPivot = getCurrTime();
		}
	}

	/**
	 * Starts the watch directly in the suspended state.
	 */
	public void startAndSuspend() {
		if (status == STATE_IDLE) {
			status = STATE_SLEEP;
			++startCount;
			++suspendCount;
			lastSuspendPivot = getCurrTime();
			// Both pivots are equal, so all time until the first resume() counts as sleep.
			lastStartPivot= lastSuspendPivot;
		}
	}	
	
	/**
	 * Resume.
	 */
	public void resume() {
		if (status == STATE_SLEEP) {
			status = STATE_RUN;
			++resumeCount;
			totalSleepTime += (getCurrTime() - lastSuspendPivot);
		}
	}

	/**
	 * Reset.
	 */
	public void reset() {
		status = STATE_IDLE;
		startCount = 0;
		stopCount = 0;
		suspendCount = 0;
		resumeCount = 0;
		totalRunTime = 0;
		totalSleepTime = 0;
		lastStartPivot = 0;
		lastSuspendPivot = 0;
	}

	/**
	 * Gets the curr time.
	 *
	 * @return the curr time
	 */
	private long getCurrTime() {
		// uptimeMillis stops during deep sleep, so such time is in neither total.
		return SystemClock.uptimeMillis();
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the run count.
	 *
	 * @return the run count
	 */
	public int getRunCount() {
		// Counts finished runs, that is stops, not starts.
		return stopCount;
	}

	/**
	 * Gets the sleep count.
	 *
	 * @return the sleep count
	 */
	public int getSleepCount() {
		return resumeCount;
	}

	/**
	 * Gets the total run time.
	 *
	 * @return the total run time
	 */
	public long getTotalRunTime() {
		return totalRunTime;
	}

	/**
	 * Gets the total sleep time.
	 *
	 * @return the total sleep time
	 */
	public long getTotalSleepTime() {
		return totalSleepTime;
	}

	/**
	 * Gets the run time.
	 *
	 * @return the run time
	 */
	public long getRunTime() {
		// Example: start at 1000, suspend at 1200, resume at 1500, stop at 1800 gives totalRunTime
		// 800, totalSleepTime 300 and run time 500.
		return totalRunTime - totalSleepTime;
	}

	/**
	 * To report string.
	 *
	 * @return the string
	 */
	public String toReportString() {
		// The first figure includes sleep, the second excludes it.
		return String.format("%1$s: %2$dmsec (excl. %3$dmsec)", name, totalRunTime, getRunTime());
	}
}
