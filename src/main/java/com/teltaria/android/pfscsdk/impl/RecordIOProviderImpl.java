/*
 * Serves the sync engine's record I/O callbacks by doing each step through the
 * RechdrRecbodyResolver: allocating, reading and writing record headers and bodies, removing
 * records, and resolving collisions and duplications. Each handler that answers the engine wraps
 * its response in an Ack task inside a SuspendableTask and runs it on the PFSEngineThreadExecutor,
 * bounded by the configured recordIOAckTimeout. If that run returns false, the handler's result
 * becomes the failure value. catchStartSync has to run before any collision or duplication is
 * resolved, because both read the saved store URI and sync mode to find their SyncModeData.
 * Records held back instead of applied go into three database singletons. Rejected, purged and
 * received record URIs build up across calls until clearNotifyingInformation empties them.
 */
package com.teltaria.android.pfscsdk.impl;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.teltaria.android.andred.jni.IRecordIOProvider;
import com.teltaria.android.andred.jni.data.AllocateRecordRequest;
import com.teltaria.android.andred.jni.data.AllocateRecordResponse;
import com.teltaria.android.andred.jni.data.IndexedPropertyValue;
import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.data.PropertyValue;
import com.teltaria.android.andred.jni.data.ReadRecbodyRequest;
import com.teltaria.android.andred.jni.data.ReadRecbodyResponse;
import com.teltaria.android.andred.jni.data.RecordStatus;
import com.teltaria.android.andred.jni.data.RemoveRecordRequest;
import com.teltaria.android.andred.jni.data.RemoveRecordResponse;
import com.teltaria.android.andred.jni.data.RequestToken;
import com.teltaria.android.andred.jni.data.ResolveCollisionRequest;
import com.teltaria.android.andred.jni.data.ResolveCollisionResponse;
import com.teltaria.android.andred.jni.data.ResolveDuplicationRequest;
import com.teltaria.android.andred.jni.data.ResolveDuplicationResponse;
import com.teltaria.android.andred.jni.data.WriteRecbodyRequest;
import com.teltaria.android.andred.jni.data.WriteRecbodyResponse;
import com.teltaria.android.andred.jni.data.WriteRechdrRequest;
import com.teltaria.android.andred.jni.data.WriteRechdrResponse;
import com.teltaria.android.andred.jni.enums.CollisionReason;
import com.teltaria.android.andred.jni.enums.RecordState;
import com.teltaria.android.andred.jni.enums.RejectedReason;
import com.teltaria.android.andred.jni.enums.ResolveCollisionType;
import com.teltaria.android.andred.jni.enums.ResolveDuplicationType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.PFSyncService;
import com.teltaria.android.pfscsdk.impl.data.DataTypeData;
import com.teltaria.android.pfscsdk.impl.data.PropertyDesc;
import com.teltaria.android.pfscsdk.impl.data.ResolveCollisionData;
import com.teltaria.android.pfscsdk.impl.data.ResolveDuplicationData;
import com.teltaria.android.pfscsdk.impl.data.Setting;
import com.teltaria.android.pfscsdk.impl.data.SyncModeData;
import com.teltaria.android.pfscsdk.impl.data2.DataType;
import com.teltaria.android.pfscsdk.impl.data2.Property;
import com.teltaria.android.pfscsdk.impl.measure.IRecordIOHandler;
import com.teltaria.android.pfscsdk.impl.pendeddatabase.PendedPropertyDatabase;
import com.teltaria.android.pfscsdk.impl.pendeddatabase.PendedRecordDatabase;
import com.teltaria.android.pfscsdk.impl.pendeddatabase.ResolvedPendedDatabase;
import com.teltaria.android.pfscsdk.impl.task.AckAllocateRecordsTask;
import com.teltaria.android.pfscsdk.impl.task.AckReadRecbodyTask;
import com.teltaria.android.pfscsdk.impl.task.AckRemoveRecordsTask;
import com.teltaria.android.pfscsdk.impl.task.AckResolveCollisionTask;
import com.teltaria.android.pfscsdk.impl.task.AckResolveDuplicationTask;
import com.teltaria.android.pfscsdk.impl.task.AckWriteRecbodyTask;
import com.teltaria.android.pfscsdk.impl.task.AckWriteRechdrTask;
import com.teltaria.android.pfscsdk.impl.task.SuspendableTask;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class RecordIOProviderImpl implements IRecordIOProvider, StartSyncListener {
	// フィールド
	private final Context context;
	private final PFSyncService service;
	private final Setting setting;
	private final RechdrRecbodyResolver resolver;
	/**
	 * Set by catchStartSync together with storeUri and null until then; resolveCollision and
	 * resolveDuplication use both to look up SyncModeData.
	 */
	private String syncMode;
	private Uri storeUri;
	/**
	 * Maps each rejected record's URI to the reason code that was broadcast; a second rejection of
	 * the same URI overwrites the earlier reason.
	 */
	private final Map<Uri, Integer> rejectedRecordsAndReasons = new HashMap<Uri, Integer>();
	/**
	 * Filled by deleteRecordAndRegisterPurgedRecord; entries are added without a duplicate check.
	 */
	private final List<Uri> purgedRecords = new java.util.ArrayList<Uri>();
	/**
	 * Filled only through addReceivedRecords, which keeps each URI once.
	 */
	private final List<Uri> receivedRecords = new java.util.ArrayList<Uri>();
	/**
	 * All three pending databases come from getInstance at construction; resolvedPendedDatabase is
	 * assigned nowhere else.
	 */
	private final PendedRecordDatabase pendedRecordDatabase;
	private final PendedPropertyDatabase pendedPropertyDatabase;
	private ResolvedPendedDatabase resolvedPendedDatabase;

	/**
	 * 新しく生成された {@link RecordIOProviderImpl} の新しいインスタンスを初期化します。
	 * 
	 * @param service
	 *            {@link PFSyncService}
	 * @param setting
	 *            {@link Setting}
	 * @param resolver
	 *            {@link RechdrRecbodyResolver}
	 */
	public RecordIOProviderImpl(PFSyncService service, Setting setting, RechdrRecbodyResolver resolver) {
		this.service = service;
		// The assignment compiles only because PFSyncService is a Context, so service doubles as
		// the broadcast context.
		this.context = service;
		this.setting = setting;
		this.resolver = resolver;
		this.pendedRecordDatabase = PendedRecordDatabase.getInstance(service);
		this.pendedPropertyDatabase = PendedPropertyDatabase.getInstance(service);
		this.resolvedPendedDatabase = ResolvedPendedDatabase.getInstance(service);
	}

	/**
	 * レコードの割り当てをリゾルバに要求し、その結果をエンジンに応答します。
	 * 
	 * @param token
	 *            処理結果をライブラリ提供側のロジックに連絡する際に使用されるトークン。
	 * @param requests
	 *            割り当て要求の配列。
	 * @return {@link Result}
	 */
	@Override
	public Result allocateRecords(RequestToken token, AllocateRecordRequest[] requests) {
		final int logId = 1900544;
		
		if(LogUtility.isLoggable()){
			LogUtility.enter(logId);
		}
		
		// With no resolver or no request array, the method returns before anything is
		// acknowledged, so the engine gets no response for this token.
		if(resolver == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 0);
			}
			return new Result(-2147483647);
		}

		if(requests == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 1);
			}
			return new Result(-2147483647);
		}
		
		Result retval = new Result(-2147483647);
		
		// Sized to match requests so the resolver can fill one response per request; any slot it
		// leaves null is filled on failure below.
		final AllocateRecordResponse[] responses = new AllocateRecordResponse[requests.length];
		
		try {
			// If this throws PFSEngineException, retval keeps the failure value set above, which
			// forces the null slots to be filled.
			retval = resolver.allocateRecords(requests, responses);
		} catch (PFSEngineException e) {
			if(Log.isLoggable("PFSCSDK", Log.ERROR)){
				Log.e("PFSCSDK", "resolver.allocateRecords", e);
			}
		}
		
		if(!Utility.isResultOK(retval)){
			// Only null slots are replaced, so responses the resolver already wrote are passed to
			// the engine unchanged.
			setAllocateRecordResponsesNG(responses);
		}
		
		// The executor is checked only after the resolver has done its work; if no engine is
		// available the work stays done but the responses are dropped.
		final PFSEngineThreadExecutor exec = checkAndGetPFSEngineThreadExecutor();
		if(exec == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 4);
			}
			return new Result(-2147483647);
		}
		
		final IRecordIOHandler handler = exec.pfsEngine.getRecordIOHandler();
		final AckAllocateRecordsTask task = new AckAllocateRecordsTask(handler, token, responses);
		final SuspendableTask susTask = new SuspendableTask(task);
		// A false result replaces retval with the failure value even when the resolver succeeded.
		final boolean b = Utility.executeConcurrentlyWithTimeout(exec, susTask, setting.engineParam.recordIOAckTimeout);
		if(!b){
			retval = new Result(-2147483647);
		}
		
		if(LogUtility.isLoggable()){
			LogUtility.leave(logId, 5, Utility.resultToString(retval));
		}

		return retval;
	}

	/**
	 * Example: with three requests where the resolver filled slot 0 and then failed, slots 1 and 2
	 * each get a new response whose result is the failure value and whose luid is left unset.
	 */
	private void setAllocateRecordResponsesNG(final AllocateRecordResponse[] responses) {
		for(int i=0; i<responses.length; i++){
			if(responses[i] == null){
				responses[i] = new AllocateRecordResponse();
				responses[i].result = new Result(-2147483647);
			}
		}
	}

	/**
	 * Checks the executor singleton, its engine and the engine's record I/O handler in that order
	 * and returns null at the first missing one, so callers may call getRecordIOHandler again
	 * without a null check.
	 */
	private PFSEngineThreadExecutor checkAndGetPFSEngineThreadExecutor() {
		final int logId = 1900554;

		if(LogUtility.isLoggable()){
			LogUtility.enter(logId);
		}

		final PFSEngineThreadExecutor retval = PFSEngineThreadExecutor.getInstance();
		if(retval == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 1);
			}
			return null;
		}

		if(retval.pfsEngine == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 2);
			}
			return null;
		}

		if(retval.pfsEngine.getRecordIOHandler() == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 3);
			}
			return null;
		}
		
		if(LogUtility.isLoggable()){
			LogUtility.leave(logId, 0);
		}

		return retval;
	}

	@Override
	public Result catchRejectedRecord(int storeId, Luid luid, RejectedReason reason,
			RecordState state) {
		final int logId = 1900549;

		if(LogUtility.isLoggable()){
			LogUtility.enter(logId);
		}

		// Both luid and reason are needed to build the URI and the reason code; without them
		// nothing is broadcast or recorded.
		if(luid == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 0);
			}
			return new Result(-2147483647);
		}

		if(reason == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 1);
			}
			return new Result(-2147483647);
		}

		final Intent intent = new Intent("com.teltaria.android.pfscsdk.REJECTEDRECORD");

		// The same URI is used in the broadcast, in the listener Bundle and as the key in
		// rejectedRecordsAndReasons.
		final Uri recordUri = Utility.getRecordUriFromLuid(luid, setting);

		// Maps the engine reason to the reported code: engine 0 becomes 1, engine 1 becomes 0, and
		// 2 to 5 pass through unchanged; an unknown value is logged and keeps the starting value
		// 2.
		int rejectReason = 2;
		switch (reason.value) {
		case 0:
			rejectReason = 1;
			break;
		case 1:
			rejectReason = 0;
			break;
		case 2:
			rejectReason = 2;
			break;
		case 3:
			rejectReason = 3;
			break;
		case 4:
			rejectReason = 4;
			break;
		case 5:
			rejectReason = 5;
			break;
		default:
			if(Log.isLoggable("PFSCSDK", Log.WARN)){
				Log.w("PFSCSDK", String.format("Invalid RejectReason %d", reason.value));
			}
			break;
		}

		intent.putExtra("recordUri", recordUri);
		intent.putExtra("rejectReason", rejectReason);

		// The same URI and code go out twice: once as a broadcast Intent to any receiver of the
		// action, and once in a Bundle to the session listener.
		context.sendBroadcast(intent);

		final Bundle extras = new Bundle();
		extras.putParcelable("recordUri", recordUri);
		extras.putInt("rejectReason", rejectReason);
		service.getSessionListener().callOnRejectedRecord(extras);

		// Recorded only after both notifications have been sent; this callback sends no
		// acknowledgement task to the engine.
		rejectedRecordsAndReasons.put(recordUri, rejectReason);

		if(LogUtility.isLoggable()){
			LogUtility.leave(logId, 2);
		}

		return new Result(0);
	}

	@Override
	public Result readRecbody(RequestToken token, ReadRecbodyRequest request) {
		final int logId = 1900545;

		if(LogUtility.isLoggable()){
			LogUtility.enter(logId);
		}

		if(resolver == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 0);
			}
			return new Result(-2147483647);
		}

		Result r = new Result(-2147483647);
		final ReadRecbodyResponse response = new ReadRecbodyResponse();
		// FileNotFoundException is caught ahead of its superclass IOException; every caught
		// exception leaves r at the failure value.
		try {
			r = resolver.readRecbody(request, response);
		} catch (PFSEngineException e) {
			if(Log.isLoggable("PFSCSDK", Log.ERROR)){
				Log.e("PFSCSDK", "exception occurs", e);
			}
		} catch (FileNotFoundException e) {
			if(Log.isLoggable("PFSCSDK", Log.ERROR)){
				Log.e("PFSCSDK", "exception occurs", e);
			}
		} catch (IOException e) {
			if(Log.isLoggable("PFSCSDK", Log.ERROR)){
				Log.e("PFSCSDK", "exception occurs", e);
			}
		}
		
		// If the resolver never set a result, for example because it threw, the response is marked
		// failed so the engine still receives a result with it.
		if(response.result == null){
			Utility.setReadRecbodyResponseNG(response, -1);
		}
		
		final PFSEngineThreadExecutor exec = checkAndGetPFSEngineThreadExecutor();
		if(exec == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 2);
			}
			return new Result(-2147483647);
		}

		final IRecordIOHandler handler = exec.pfsEngine.getRecordIOHandler();
		final AckReadRecbodyTask task = new AckReadRecbodyTask(handler, token, response);
		final SuspendableTask susTask = new SuspendableTask(task);
		final boolean b = Utility.executeConcurrentlyWithTimeout(exec, susTask, setting.engineParam.recordIOAckTimeout);
		if(!b){
			r = new Result(-2147483647);
		}

		if(LogUtility.isLoggable()){
			LogUtility.leave(logId, 3, Utility.resultToString(r));
		}

		// The value returned comes from the resolver or the timeout and is separate from the
		// result carried in the acknowledged response.
		return r;
	}

	@Override
	public Result removeAllRecords(RequestToken token, int soterId) {
		return null;
	}

	@Override
	public Result removeRecords(RequestToken token, int storeId, RemoveRecordRequest[] requests) {
		final int logId = 1900546;

		if(LogUtility.isLoggable()){
			LogUtility.enter(logId);
		}

		if(resolver == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 0);
			}
			return new Result(-2147483647);
		}

		if(requests == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 1);
			}
			return new Result(-2147483647);
		}

		final RemoveRecordResponse[] responses = new RemoveRecordResponse[requests.length];
		// deleteRecords is called outside any try block, unlike the allocate and read paths.
		Result r = resolver.deleteRecords(requests, responses);

		if(!Utility.isResultOK(r)){
			// Runs only when the overall result is not OK, and only for responses the resolver did
			// not fill.
			setRemoveRecordResponsesNG(responses, requests);
		}

		final PFSEngineThreadExecutor exec = checkAndGetPFSEngineThreadExecutor();
		if(exec == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 3);
			}
			return new Result(-2147483647);
		}

		final IRecordIOHandler handler = exec.pfsEngine.getRecordIOHandler();
		final AckRemoveRecordsTask task = new AckRemoveRecordsTask(handler, token, responses);
		final SuspendableTask susTask = new SuspendableTask(task);
		final boolean b = Utility.executeConcurrentlyWithTimeout(exec, susTask, setting.engineParam.recordIOAckTimeout);
		if(!b){
			r = new Result(-2147483647);
		}

		if(LogUtility.isLoggable()){
			LogUtility.leave(logId, 4, Utility.resultToString(r));
		}

		return r;
	}

	/**
	 * Copies the luid from the request at the same index, so each failed response still names its
	 * record; responses and requests have the same length by construction.
	 */
	private void setRemoveRecordResponsesNG(
			final RemoveRecordResponse[] responses, final RemoveRecordRequest[] requests) {
		for(int i=0; i<responses.length; i++){
			if(responses[i] == null){
				responses[i] = new RemoveRecordResponse();
				responses[i].result = new Result(-2147483647);
				responses[i].luid = requests[i].luid;
			}
		}
	}

	@Override
	public Result resolveCollision(RequestToken token, ResolveCollisionRequest request) {
		final int logId = 1900550;
		
		if(LogUtility.isLoggable()){
			LogUtility.enter(logId);
		}
		
		if(token == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 0);
			}
			return new Result(-2147483647);
		}
		
		if(request == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 1);
			}
			return new Result(-2147483647);
		}
		
		// Depends on storeUri and syncMode saved earlier by catchStartSync.
		final SyncModeData syncModeData = Utility.getSyncModeDataFromUriAndSyncMode(storeUri, syncMode, setting);
		if(syncModeData == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 2);
			}
			return new Result(-2147483647);
		}
		
		// The executor is checked before any resolution step, so with no engine the method changes
		// no records.
		final PFSEngineThreadExecutor exec = checkAndGetPFSEngineThreadExecutor();
		if(exec == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 4);
			}
			return new Result(-2147483647);
		}

		boolean useSummaryMerge = false;
		int rt = 0;
		// A replace-on-both-sides collision whose stored client merge key equals the incoming one
		// is resolved with the duplication settings; any other collision uses the per-reason
		// collision settings.
		if(isSameMergeKey(request, exec)){
			useSummaryMerge = syncModeData.resolveDuplicationData.useSummaryMerge;
			rt = determineResolveCollisionTypeAsDuplication(syncModeData.resolveDuplicationData);
		} else {
			useSummaryMerge = syncModeData.resolveCollisionData.useSummaryMerge;
			rt = determineResolveCollisionType(request.collisionReason, syncModeData.resolveCollisionData);
		}
		
		final Luid sourceLuid = request.luid;
		Luid targetLuid = null;
		final ResolveCollisionType type = Utility.convertResolveCollisionType(rt);
		// Computed before the chosen action runs; it is non-null only for type 0, where it reports
		// whether the client record's file can still be read.
		final Boolean hasRemainder = getHasRemainder(request.storeId, sourceLuid, type);
		
		Result retval = null;
		// Type 0 keeps the client record and forgets its sent files; 1 applies the server side; 2
		// keeps the client record and, unless the server deleted it, also allocates the server
		// data as a new record; 3 holds the server record in the pending databases.
		switch (type.value) {
		case 0:
			revertSentFileList(request.luid);
			retval = new Result(0);
			break;
		case 1:
			Receiver<Luid> outLuid = new Receiver<Luid>();
			retval = resolveCollisionByServerWin(request, outLuid);
			targetLuid = outLuid.value;
			break;
		case 2:
			revertSentFileList(request.luid);
			if(request.collisionReason.value != 1){	// サーバー側で削除された場合は何もしない
				Receiver<Luid> recv = new Receiver<Luid>();
				retval = allocateRecord(request.request, recv);
				targetLuid = recv.value;
			} else {
				retval = new Result(0);
			}
			break;
		case 3:
			revertSentFileList(request.luid);
			Receiver<Luid> recv = new Receiver<Luid>();
			retval = allocatePendedCollidedRecord(request, recv);
			targetLuid = recv.value;
			break;
		default:
			if(Log.isLoggable("PFSCSDK", Log.WARN)){
				Log.w("PFSCSDK", String.format("unknown ResolveCollisionType=%d", type.value));
			}
			retval = new Result(-2147483647);
			break;
		}
		
		// Filled even when the action failed, so the engine is always acknowledged with the chosen
		// type and both LUIDs, targetLuid being null when no target was set.
		final ResolveCollisionResponse response = new ResolveCollisionResponse();
		{
			response.result = retval;
			response.useSummaryMerge = useSummaryMerge;
			response.type = type;
			response.sourceLuid = sourceLuid;
			response.targetLuid = targetLuid;
			response.hasRemainder = hasRemainder;
		}
		
		final IRecordIOHandler handler = exec.pfsEngine.getRecordIOHandler();
		final AckResolveCollisionTask task = new AckResolveCollisionTask(handler, token, response);
		final SuspendableTask susTask = new SuspendableTask(task);
		final boolean b = Utility.executeConcurrentlyWithTimeout(exec, susTask, setting.engineParam.recordIOAckTimeout);
		if(!b){
			retval = new Result(-2147483647);
		}
		
		if(LogUtility.isLoggable()){
			LogUtility.leave(logId, 5, Utility.resultToString(retval));
		}

		return retval;
	}

	/**
	 * Holds the incoming server record instead of applying it: the target is the request's LUID or
	 * a new "P_" dummy LUID, and the merge-key values are stored under that target.
	 */
	private Result allocatePendedCollidedRecord(ResolveCollisionRequest request, Receiver<Luid> receiver) {
		final Luid sourceLuid = request.luid;
		final Luid targetLuid = getTargetLuidOrGenerateDummyLuid(request.request);
		final List<Property> properties = getProperties(request.request.dataTypeId);
		final ContentValues values = getMergeKeyContentValues(request.request);
		final int pendedReason = getColliedPendedReason(request.collisionReason);
		
		final Result retval;
		if(!isValidAllocatePendedColliedRecord(sourceLuid, targetLuid, properties, values, pendedReason)){
			retval = new Result(-2147483647);
		} else {
			retval = insertPendedRecord(request.storeId, sourceLuid, targetLuid, pendedReason, properties, values);
		}

		// The receiver is set only on success; otherwise it keeps its prior value.
		if(retval.value == 0){
			receiver.value = targetLuid;
		}
		
		return retval;
	}

	/**
	 * Checks conditions in a fixed order and logs only the first one that fails; the log line is
	 * written only when LogUtility reports logging as enabled.
	 */
	private boolean isValidAllocatePendedColliedRecord(Luid sourceLuid, Luid targetLuid,
			final List<Property> properties, final ContentValues values,
			final int pendedReason) {
		final boolean retval;

		if(sourceLuid == null){
			if(LogUtility.isLoggable()){
				Log.w("PFSCSDK", "allocatePendedColliedRecord: sourceLuid is null.");
			}
			retval = false;
		} else if(targetLuid == null){
			if(LogUtility.isLoggable()){
				Log.w("PFSCSDK", "allocatePendedColliedRecord: targetLuid is null.");
			}
			retval = false;
		} else if(properties == null){
			if(LogUtility.isLoggable()){
				Log.w("PFSCSDK", "allocatePendedColliedRecord: properties is null.");
			}
			retval = false;
		} else if(values == null){
			if(LogUtility.isLoggable()){
				Log.w("PFSCSDK", "allocatePendedColliedRecord: values is null.");
			}
			retval = false;
		} else if(pendedReason == -1){
			if(LogUtility.isLoggable()){
				Log.w("PFSCSDK", "allocatePendedColliedRecord: pendedReason is unknown.");
			}
			retval = false;
		} else {
			retval = true;
		}
		
		return retval;
	}

	/**
	 * Collision reasons 0, 1 and 2 map to the pending reason with the same number; any other
	 * reason gives -1, which isValidAllocatePendedColliedRecord rejects.
	 */
	private int getColliedPendedReason(CollisionReason reason) {
		int retval;
		
		switch (reason.value) {
		case 0:
			retval = 0;
			break;
		case 1:
			retval = 1;
			break;
		case 2:
			retval = 2;
			break;
		default:
			retval = -1;
			break;
		}

		return retval;
	}

	private Boolean getHasRemainder(int storeId, Luid luid, ResolveCollisionType type) {
		Boolean retval;
		
		if(type == null){
			retval = null;
		} else {
			switch (type.value) {
			case 0:
				retval = getHasRemainderByCollisionClientWin(storeId, luid);
				break;
			default:
				retval = null;
				break;
			}
		}
		
		return retval;
	}

	/**
	 * Returns null when the store has no file-path property indexes or the record check fails;
	 * otherwise wraps whether the file named by the record can be read.
	 */
	private Boolean getHasRemainderByCollisionClientWin(int storeId, Luid luid) {
		final int[] indexes = Utility.getPropertyFilepathIndexesFromStoreId(storeId, setting);
		Boolean retval;
		
		if(indexes == null){
			retval = null;
		} else {
			final RecordStatus status = new RecordStatus();
			final Result result = Utility.checkRecord(storeId, luid, indexes, status);
			if(!Utility.isResultOK(result)){
				retval = null;
			} else {
				final String filepath = getFilePath(status.propertyValues);
				final boolean hasRemainder = Utility.canRead(filepath);
				retval = new Boolean(hasRemainder);
			}
		}

		return retval;
	}
	
	/**
	 * Only the last property value is looked at, and only when its value type is 4; its
	 * stringValue then has the timestamp removed. A null or empty array gives null.
	 */
	private String getFilePath(IndexedPropertyValue[] propertyValues){
		String retval;
		
		if(propertyValues == null || propertyValues.length <= 0){
			retval = null;
		} else {
			final int index = propertyValues.length - 1;
			final PropertyValue value = propertyValues[index].value;
			if(value.type.value != 4){
				retval = null;
			} else {
				retval = Utility.removeTimeStampFromFilePath(value.stringValue);
			}
		}

		return retval;
	}
	
	private void revertSentFileList(Luid luid){
		// The map is keyed by record ID and is taken from the service's resolver at call time;
		// removing the entry forgets which files were recorded as sent for this record.
		final Map<String, List<String>> sentFilepaths = service.getRechdrRecbodyResolver().sentFilepaths;
		sentFilepaths.remove(luid.recordId);
	}

	/**
	 * Reason 0 points the server request at the client LUID so the server data is allocated into
	 * the existing record, and falls back to that LUID when no LUID comes back. Reason 1 deletes
	 * the client record and succeeds only when exactly one record was deleted. Reason 2 allocates
	 * a new record. Any other reason fails.
	 */
	private Result resolveCollisionByServerWin(ResolveCollisionRequest request, Receiver<Luid> targetLuid) {
		Result retval = null;
		
		switch (request.collisionReason.value) {
		case 0:
			request.request.luid = request.luid;
			
			retval = allocateRecord(request.request, targetLuid);
			if(targetLuid.value == null){
				targetLuid.value = request.luid;
			}
			
			break;
		case 1:
			final int count = deleteRecordAndRegisterPurgedRecord(request.luid);
			
			if(count == 1){
				retval = new Result(0);
				targetLuid.value = null;
			} else {
				retval = new Result(-2147483647);
			}
			break;
		case 2:
			retval = allocateRecord(request.request, targetLuid);
			break;
		default:
			retval = new Result(-2147483647);
			break;
		}
		
		return retval;
	}

	/**
	 * Only a count of exactly 1 registers the record's URI as purged; other counts, including -1,
	 * are returned without registering.
	 */
	private int deleteRecordAndRegisterPurgedRecord(Luid luid) {
		final int retval = resolver.deleteRecord(luid);
		if(retval == 1){
			final Uri recordUri = Utility.getRecordUriFromLuid(luid, setting);
			purgedRecords.add(recordUri);
		}
		
		return retval;
	}

	/**
	 * Reads the client record's merge-key properties through checkRecord, sorts them in place, and
	 * compares element i with the incoming merge key value at i. Example: two incoming values
	 * against three stored ones is false at once; equal lengths are equal only if every pair
	 * matches.
	 */
	private boolean isSameMergeKey(ResolveCollisionRequest request, PFSEngineThreadExecutor exec){
		final int logId = 1900558;
		
		if(LogUtility.isLoggable()){
			LogUtility.enter(logId);
		}
		
		if(!isValidIsSameMergeKeyArg(request)){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 1);
			}
			return false;
		}

		final int[] indexes = getMergeKeyIndexes(request.storeId);
		if(indexes == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 2);
			}
			return false;
		}

		final RecordStatus status = new RecordStatus();
		final Result result = Utility.checkRecord(request.storeId, request.luid, indexes, status);
		if(!isValidIsSameMergeKeyData(result, status)){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 3);
			}
			return false;
		}
		
		boolean retval = false;

		final PropertyValue[] source = request.request.mergeKeyValues;
		final IndexedPropertyValue[] target = status.propertyValues;
		if(source.length == target.length){
			Utility.sortIndexedPropertyValueArray(target);

			retval = true;
			for(int i=0, size=source.length; i<size; i++){
				if(!Utility.equalsPropertyValue(source[i], target[i].value)){
					retval = false;
					break;
				}
			}
			
		}
		
		if(LogUtility.isLoggable()){
			LogUtility.leave(logId, 0, Boolean.toString(retval));
		}

		return retval;
	}

	/**
	 * Accepts only collision reason 0 with a non-empty merge key array, so the duplication path is
	 * taken only when both sides replaced the record.
	 */
	private boolean isValidIsSameMergeKeyArg(ResolveCollisionRequest request) {
		final int logId = 1900558;

		if(LogUtility.isLoggable()){
			LogUtility.enter(logId);
		}

		if(request == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 1);
			}
			return false;
		}

		if(request.luid == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 2);
			}
			return false;
		}

		if(request.request == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 3);
			}
			return false;
		}

		if(request.request.mergeKeyValues == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 4);
			}
			return false;
		}

		if(request.request.mergeKeyValues.length <= 0){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 5);
			}
			return false;
		}

		if(request.collisionReason == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 6);
			}
			return false;
		}
		
		if(request.collisionReason.value != 0){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 7);
			}
			return false;
		}
		
		if(LogUtility.isLoggable()){
			LogUtility.leave(logId, 0);
		}

		return true;
	}

	/**
	 * Collects the positions of property descriptions whose attribute is 0; null entries are
	 * skipped but still count as positions. Example: descs [attr 0, null, attr 1, attr 0] give [0,
	 * 3].
	 */
	private int[] getMergeKeyIndexes(int storeId) {
		final int logId = 1900559;

		if(LogUtility.isLoggable()){
			LogUtility.enter(logId);
		}

		final DataTypeData typeData = Utility.getDataTypeDataFromStoreId(storeId, setting);
		if(!isValidGetMergeKeyIndexesData(typeData)){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 1);
			}
			return null;
		}

		final List<Integer> indexes = new java.util.ArrayList<Integer>();
		for(int i=0, size=typeData.descs.size(); i<size; i++){
			final PropertyDesc desc = typeData.descs.get(i);
			if(desc == null){
				continue;
			}

			if(desc.attribute == 0){
				indexes.add(new Integer(i));
			}
		}

		final int[] retval = new int[indexes.size()];
		for(int i=0, size=retval.length; i<size; i++){
			retval[i] = indexes.get(i);
		}

		if(LogUtility.isLoggable()){
			LogUtility.leave(logId, 0, Integer.toString(retval.length));
		}

		return retval;
	}

	/**
	 * Rejects missing type data, a null description list or an empty one.
	 */
	private boolean isValidGetMergeKeyIndexesData(DataTypeData typeData) {
		final int logId = 1900560;

		if(LogUtility.isLoggable()){
			LogUtility.enter(logId);
		}

		if(typeData == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 1);
			}
			return false;
		}

		if(typeData.descs == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 2);
			}
			return false;
		}

		if(typeData.descs.size() <= 0){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 3);
			}
			return false;
		}

		if(LogUtility.isLoggable()){
			LogUtility.leave(logId, 0);
		}

		return true;
	}

	/**
	 * Both the checkRecord result and at least one returned property value are required before the
	 * merge keys are compared.
	 */
	private boolean isValidIsSameMergeKeyData(Result result, RecordStatus status) {
		final int logId = 1900561;

		if(LogUtility.isLoggable()){
			LogUtility.enter(logId);
		}

		if(!Utility.isResultOK(result)){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 1, Utility.resultToString(result));
			}
			return false;
		}

		if(status.propertyValues == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 2);
			}
			return false;
		}

		if(status.propertyValues.length <= 0){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 3);
			}
			return false;
		}

		if(LogUtility.isLoggable()){
			LogUtility.leave(logId, 0);
		}

		return true;
	}
	
	/**
	 * Wraps one request in one-element arrays for the batch resolver call; a missing response or a
	 * response with a non-OK result gives the failure value, and out is set only on success.
	 */
	private Result allocateRecord(AllocateRecordRequest request, Receiver<Luid> out){
		final int logId = 1900553;
		
		if(LogUtility.isLoggable()){
			LogUtility.enter(logId);
		}
		
		final AllocateRecordRequest[] requests = { request };
		final AllocateRecordResponse[] responses = new AllocateRecordResponse[1];

		Result retval = new Result(-2147483647);
		try {
			retval = resolver.allocateRecords(requests, responses);
		} catch (PFSEngineException e) {
			if(Log.isLoggable("PFSCSDK", Log.ERROR)){
				Log.e("PFSCSDK", "error", e);
			}
		}
		
		if(responses[0] == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 1);
			}
			return new Result(-2147483647);
		}

		if(!Utility.isResultOK(responses[0].result)){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 2, Utility.resultToString(responses[0].result));
			}
			return new Result(-2147483647);
		}
		
		out.value = responses[0].luid;

		if(LogUtility.isLoggable()){
			LogUtility.leave(logId, 0, Utility.resultToString(retval));
		}

		return retval;
	}
	
	private int determineResolveCollisionTypeAsDuplication(ResolveDuplicationData data){
		final int logId = 1900562;
		
		if(LogUtility.isLoggable()){
			LogUtility.enter(logId);
		}
		
		if(data == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 1);
			}
			return 0;
		}
		
		int retval = 0;
		// Duplication types map onto collision types: 0 to 0, 1 to 1, and 3, the pended case, to 3.
		// A null or unknown setting falls back to 0.
		switch (data.resolveDuplicationType) {
		case 0:
			retval = 0;
			break;
		case 1:
			retval = 1;
			break;
		case 3:
			retval = 3;
			break;
		default:
			if(Log.isLoggable("PFSCSDK", Log.WARN)){
				Log.w("PFSCSDK", String.format("unknown ResolveDuplicationType=%d", data.resolveDuplicationType));
			}
			break;
		}
		
		if(LogUtility.isLoggable()){
			LogUtility.leave(logId, 0);
		}

		return retval;
	}
	
	/**
	 * Picks the configured type for the collision reason: 0 uses serverRepClientRep, 1 uses
	 * serverDelClientRep, 2 uses serverRepClientDel; an unknown reason is logged and gives 0.
	 */
	private int determineResolveCollisionType(
			CollisionReason reason, ResolveCollisionData data){
		final int logId = 1900552;
		
		if(LogUtility.isLoggable()){
			LogUtility.enter(logId);
		}
		
		int retval = 0;
		switch (reason.value) {
		case 0:
			retval = data.serverRepClientRep;
			break;
		case 1:
			retval = data.serverDelClientRep;
			break;
		case 2:
			retval = data.serverRepClientDel;
			break;
		default:
			if(Log.isLoggable("PFSCSDK", Log.WARN)){
				Log.w("PFSCSDK", String.format("unknown collision reason=%d", reason.value));
			}
			break;
		}
		
		if(LogUtility.isLoggable()){
			LogUtility.leave(logId, 0);
		}
		
		return retval;
	}
	
	@Override
	public Result resolveDuplication(RequestToken token, ResolveDuplicationRequest request) {
		final int logId = 1900551;
		
		if(LogUtility.isLoggable()){
			LogUtility.enter(logId);
		}
		
		if(token == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 0);
			}
			return new Result(-2147483647);
		}
		
		if(request == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 1);
			}
			return new Result(-2147483647);
		}
		
		final SyncModeData syncModeData = Utility.getSyncModeDataFromUriAndSyncMode(storeUri, syncMode, setting);
		if(syncModeData == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 2);
			}
			return new Result(-2147483647);
		}
		
		final boolean useSummaryMerge = syncModeData.resolveDuplicationData.useSummaryMerge;
		final Luid sourceLuid = request.luid;
		// The type comes only from the sync mode settings, so every duplication in one session is
		// resolved the same way.
		final ResolveDuplicationType type = Utility.convertResolveDuplicationType(
				syncModeData.resolveDuplicationData.resolveDuplicationType);
		
		Luid targetLuid = null;
		Result retval = null;
		
		// Type 0 keeps the client: with no server LUID a "D_" dummy LUID becomes the target,
		// otherwise the server-side record is deleted. Type 1 deletes the client record and then
		// picks a target. Type 2 holds the server record as pending.
		switch (type.value) {
		case 0:
			revertSentFileList(request.luid);
			if(request.request.luid == null){
				targetLuid = generateDummyLuid(request.storeId);
				// Success depends only on whether a dummy LUID could be generated; nothing is
				// stored under it here.
				final int val = (targetLuid != null) ? 0 : -2147483647;
				retval = new Result(val);
			} else {
				final int count = deleteRecordAndRegisterPurgedRecord(request.request.luid);
				if((count == 1) || (count == -1)){	// 削除件数が -1 の場合も成功として扱う
					retval = new Result(0);
				} else {
					retval = new Result(-2147483647);
				}
			}
			break;
		case 1:
			{
				// Here the source record is deleted, unlike type 0, which deletes the record named
				// in the server request.
				final int count = deleteRecordAndRegisterPurgedRecord(sourceLuid);
				if((count == 1) || (count == -1)){
					Receiver<Luid> target = new Receiver<Luid>();
					retval = determineTargetLuid(request, target);
					targetLuid = target.value;
				} else {
					retval = new Result(-2147483647);
				}
			}
			break;
		case 2:
			revertSentFileList(request.luid);
			Receiver<Luid> recv = new Receiver<Luid>();
			retval = allocatePendedDuplicatedRecord(request, recv);
			targetLuid = recv.value;
			break;
		default:
			if(Log.isLoggable("PFSCSDK", Log.WARN)){
				Log.w("PFSCSDK", String.format("unknown ResolveDuplicationType=%d", type.value));
			}
			retval = new Result(-2147483647);
			break;
		}
		
		final ResolveDuplicationResponse response = new ResolveDuplicationResponse();
		{
			response.result = retval;
			response.useSummaryMerge = useSummaryMerge;
			response.type = type;
			response.sourceLuid = sourceLuid;
			response.targetLuid = targetLuid;
		}
		
		// Unlike resolveCollision, the executor is checked after the deletions, so with no engine
		// the records are already deleted but no acknowledgement is sent.
		final PFSEngineThreadExecutor exec = checkAndGetPFSEngineThreadExecutor();
		if(exec == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 4);
			}
			return new Result(-2147483647);
		}
		
		final IRecordIOHandler handler = exec.pfsEngine.getRecordIOHandler();
		final AckResolveDuplicationTask task = new AckResolveDuplicationTask(handler, token, response);
		final SuspendableTask susTask = new SuspendableTask(task);
		final boolean b = Utility.executeConcurrentlyWithTimeout(exec, susTask, setting.engineParam.recordIOAckTimeout);
		if(!b){
			retval = new Result(-2147483647);
		}
		
		if(LogUtility.isLoggable()){
			LogUtility.leave(logId, 5, Utility.resultToString(retval));
		}

		return retval;
	}

	/**
	 * Works like allocatePendedCollidedRecord but always stores pending reason 3 and has no reason
	 * to validate.
	 */
	private Result allocatePendedDuplicatedRecord(ResolveDuplicationRequest request, Receiver<Luid> receiver) {
		final Luid sourceLuid = request.luid;
		final Luid targetLuid = getTargetLuidOrGenerateDummyLuid(request.request);
		final List<Property> properties = getProperties(request.request.dataTypeId);
		final ContentValues values = getMergeKeyContentValues(request.request);

		final Result retval;
		if(!isValidAllocatePendedDuplicatedRecord(sourceLuid, targetLuid, properties, values)){
			retval = new Result(-2147483647);
		} else {
			retval = insertPendedRecord(request.storeId, sourceLuid, targetLuid, 3, properties, values);
		}

		if(retval.value == 0){
			receiver.value = targetLuid;
		}
		
		return retval;
	}

	/**
	 * Returns the property list of the data type found in the sync settings, or null when the ID
	 * is not found there.
	 */
	private List<Property> getProperties(final int dataTypeId) {
		final DataType dataType = Utility.getSyncSettingDataType(setting.setting, dataTypeId);
		final List<Property> retval;
		if(dataType == null){
			retval = null;
		} else {
			retval = dataType.properties;
		}
		return retval;
	}

	/**
	 * A dummy LUID is generated, which probes the store, before validation runs, even if
	 * validation then fails.
	 */
	private Luid getTargetLuidOrGenerateDummyLuid(final AllocateRecordRequest request) {
		final Luid retval;
		if(request.luid != null){
			retval = request.luid;
		} else {
			retval = generatePendedDummyLuid(request.storeId);
		}
		return retval;
	}

	private Luid generatePendedDummyLuid(int datastoreId){
		final Luid retval = generateDummyLuid2(datastoreId, "P_");
		return retval;
	}

	private ContentValues getMergeKeyContentValues(
			final AllocateRecordRequest request) {
		final ContentValues retval = Utility.getMergeKeyContentValues(
				setting.setting, request.dataTypeId, request.mergeKeyValues);
		return retval;
	}

	private boolean isValidAllocatePendedDuplicatedRecord(Luid sourceLuid, Luid targetLuid,
			final List<Property> properties, final ContentValues values) {
		final boolean retval;

		if(sourceLuid == null){
			if(LogUtility.isLoggable()){
				Log.w("PFSCSDK", "allocatePendedDuplicatedRecord: sourceLuid is null.");
			}
			retval = false;
		} else if(targetLuid == null){
			if(LogUtility.isLoggable()){
				Log.w("PFSCSDK", "allocatePendedDuplicatedRecord: targetLuid is null.");
			}
			retval = false;
		} else if(properties == null){
			if(LogUtility.isLoggable()){
				Log.w("PFSCSDK", "allocatePendedDuplicatedRecord: properties is null.");
			}
			retval = false;
		} else if(values == null){
			if(LogUtility.isLoggable()){
				Log.w("PFSCSDK", "allocatePendedDuplicatedRecord: values is null.");
			}
			retval = false;
		} else {
			retval = true;
		}
		
		return retval;
	}

	/**
	 * The record row must be written or confirmed first; property values are written only after
	 * that succeeds.
	 */
	private Result insertPendedRecord(final int datastoreId, Luid sourceLuid, Luid targetLuid,
			final int pendedReason, final List<Property> properties,
			final ContentValues values) {
		final boolean success = insertPendedRecordIfNeed(datastoreId, sourceLuid, targetLuid, pendedReason);
		final Result retval;
		
		if(!success){
			retval = new Result(-2147483647);
		} else {
			retval = insertOrUpdatePendedProperties(datastoreId, targetLuid, properties, values);
		}
		
		return retval;
	}

	/**
	 * If the pending database already maps this source ID and reason to the same target ID,
	 * nothing is inserted and the result is true. Otherwise a row is inserted and the target's
	 * entry in the resolved database is deleted, even when the insert failed.
	 */
	private boolean insertPendedRecordIfNeed(final int datastoreId, Luid sourceLuid, Luid targetLuid,
			final int pendedReason) {
		final String targetId = pendedRecordDatabase.getTargetId(datastoreId, sourceLuid.recordId, pendedReason);
		final boolean retval;
		if(targetId != null && Utility.equalsString(targetId, targetLuid.recordId)){
			retval = true;
		} else {
			retval = pendedRecordDatabase.insert(datastoreId, sourceLuid.recordId, targetLuid.recordId, pendedReason);
			if(!retval){
				if(LogUtility.isLoggable()){
					Log.w("PFSCSDK", "fail to insert PendRecordDatabase.");
				}
			}
			resolvedPendedDatabase.delete(datastoreId, targetLuid.recordId);
		}
		
		return retval;
	}

	/**
	 * Turns the database's boolean into a Result: 0 on success, the failure value otherwise.
	 */
	private Result insertOrUpdatePendedProperties(final int datastoreId, final Luid targetLuid,
			final List<Property> properties, final ContentValues values) {
		final boolean success = pendedPropertyDatabase.insertOrUpdate(datastoreId, targetLuid.recordId, properties, values);
		final Result retval;

		if(!success){
			if(LogUtility.isLoggable()){
				Log.w("PFSCSDK", "fail to insertOrUpdate PendedPropertyDatabase.");
			}
			retval = new Result(-2147483647);
		} else {
			retval = new Result(0);
		}
		
		return retval;
	}

	private Luid generateDummyLuid(int storeId){
		final Luid retval = generateDummyLuid2(storeId, "D_");
		return retval;
	}
	
	/**
	 * ダミーLUIDを生成します。
	 * 
	 * @param storeId
	 *            ストアID
	 * @param prefix
	 *            LUIDの接頭辞
	 * @return 生成した {@link Luid}。レコードの確認に失敗した場合は null を返します。
	 */
	private synchronized Luid generateDummyLuid2(int storeId, String prefix){
		// Starts from prefix plus the current time in milliseconds and probes checkRecord with no
		// property indexes. A state of 0 takes the ID; any other state moves to the next number; a
		// failed check gives null. Example: if "P_1000" reports a non-zero state, "P_1001" is
		// tried next.
		final RecordStatus status = new RecordStatus();
		final Luid luid = new Luid();
		final int[] INDEXES = new int[0];
		long id = java.lang.System.currentTimeMillis();
		boolean doContinue = true;
		Luid retval = null;
		final StringBuilder builder = new StringBuilder(32);
		builder.append(prefix);
		// synchronized keeps two callers on this instance from probing at the same time; the same
		// Luid and StringBuilder are reused on each pass.
		while(doContinue){
			builder.append(id);
			luid.recordId = builder.toString();
			Result result = Utility.checkRecord(storeId, luid, INDEXES, status);
			if(result.value != 0){
				doContinue = false;
				retval = null;
			} else if(status.state.value == 0){
				doContinue = false;
				retval = luid;
			} else {
				doContinue = true;
				id++;
				// Keeps the first two characters, which is the whole of both prefixes this class
				// passes in, so the next number is appended right after the prefix.
				builder.delete(2, builder.length());
			}
		}
		
		return retval;
	}
	
	/**
	 * When the server request already has a LUID, the target is left null with success; otherwise
	 * the server data is allocated as a new record and its LUID becomes the target.
	 */
	private Result determineTargetLuid(ResolveDuplicationRequest request, Receiver<Luid> target){
		Result retval;
		
		if(request.request.luid != null){
			target.value = null;
			retval = new Result(0);
		} else {
			retval = allocateRecord(request.request, target);
		}

		return retval;
	}

	@Override
	public Result writeRecbody(RequestToken token, WriteRecbodyRequest request) {
		final int logId = 1900547;

		if(LogUtility.isLoggable()){
			LogUtility.enter(logId);
		}

		if(resolver == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 0);
			}
			return new Result(-2147483647);
		}

		Result r = new Result(-2147483647);
		final WriteRecbodyResponse response = new WriteRecbodyResponse();
		try {
			r = resolver.updateRecbody(request, response);
		} catch (PFSEngineException e) {
			if(Log.isLoggable("PFSCSDK", Log.ERROR)){
				Log.e("PFSCSDK", Utility.getStackTraceAsString(e));
			}
		}
		// Keeps a result the resolver set in the response and falls back to the method result only
		// when none was set.
		if(response.result == null){
			response.result = r;
		}

		final PFSEngineThreadExecutor exec = checkAndGetPFSEngineThreadExecutor();
		if(exec == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 2);
			}
			return new Result(-2147483647);
		}

		final IRecordIOHandler handler = exec.pfsEngine.getRecordIOHandler();
		final AckWriteRecbodyTask task = new AckWriteRecbodyTask(handler, token, response);
		final SuspendableTask susTask = new SuspendableTask(task);
		final boolean b = Utility.executeConcurrentlyWithTimeout(exec, susTask, setting.engineParam.recordIOAckTimeout);
		if(!b){
			r = new Result(-2147483647);
		} else if(Utility.isResultOK(r)){
			r = new Result(0);
			addReceivedRecords(Utility.getRecordUriFromLuid(request.luid, setting));
		}

		if(LogUtility.isLoggable()){
			LogUtility.leave(logId, 3);
		}

		return r;
	}

	@Override
	public Result writeRechdr(RequestToken token, WriteRechdrRequest request) {
		final int logId = 1900548;

		if(LogUtility.isLoggable()){
			LogUtility.enter(logId);
		}

		if(resolver == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 0);
			}
			return new Result(-2147483647);
		}

		final WriteRechdrResponse response = new WriteRechdrResponse();
		// Unlike the body path, this call has no try block, and the return value is not reset to 0
		// after a successful acknowledgement.
		Result r = resolver.updateRechdr(request, response);
		if(response.result == null){
			response.result = r;
		}

		final PFSEngineThreadExecutor exec = checkAndGetPFSEngineThreadExecutor();
		if(exec == null){
			if(LogUtility.isLoggable()){
				LogUtility.leave(logId, 2);
			}
			return new Result(-2147483647);
		}

		final IRecordIOHandler handler = exec.pfsEngine.getRecordIOHandler();
		final AckWriteRechdrTask task = new AckWriteRechdrTask(handler, token, response);
		final SuspendableTask susTask = new SuspendableTask(task);
		final boolean b = Utility.executeConcurrentlyWithTimeout(exec, susTask, setting.engineParam.recordIOAckTimeout);
		if(!b){
			r = new Result(-2147483647);
		} else {
			// After a successful acknowledgement the URI is recorded whatever the resolver
			// returned, and the resolver then checks and applies its pending header updates for
			// the store.
			addReceivedRecords(Utility.getRecordUriFromLuid(request.luid, setting));
			resolver.checkCountAndApplyUpdateRechdrOps(request.storeId);
		}

		if(LogUtility.isLoggable()){
			LogUtility.leave(logId, 3);
		}

		return r;
	}
	
	/**
	 * Keeps the list free of duplicates through a linear contains check.
	 */
	private void addReceivedRecords(Uri uri){
		if(!receivedRecords.contains(uri)){
			receivedRecords.add(uri);
		}
	}

	@Override
	public void catchStartSync(Uri storeUri, String syncMode, Bundle extras, String nonceKey) {
		this.storeUri = storeUri;
		this.syncMode = syncMode;
	}
	
	/**
	 * Returns a new list built from the map's keys, in the HashMap's unspecified order, so later
	 * clears do not affect it.
	 */
	public List<Uri> getRejectedRecords(){
		final List<Uri> retval = new java.util.ArrayList<Uri>();
		retval.addAll(rejectedRecordsAndReasons.keySet());
		return retval;
	}
	
	/**
	 * Returns the live map, so callers see later additions and the effect of
	 * clearNotifyingInformation; the same holds for the purged and received lists.
	 */
	public Map<Uri, Integer> getRejectedRecordsAndReasons(){
		return rejectedRecordsAndReasons;
	}
	
	public List<Uri> getPurgedRecords(){
		return purgedRecords;
	}
	
	public List<Uri> getReceivedRecords(){
		return receivedRecords;
	}
	
	/**
	 * Empties the live collections in place, so the map and lists handed out earlier by the
	 * getters become empty too.
	 */
	public void clearNotifyingInformation(){
		rejectedRecordsAndReasons.clear();
		purgedRecords.clear();
		receivedRecords.clear();
	}
}
