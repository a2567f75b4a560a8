/*
 * Sits between native record I/O callbacks and an application provider. Each delegating method
 * suspends the shared main stop watch, logs its arguments, delegates, logs the result, and resumes
 * the watch before returning the delegate's Result unchanged. removeAllRecords is the one
 * exception: it answers with a fixed Result instead of delegating. The stop watch is fetched from
 * AndredLog on each call, so every suspend must be matched by a resume inside the same method for
 * the main timing to keep excluding the provider's work.
 */
package com.teltaria.android.andred.jni.impl;

import com.teltaria.android.andred.AndredLog;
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
import com.teltaria.android.andred.util.StopWatch;

/**
 * IRecordIOProvider wrapper that logs each call and suspends the main stop
 * watch while the wrapped provider runs.
 */
public class RecordIOProviderImpl implements IRecordIOProvider {

	/**
	 * Not checked for null; every delegating method dereferences it directly and would throw
	 * NullPointerException on a null provider.
	 */
	private final IRecordIOProvider provier;

	private int mJNIEnvPointer;

	public RecordIOProviderImpl(IRecordIOProvider recordIOProvider) {
		this.provier = recordIOProvider;

		mJNIEnvPointer = getJNIEnvPointer();
	}

	private int getJNIEnvPointer() {
		return _getJNIEnvPointer();
	}

	private native int _getJNIEnvPointer();

	public static int allocateRecordCount = 1;

	/* (非 Javadoc)
	 * @see com.teltaria.android.andred.jni.IRecordIOProvider#allocateRecords(com.teltaria.android.andred.jni.data.RequestToken, com.teltaria.android.andred.jni.data.AllocateRecordRequest[])
	 */
	@Override
	public Result allocateRecords(RequestToken token,
			AllocateRecordRequest[] requests) {
		// Suspending before the entry log puts both the logging and the provider's work outside
		// the main measured time.
		final StopWatch w = AndredLog.getMainStopWatch();
		w.suspend();

		if (AndredLog.isEnable()) {
			AndredLog.fin(token, requests);
		}
		
		// If the provider throws, the exception propagates before w.resume() runs, and the watch
		// stays suspended.
		Result result = provier.allocateRecords(token, requests);
				
		if(AndredLog.isEnable()){
			AndredLog.fout(result);
		}
		
		// The watch resumes only after the exit log, mirroring the suspend order above.
		w.resume();
		return result;
	}

	/* (非 Javadoc)
	 * @see com.teltaria.android.andred.jni.IRecordIOProvider#readRecbody(com.teltaria.android.andred.jni.data.RequestToken, com.teltaria.android.andred.jni.data.ReadRecbodyRequest)
	 */
	@Override
	public Result readRecbody(RequestToken token, ReadRecbodyRequest request) {
		final StopWatch w = AndredLog.getMainStopWatch();
		w.suspend();

		if (AndredLog.isEnable()) {
			AndredLog.fin(token, request);
		}

		// Follows the same suspend, log, delegate, log, resume sequence as allocateRecords; the
		// token and request are forwarded unchanged.
		Result result = provier.readRecbody(token, request);
		
		if(AndredLog.isEnable()){
			AndredLog.fout(result);
		}
		
		w.resume();
		return result;
	}

	/* (非 Javadoc)
	 * @see com.teltaria.android.andred.jni.IRecordIOProvider#removeRecords(com.teltaria.android.andred.jni.data.RequestToken, int, com.teltaria.android.andred.jni.data.RemoveRecordRequest[])
	 */
	@Override
	public Result removeRecords(RequestToken token, int storeId,
			RemoveRecordRequest[] requests) {
		final StopWatch w = AndredLog.getMainStopWatch();
		w.suspend();

		if (AndredLog.isEnable()) {
			// storeId is autoboxed so it can be logged alongside the token and the request array.
			AndredLog.fin(token, storeId, requests);
		}

		// The request array is passed on as received; an empty or null array reaches the provider
		// as is, because this wrapper adds no checks.
		Result result = provier.removeRecords(token, storeId, requests);
		
		if(AndredLog.isEnable()){
			AndredLog.fout(result);
		}
		
		w.resume();
		return result;
	}

	/* (非 Javadoc)
	 * @see com.teltaria.android.andred.jni.IRecordIOProvider#resolveCollision(com.teltaria.android.andred.jni.data.RequestToken, com.teltaria.android.andred.jni.data.ResolveCollisionRequest)
	 */
	@Override
	public Result resolveCollision(RequestToken token,
			ResolveCollisionRequest request) {

		final StopWatch w = AndredLog.getMainStopWatch();
		w.suspend();

		if (AndredLog.isEnable()) {
			AndredLog.fin(token, request);
		}

		// The provider's Result, including any failure code, is returned without inspection.
		Result result = provier.resolveCollision(token, request);
		
		if(AndredLog.isEnable()){
			AndredLog.fout(result);
		}
		
		w.resume();
		return result;
	}

