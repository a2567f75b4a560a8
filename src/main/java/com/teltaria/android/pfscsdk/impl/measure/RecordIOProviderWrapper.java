/*
 * Wraps an IRecordIOProvider so that every record operation the engine calls into is counted in
 * the shared "service" stopwatch rather than the "engine" one. Each method swaps the two watches
 * through TimeLogger, passes the same arguments to the wrapped provider, swaps the watches back
 * and returns the provider's Result unchanged. The watches are the static, name-keyed ones held by
 * StopWatchManager. WrenchManager.driveWrench uses the same watches and keeps engine time running
 * while the engine works. If the wrapped call throws, the swap back is skipped and service time
 * stays running.
 */
package com.teltaria.android.pfscsdk.impl.measure;

import com.teltaria.android.andred.jni.IRecordIOProvider;
import com.teltaria.android.andred.jni.data.AllocateRecordRequest;
import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.data.ReadRecbodyRequest;
import com.teltaria.android.andred.jni.data.RemoveRecordRequest;
import com.teltaria.android.andred.jni.data.RequestToken;
import com.teltaria.android.andred.jni.data.ResolveCollisionRequest;
import com.teltaria.android.andred.jni.data.ResolveDuplicationRequest;
import com.teltaria.android.andred.jni.data.WriteRecbodyRequest;
import com.teltaria.android.andred.jni.data.WriteRechdrRequest;
import com.teltaria.android.andred.jni.enums.RecordState;
import com.teltaria.android.andred.jni.enums.RejectedReason;
import com.teltaria.android.andred.jni.enums.Result;

/**
 * The Class RecordIOProviderWrapper - measures the service time spent in the wrapped provider.
 *
 */
public final class RecordIOProviderWrapper implements IRecordIOProvider {

	/** The provider. */
	private IRecordIOProvider provider;
	
	/**
	 * Instantiates a new record io provider wrapper.
	 *
	 * @param recordIOProvider the record io provider
	 */
	public RecordIOProviderWrapper(IRecordIOProvider recordIOProvider) {
		// There is no null check, so a null provider throws a NullPointerException on the first
		// delegated call, after the watches have already been swapped.
		this.provider = recordIOProvider;
	}

	
	/* (non-Javadoc)
	 * @see com.teltaria.android.andred.jni.IRecordIOProvider#allocateRecords(com.teltaria.android.andred.jni.data.RequestToken, com.teltaria.android.andred.jni.data.AllocateRecordRequest[])
	 */
	public Result allocateRecords(RequestToken token, AllocateRecordRequest[] requests) {
		// Each StopWatch call does nothing when the watch is in the wrong state, so outside a
		// TimeLogger.start() to stop() window, when the watches are idle, this call records
		// nothing.
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		
		// Arguments and result pass through untouched; only the time around the call is counted.
		Result retval = provider.allocateRecords(token, requests);
		
		// Swap back before returning so that time after control goes back to the engine counts as
		// engine time again. Example: if this call runs from 120 to 150 ms, the engine watch
		// sleeps for those 30 ms and they appear only in service time.
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
		return retval;
	}

	/* (non-Javadoc)
	 * @see com.teltaria.android.andred.jni.IRecordIOProvider#catchRejectedRecord(int, com.teltaria.android.andred.jni.data.Luid, com.teltaria.android.andred.jni.enums.RejectedReason, com.teltaria.android.andred.jni.enums.RecordState)
	 */
	public Result catchRejectedRecord(int datastoreId,
			Luid luid,
			RejectedReason rejectedReason,
			RecordState recordState) {
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		
		// The rejected-record report takes no RequestToken but is timed with the same swap.
		Result retval = provider.catchRejectedRecord(datastoreId, luid, rejectedReason, recordState);
		
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
		return retval;
	}

	/* (non-Javadoc)
	 * @see com.teltaria.android.andred.jni.IRecordIOProvider#readRecbody(com.teltaria.android.andred.jni.data.RequestToken, com.teltaria.android.andred.jni.data.ReadRecbodyRequest)
	 */
	public Result readRecbody(RequestToken token, ReadRecbodyRequest request) {
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		
		// Reading a record body is counted as service time in full.
		Result retval = provider.readRecbody(token, request);
		
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
		return retval;
	}

	/* (non-Javadoc)
	 * @see com.teltaria.android.andred.jni.IRecordIOProvider#removeAllRecords(com.teltaria.android.andred.jni.data.RequestToken, int)
	 */
	public Result removeAllRecords(RequestToken token, int datastoreId) {
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		
		// Removing a whole datastore's records is timed as one service interval, however many
		// records it touches.
		Result retval = provider.removeAllRecords(token, datastoreId);
		
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
		return retval;
	}

	/* (non-Javadoc)
	 * @see com.teltaria.android.andred.jni.IRecordIOProvider#removeRecords(com.teltaria.android.andred.jni.data.RequestToken, int, com.teltaria.android.andred.jni.data.RemoveRecordRequest[])
	 */
	public Result removeRecords(RequestToken token,
			int datastoreId,
			RemoveRecordRequest[] requests) {
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		
		// A batch removal is also one interval, and an empty requests array still swaps the
		// watches.
		Result retval = provider.removeRecords(token, datastoreId, requests);
		
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
		return retval;
	}

	/* (non-Javadoc)
	 * @see com.teltaria.android.andred.jni.IRecordIOProvider#resolveCollision(com.teltaria.android.andred.jni.data.RequestToken, com.teltaria.android.andred.jni.data.ResolveCollisionRequest)
	 */
	public Result resolveCollision(RequestToken token,
			ResolveCollisionRequest request) {
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		
		Result retval = provider.resolveCollision(token, request);
		
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
		return retval;
	}

	/* (non-Javadoc)
	 * @see com.teltaria.android.andred.jni.IRecordIOProvider#resolveDuplication(com.teltaria.android.andred.jni.data.RequestToken, com.teltaria.android.andred.jni.data.ResolveDuplicationRequest)
	 */
	public Result resolveDuplication(RequestToken token,
			ResolveDuplicationRequest request) {
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		
		Result retval = provider.resolveDuplication(token, request);
		
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
		return retval;
	}

	/* (non-Javadoc)
	 * @see com.teltaria.android.andred.jni.IRecordIOProvider#writeRecbody(com.teltaria.android.andred.jni.data.RequestToken, com.teltaria.android.andred.jni.data.WriteRecbodyRequest)
	 */
	public Result writeRecbody(RequestToken token,
			WriteRecbodyRequest request) {
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		
		Result retval = provider.writeRecbody(token, request);
		
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
		return retval;
	}

	/* (non-Javadoc)
	 * @see com.teltaria.android.andred.jni.IRecordIOProvider#writeRechdr(com.teltaria.android.andred.jni.data.RequestToken, com.teltaria.android.andred.jni.data.WriteRechdrRequest)
	 */
	public Result writeRechdr(RequestToken token,
			WriteRechdrRequest request) {
		TimeLogger.resumeServiceTimeAndSuspendEngineTime();
		
		Result retval = provider.writeRechdr(token, request);
		
		TimeLogger.suspendServiceTimeAndResumeEngineTime();
		// The Result is returned only after the watches are swapped back, so nothing after this
		// point counts as service time.
		return retval;
	}

}
