package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.DrivePFSEngineListener;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.measure.Wrench;
import com.teltaria.android.pfscsdk.impl.measure.WrenchManager;

import java.util.concurrent.Callable;

/**
 * The internal activate task.<br>
 * call {@link WrenchManager#driveWrench(Wrench)} under background thread.
 */
public final class DrivePFSEngineTask implements Callable<Result> {
	private final Wrench pfsEngine;
	private final DrivePFSEngineListener listner;
	
	/**
	 * Constructs a new activate task instance with the specific PFSEngine instance. Please pass the null value if you don't need the notification.
	 * 
	 * @param pfsEngine is the PFSEngine object which is activate target.
	 * @param listner is the optional notification receiver. pass null value if you don't need.
	 */
	public DrivePFSEngineTask(Wrench pfsEngine, DrivePFSEngineListener listner) {
		this.pfsEngine = pfsEngine;
		this.listner = listner;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	public Result call() throws Exception {
		final int logId = 1507328;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}
		
		// A null engine returns before the listener hears anything, so neither listener callback
		// runs for it.
		if (this.pfsEngine == null) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, 0);
			}
			return new Result(-2147483647);
		}
		
		// The listener is optional. When present, onStartDrivePFSEngine runs before driving and
		// onEndDrivePFSEngine after it, on the thread running call(), with the same Result that
		// call() returns.
		if (this.listner != null) {
			this.listner.onStartDrivePFSEngine();
		}
		
		Result retval = WrenchManager.driveWrench(this.pfsEngine);
		
		if (this.listner != null) {
			this.listner.onEndDrivePFSEngine(retval);
		}
		
		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0);
		}
		
		return retval;
	}
}
