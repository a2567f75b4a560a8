package com.teltaria.android.andred.util;

import android.os.SystemClock;

/**
 * Measures elapsed time in SystemClock.uptimeMillis milliseconds through a small state machine.
 * start moves IDLE to RUN, suspend moves RUN to SLEEP, resume moves SLEEP back to RUN, and stop
 * ends a run from RUN or SLEEP. A call made in any other state does nothing. The constructor is
 * package-private, so code outside the package gets instances through StopWatchManager.
 */
public final class StopWatch {
	
	public final static int STATE_IDLE 	= 0;
	public final static int STATE_RUN 	= 1;
	public final static int STATE_SLEEP = 2;
	
	private int status;
	
	private String name;
	private int startCount;
	private int stopCount;
	private int suspendCount;
	private int resumeCount;
	

	private long totalRunTime;
	private long totalSleepTime;
	
	private long lastStartPivot;		// RUN計測用のPivot
	private long lastSuspendPivot;		// SLEEP計測用のPivot

	/**
	 * 構築子
	 * @param name
	 */
	StopWatch(String name){
		status = STATE_IDLE;
		
		this.name = name;	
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
	 * 開始
	 */
	public void start(){
		if(status == STATE_IDLE){
			status = STATE_RUN;
			startCount++;
			lastStartPivot = getCurrTime();
		}
	}
	
	/**
	 * 終了
	 */
	public void stop(){
		// Resuming first adds the open sleep interval to totalSleepTime before the run is closed.
		if(status == STATE_SLEEP){					// 休憩中だったら強制復帰
			resume();
		}	
		if(status == STATE_RUN){
			status = STATE_IDLE;
			stopCount++;			
			// Run time includes any sleep; the sleep is subtracted only in getRunTime.
			totalRunTime += getCurrTime() - lastStartPivot;
		}
	}
	
	/**
	 * 休憩
	 */
	public void suspend(){
		if(status == STATE_RUN){
			status = STATE_SLEEP;
			suspendCount++;
			lastSuspendPivot = getCurrTime();
		}
	}
	
	public void resume(){
		if(status == STATE_SLEEP){
			status = STATE_RUN;
			resumeCount++;
			totalSleepTime += getCurrTime() - lastSuspendPivot; 
		}

	}
	
	public void reset(){
		status = STATE_IDLE;
		
		totalRunTime = 0;
		totalSleepTime = 0;
	
		startCount = 0;
		stopCount = 0;
		suspendCount = 0;
		resumeCount = 0;
		
		lastStartPivot = 0;
		lastSuspendPivot = 0;		
	}
	
	private long getCurrTime(){
		return SystemClock.uptimeMillis();
		
		
	}
	
	public String getName(){
		return name;
	}
	
	/**
	 * Counts finished runs, meaning stop calls that ended a run, not starts.
	 */
	public int getRunCount(){
		return stopCount;
	}
	public int getSleepCount(){
		return resumeCount;
	}
	
	public long getTotalRunTime(){
		return totalRunTime;
	}
	public long getTotalSleepTime(){
		return totalSleepTime;
	}
	/**
	 * Run time minus sleep time. For example, start at 1000, suspend at 1300, resume at 1500 and
	 * stop at 2000 give 1000 - 200 = 800.
	 */
	public long getRunTime(){
		return totalRunTime - totalSleepTime;
	}
	
	
	public String toReportString(){				// レポート用
		// The first number is the total including sleep; the second is the time with sleep
		// excluded.
		return String.format("%1$s: %2$dmsec (excl. %3$dmsec)", name, totalRunTime, getRunTime());
	}
}