	/* (非 Javadoc)
	 * @see com.teltaria.android.andred.jni.IRecordIOProvider#resolveDuplication(com.teltaria.android.andred.jni.data.RequestToken, com.teltaria.android.andred.jni.data.ResolveDuplicationRequest)
	 */
	@Override
	public Result resolveDuplication(RequestToken token,
			ResolveDuplicationRequest request) {
		final StopWatch w = AndredLog.getMainStopWatch();
		w.suspend();

		if (AndredLog.isEnable()) {
			AndredLog.fin(token, request);
		}

		// Duplication requests follow the same path; the wrapper adds no validation of the
		// request.
		Result result = provier.resolveDuplication(token, request);
		
		if(AndredLog.isEnable()){
			AndredLog.fout(result);
		}
		
		w.resume();
		return result;
	}

	/* (非 Javadoc)
	 * @see com.teltaria.android.andred.jni.IRecordIOProvider#writeRecbody(com.teltaria.android.andred.jni.data.RequestToken, com.teltaria.android.andred.jni.data.WriteRecbodyRequest)
	 */
	@Override
	public Result writeRecbody(RequestToken token, WriteRecbodyRequest request) {
		final StopWatch w = AndredLog.getMainStopWatch();
		w.suspend();

		if (AndredLog.isEnable()) {
			AndredLog.fin(token, request);
		}

		// The body write counts as provider work, not main work, because the watch is suspended
		// around it.
		Result result = provier.writeRecbody(token, request);
		
		if(AndredLog.isEnable()){
			AndredLog.fout(result);
		}
		
		w.resume();
		return result;
	}

	/* (非 Javadoc)
	 * @see com.teltaria.android.andred.jni.IRecordIOProvider#writeRechdr(com.teltaria.android.andred.jni.data.RequestToken, com.teltaria.android.andred.jni.data.WriteRechdrRequest)
	 */
	@Override
	public Result writeRechdr(RequestToken requestToken,
			WriteRechdrRequest request) {

		final StopWatch w = AndredLog.getMainStopWatch();
		w.suspend();

		if (AndredLog.isEnable()) {
			AndredLog.fin(requestToken, request);
		}

		// Header writes log under the requestToken name but are otherwise handled exactly like
		// writeRecbody.
		Result result = provier.writeRechdr(requestToken, request);
		
		if(AndredLog.isEnable()){
			AndredLog.fout(result);
		}
		
		w.resume();
		return result;
	}

	/* (非 Javadoc)
	 * @see com.teltaria.android.andred.jni.IRecordIOProvider#removeAllRecords(com.teltaria.android.andred.jni.data.RequestToken, int)
	 */
	@Override
	public Result removeAllRecords(RequestToken token, int soterId) {

		// Still suspends, logs and resumes like the delegating methods, so callers see the same
		// log and timing pattern. The returned code is fixed regardless of token or soterId.
		final StopWatch w = AndredLog.getMainStopWatch();
		w.suspend();

		if (AndredLog.isEnable()) {
			AndredLog.fin(token, soterId);
		}

		// not delegated to the wrapped provider
		Result result = new Result(-2147483645);
		
		if(AndredLog.isEnable()){
			AndredLog.fout(result);
		}
		
		w.resume();
		return result;
	}

	/* (非 Javadoc)
	 * @see com.teltaria.android.andred.jni.IRecordIOProvider#catchRejectedRecord(int, com.teltaria.android.andred.jni.data.Luid, com.teltaria.android.andred.jni.enums.RejectedReason, com.teltaria.android.andred.jni.enums.RecordState)
	 */
	@Override
	public Result catchRejectedRecord(int storeId, Luid luid,
			RejectedReason reason, RecordState state) {
		final StopWatch w = AndredLog.getMainStopWatch();
		w.suspend();

		if (AndredLog.isEnable()) {
			AndredLog.fin(storeId, luid, reason, state);
		}

		// Rejection reports carry no token; the store id, luid, reason and state are forwarded in
		// the order received.
		Result result = provier.catchRejectedRecord(storeId, luid, reason, state);
		
		if(AndredLog.isEnable()){
			AndredLog.fout(result);
		}
		
		w.resume();
		return result;
	}

}
