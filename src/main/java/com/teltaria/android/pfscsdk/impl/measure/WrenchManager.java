package com.teltaria.android.pfscsdk.impl.measure;

import com.teltaria.android.andred.jni.enums.Result;

/**
 * The Class WrenchManager - measures the engine time spent driving the wrench.
 *
 */
public final class WrenchManager {

	/**
	 * Dispose wrench.
	 *
	 * @param pfsEngine the pfs engine
	 */
	public static void disposeWrench(Wrench pfsEngine) {
		// No watch switch here, so disposal is not timed.
		com.teltaria.android.andred.jni.WrenchManager.disposeWrench(pfsEngine.engine);
	}
	
	/**
	 * Drive wrench.
	 *
	 * @param pfsEngine the pfs engine
	 * @return the result
	 */
	public static Result driveWrench(Wrench pfsEngine) {
		// This is the reverse of the provider wrappers: driving counts as engine time. Callbacks
		// made meanwhile switch to service time and back within this call.
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
		
		Result retval = com.teltaria.android.andred.jni.WrenchManager.driveWrench(pfsEngine.engine);
		
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		return retval;
	}
}
