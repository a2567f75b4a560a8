/*
 * Bridges the native sync engine's session callbacks to SDK clients: each event is sent as a
 * broadcast intent and, where a remote ISyncListener is registered, passed to it as well.
 * catchStartSync must run first, because it stores the store URI, sync mode, extras and nonce key
 * and creates the DataStoreStat that the open and close message callbacks add their counts into.
 * Each closed response message saves the returned anchors and next nonce id, merges sort-list
 * ranges, reports synced, rejected and purged records, and writes sync status back into the
 * client's content provider. At session end, records whose registration failed are re-registered
 * and resolved pended records are moved into the provider. A summary is then broadcast, after
 * which the listener is dropped and the collected ranges are cleared.
 */
package com.teltaria.android.pfscsdk.impl;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.util.Log;

import com.teltaria.android.andred.jni.ISessionListener;
import com.teltaria.android.andred.jni.data.CloseReqmsgReport;
import com.teltaria.android.andred.jni.data.CloseRespmsgReport;
import com.teltaria.android.andred.jni.data.EndSessionReport;
import com.teltaria.android.andred.jni.data.FailedRegisterInfo;
import com.teltaria.android.andred.jni.data.IndexedPropertyRange;
import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.data.OpenReqmsgReport;
import com.teltaria.android.andred.jni.data.OpenRespmsgReport;
import com.teltaria.android.andred.jni.data.PauseSessionReport;
import com.teltaria.android.andred.jni.data.RecordSummary;
import com.teltaria.android.andred.jni.data.SentRecords;
import com.teltaria.android.andred.jni.data.SyncAnchor;
import com.teltaria.android.andred.jni.data.TweakableFeature;
import com.teltaria.android.andred.jni.data.TweakableParam;
import com.teltaria.android.andred.jni.enums.FailedChangeType;
import com.teltaria.android.andred.jni.enums.FailedRegisterReason;
import com.teltaria.android.andred.jni.enums.PropertyType;
import com.teltaria.android.andred.jni.enums.ProtocolResult;
import com.teltaria.android.andred.jni.enums.ResolveDuplicationType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.andred.jni.enums.TransportResult;
import com.teltaria.android.pfscsdk.ISyncListener;
import com.teltaria.android.pfscsdk.PFSyncService;
import com.teltaria.android.pfscsdk.data.BeginWriteContentsParam;
import com.teltaria.android.pfscsdk.data.DataStoreStat;
import com.teltaria.android.pfscsdk.data.EndSessionParam;
import com.teltaria.android.pfscsdk.data.EndWriteContentsParam;
import com.teltaria.android.pfscsdk.data.FailedRegisterInformation;
import com.teltaria.android.pfscsdk.data.SortListInfo;
import com.teltaria.android.pfscsdk.data.SortListRange;
import com.teltaria.android.pfscsdk.impl.data.Setting;
import com.teltaria.android.pfscsdk.impl.data.StoreData;
import com.teltaria.android.pfscsdk.impl.data2.AnchorStoreIdRef;
import com.teltaria.android.pfscsdk.impl.data2.ArrangementBase;
import com.teltaria.android.pfscsdk.impl.data2.ArrangementRef;
import com.teltaria.android.pfscsdk.impl.data2.ArrangementSearch;
import com.teltaria.android.pfscsdk.impl.data2.DataStore;
import com.teltaria.android.pfscsdk.impl.data2.DataType;
import com.teltaria.android.pfscsdk.impl.data2.NotifyRecordStatus;
import com.teltaria.android.pfscsdk.impl.data2.Property;
import com.teltaria.android.pfscsdk.impl.data2.ResolvePolicy;
import com.teltaria.android.pfscsdk.impl.data2.SyncMode;
import com.teltaria.android.pfscsdk.impl.data2.SyncSetting;
import com.teltaria.android.pfscsdk.impl.pendeddatabase.PendedPropertyDatabase;
import com.teltaria.android.pfscsdk.impl.pendeddatabase.PendedRecordDatabase;
import com.teltaria.android.pfscsdk.impl.pendeddatabase.ResolvedPendedDatabase;
import com.teltaria.android.pfscsdk.impl.task.RegisterResolveNotifiedDuplicationTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * implement ISessionListener of sync-jni.
 * catch OpenReqmsg, CloseReqmsg, OpenRespmsg, CloseRespmsg, PauseSession and EndSession from sync-jni,
 * and broadcast them as intents to sync-sdk client.
 */
public class SessionListenerImpl implements ISessionListener, StartSyncListener {
	/**
	 * Owning service; it supplies the setting, resolvers, providers and session manager used
	 * throughout.
	 */
	private final PFSyncService service;
	/**
	 * The same object as service, held as a Context for broadcasts, content resolver access and
	 * the pended-record databases.
	 */
	private final Context context;
	/**
	 * Per-session statistics, replaced in catchStartSync; while it is still null, the counters in
	 * the open and close callbacks are skipped but those callbacks still succeed.
	 */
	private DataStoreStat dsStat = null;
	/**
	 * True from sendBeginWriteContents until catchCloseRespmsg sends ENDWRITECONTENTS;
	 * catchOpenReqmsg also clears it, so each message exchange sends at most one
	 * BEGINWRITECONTENTS.
	 */
	private boolean sentBeginWriteContents = false;
	/**
	 * Overall ranges from the most recent close response; each response overwrites it, and
	 * catchEndSession reports it and then sets it to null.
	 */
	private IndexedPropertyRange[][] overallsortListRanges = null;
	/**
	 * Ranges gathered over the whole session, one entry per arrangement id, data type id and
	 * property name; entries are merged by overrideSortListRanges and cleared at session end.
	 */
	private final List<SortListRange> sortListRanges = new ArrayList<SortListRange>();
	/**
	 * Persistent store for per-arrangement anchors and the next nonce id.
	 */
	private final SyncAnchorDatabase database;
	/**
	 * The one listener held in callbackList; registerSyncListener refuses another while this is
	 * non-null.
	 */
	private ISyncListener currentSyncListener = null;
	/**
	 * Remote callback registry; each callback helper below reads only its first broadcast item.
	 */
	private RemoteCallbackList<ISyncListener> callbackList = new RemoteCallbackList<ISyncListener>();
	/**
	 * Session parameters copied in catchStartSync; several helpers look up the sync mode and data
	 * store through them.
	 */
	private Uri storeUri;
	private String syncMode;
	private Bundle extras;
	/**
	 * Number of close responses that passed validation in this session; reported at session end.
	 */
	private int roundTripCount;
	/**
	 * Wall-clock start of the session in milliseconds, used to compute totalSyncTime.
	 */
	private long startSyncTime;
	private String nonceKey;
	/**
	 * Failures reported through notifyFailedRegister; cleared at each start and used by
	 * reRegisterRecords at session end.
	 */
	private FailedRegisterInfo[] failedRegisterInfos;

	/**
	 * The service is kept twice, once as itself and once as the Context.
	 */
	public SessionListenerImpl(PFSyncService service, SyncAnchorDatabase database) {
		this.service = service;
		this.context = service;
		this.database = database;
	}

	/**
	 * Once the list is killed, RemoteCallbackList unregisters every callback and rejects any later
	 * register call, so registerSyncListener then returns false.
	 */
	public void killCallbackList() {
		callbackList.kill();
	}

	/**
	 * Adds the sent add, replace and delete counts of every report into dsStat.sentCommandStat; a
	 * null array gives an error Result and changes nothing.
	 */
	@Override
	public Result catchCloseReqmsg(CloseReqmsgReport[] reqcmdCountVec) {
		int logId = 0x001e0001;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}

		if (reqcmdCountVec == null) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, 1);
			}
			
			return new Result(0x80000001);
		}
		if (reqcmdCountVec.length < 0) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, 2);
			}
			return new Result(0x80000001);
		}
		// Without a started session the counts are dropped, but success is still returned.
		if (dsStat != null) {
			for (CloseReqmsgReport r : reqcmdCountVec) {
				dsStat.sentCommandStat.add += r.reqcmdCount.sendAdd;
				dsStat.sentCommandStat.replace += r.reqcmdCount.sendReplace;
				dsStat.sentCommandStat.delete += r.reqcmdCount.sendDelete;
			}
		}
		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0);
		}
		return new Result(0);
	}

	/**
	 * Runs after each response message. Steps: finish pending record-header updates, close any
	 * begin-write pair, validate, add statistics, save anchors and nonce, merge sort ranges,
	 * broadcast record status, write status into the provider, then delete the files that were
	 * sent.
	 */
	@Override
	public Result catchCloseRespmsg(CloseRespmsgReport[] respcmdCountVec) {
		int logId = 0x001e0000;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}
		
		// Runs before validation, so header updates are applied and ENDWRITECONTENTS is sent even
		// when the report array is null or empty.
		service.getRechdrRecbodyResolver().applyAllUpdateRechdrOps();

		// Closes the pair opened by sendBeginWriteContents; clearing the flag lets the next
		// message send a new BEGINWRITECONTENTS.
		if (sentBeginWriteContents) {
			Intent intent = new Intent("com.teltaria.android.pfscsdk.ENDWRITECONTENTS");
			intent.putExtra("actionParam",
					new EndWriteContentsParam(syncMode));
			context.sendBroadcast(intent);
			sentBeginWriteContents = false;
		}

		// Null and empty arrays are rejected here, so every later step can read
		// respcmdCountVec[0].
		if (respcmdCountVec == null) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, 0);
			}
			return new Result(0x80000001);
		}

		if (respcmdCountVec.length == 0) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, 1);
			}
			return new Result(0x80000001);
		}

		// Every report contributes to three counter groups: sent-and-completed, received, and
		// received-and-completed.
		if (dsStat != null) {
			for (CloseRespmsgReport r : respcmdCountVec) {
				dsStat.sentCompletedCommandStat.add += r.respcmdCount.completedSendAdd;
				dsStat.sentCompletedCommandStat.replace += r.respcmdCount.completedSendReplace;
				dsStat.sentCompletedCommandStat.delete += r.respcmdCount.completedSendDelete;

				dsStat.receivedCommandStat.add += r.respcmdCount.receivedAdd;
				dsStat.receivedCommandStat.replace += r.respcmdCount.receivedReplace;
				dsStat.receivedCommandStat.delete += r.respcmdCount.receivedDelete;

				dsStat.receivedCompletedCommandStat.add += r.respcmdCount.completedReceivedAdd;
				dsStat.receivedCompletedCommandStat.replace += r.respcmdCount.completedReceivedReplace;
				dsStat.receivedCompletedCommandStat.delete += r.respcmdCount.completedReceivedDelete;
			}
		}
		// Counted only for responses that passed the checks above.
		roundTripCount++;
		
		// Each Triple holds an arrangement id, its position in the sync mode's arrangementRefs
		// (which is also its index into the anchors array), and its anchor-store reference.
		List<Triple<String, Integer, AnchorStoreIdRef>> arrInfos = new ArrayList<Triple<String,Integer,AnchorStoreIdRef>>();
		boolean canUpdate = canUpdateAnchorsAndGatherTargetArrangementIds(syncMode, arrInfos);
		// Anchors come only from the first report, and only for search arrangements whose
		// retrieval level is not "none".
		if (canUpdate) {
			for (Triple<String, Integer, AnchorStoreIdRef> info : arrInfos) {
				updateAnchor(info.first, info.third, respcmdCountVec[0].anchors[info.second]);
			}
		}
		
		// The next nonce id is stored whether or not any anchor was updated.
		database.updateNextNonceId(storeUri, syncMode, nonceKey, respcmdCountVec[0].nonceId);

		SyncSetting setting = service.getSetting().setting;
		SyncMode syncModeObj = Utility.getSyncMode(setting.syncModes, syncMode);
		List<SortListRange> newList = new ArrayList<SortListRange>();
		List<IndexedPropertyRange[]> currentSortListRanges = new ArrayList<IndexedPropertyRange[]>();
		// anchors[i] belongs to arrangementRefs.get(i); a null anchor still adds an empty range
		// array, so currentSortListRanges stays aligned by index with arrangementRefs, which
		// convertIndexedPropertyRangeVecVec needs.
		for (int i=0; i<respcmdCountVec[0].anchors.length; i++) {
			SyncAnchor anchorObj = respcmdCountVec[0].anchors[i];
			if (anchorObj == null) {
				currentSortListRanges.add(new IndexedPropertyRange[0]);
				continue;
			}
			String arrId = syncModeObj.arrangementRefs.get(i).idRef;
			// Ranges with a new key go into newList, which is appended after the loop, so lookups
			// made during the loop see only ranges kept from earlier messages.
			overrideSortListRanges(arrId, anchorObj.sortListRange, newList);
			currentSortListRanges.add(anchorObj.sortListRange);
		}
		sortListRanges.addAll(newList);

		// Overwritten on every response, so it may go back to null.
		overallsortListRanges = respcmdCountVec[0].overallSortListRanges;
		
		// Only the first report's sort-list info is copied into the SDK type that is sent to
		// clients.
		SortListInfo sortListInfo = null;
		if (respcmdCountVec[0].sortListInfo != null) {
			sortListInfo = new SortListInfo();
			sortListInfo.totalCount = respcmdCountVec[0].sortListInfo.totalCount;
			sortListInfo.startIndex = respcmdCountVec[0].sortListInfo.startIndex;
			sortListInfo.endIndex = respcmdCountVec[0].sortListInfo.endIndex;
		}

		// Unlike the copy above, the log line covers every report.
		if (Log.isLoggable("PFSCSDK", Log.INFO)) {
			String logmsg = "";
			for (CloseRespmsgReport r : respcmdCountVec) {
				if (r.sortListInfo != null) {
					logmsg = "SortListInfo(TotalCount=" + r.sortListInfo.totalCount
							+ ",StartIndex=" + r.sortListInfo.startIndex
							+ ",EndIndex=" + r.sortListInfo.endIndex + ")";
				} else {
					logmsg = "SortListInfo(NULL)";
				}
				Log.i("PFSCSDK", logmsg);
			}
		}
		
		// Synced URIs come from the luids in each report's sentRecords; rejected and purged URIs
		// come from the record IO provider.
		List<String> syncedRecords = new ArrayList<String>();
		List<Uri> syncedRecordUris = getSyncedRecordsUri(respcmdCountVec);
		// setRecordUrisToStringList clears each source list after copying it into strings.
		setRecordUrisToStringList(syncedRecordUris, syncedRecords);

		RecordIOProviderImpl recordIOProvider = service.getRecordIOProvider();
		List<String> rejectedRecords = new ArrayList<String>();
		List<Uri> rejectedRecordUris = recordIOProvider.getRejectedRecords();
		setRecordUrisToStringList(rejectedRecordUris, rejectedRecords);

		List<String> purgedRecords = new ArrayList<String>();
		List<Uri> purgedRecordUris = recordIOProvider.getPurgedRecords();
		setRecordUrisToStringList(purgedRecordUris, purgedRecords);
		
		// Nothing is broadcast unless there is something to report. sortListRanges holds the whole
		// session, so once any range has been kept, every later response broadcasts.
		if (!syncedRecords.isEmpty()
				|| !rejectedRecords.isEmpty()
				|| !purgedRecords.isEmpty()
				|| !sortListRanges.isEmpty()
				|| overallsortListRanges != null
				|| sortListInfo != null) {

			Intent intent = new Intent("com.teltaria.android.syncsdk.RECORDSTATUS_CHANGED");
			setExtraStringArray(intent, "syncedRecords", syncedRecords);
			setExtraStringArray(intent, "rejectedRecords", rejectedRecords);
			setExtraStringArray(intent, "purgedRecords", purgedRecords);

			// This extra carries only the ranges of this message, built from
			// currentSortListRanges; the session-wide list only decides whether the extra is
			// added.
			if (!sortListRanges.isEmpty()) {
				SortListRange[] dstSortListRanges = convertIndexedPropertyRangeVecVec(currentSortListRanges.toArray(new IndexedPropertyRange[0][]));
				intent.putExtra("sortListRanges", dstSortListRanges);
			}
			if (overallsortListRanges != null) {
				SortListRange[] dstOverallSortListRanges = convertIndexedPropertyRangeVecVec(overallsortListRanges);
				intent.putExtra("overallSortListRanges", dstOverallSortListRanges);
			}
			if (sortListInfo != null) {
				intent.putExtra("sortListInfo", sortListInfo);
			}

			// The listener receives the same extras Bundle that was broadcast.
			context.sendBroadcast(intent);

			callOnMessageCompleted(intent.getExtras());
		}

		// Computes the synced URIs again from the reports, because the list built above was
		// cleared during the string conversion.
		notifyRecordStatusByContentResolver(respcmdCountVec);

		// Cleared only after the status write, because notifyRecordStatusByContentResolver reads
		// the received and rejected records held by the provider.
		recordIOProvider.clearNotifyingInformation();

		// Files sent during this message are deleted, and the map is emptied so the next message
		// starts with no sent files.
		Map<String, List<String>> filesMap = service.getRechdrRecbodyResolver().sentFilepaths;
		for (List<String> files : filesMap.values()) {
			Utility.deleteFiles(files);
		}
		filesMap.clear();

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 2);
		}
		
		return new Result(0);
	}

	/**
	 * When the arrangement names an anchor-store id, the anchor is saved under that id with a null
	 * sync mode; otherwise it is keyed by the arrangement id and the current mode. For example, a
	 * ref id "shared" gives updateAnchor(storeUri, null, "shared", anchor).
	 */
	private void updateAnchor(String arrangementId, AnchorStoreIdRef anchorStoreIdRef, SyncAnchor anchor) {
		String arrId;
		String syncMode;
		if ((anchorStoreIdRef != null) && (anchorStoreIdRef.id != null)) {
			arrId = anchorStoreIdRef.id;
			syncMode = null;
		} else {
			arrId = arrangementId;
			syncMode = this.syncMode;
		}
		database.updateAnchor(storeUri, syncMode, arrId, anchor);
	}

	/**
	 * Collects one batch of provider updates for synced, received and rejected records and applies
	 * it with a single applyBatch. It does nothing when the store has no notifyRecordStatus
	 * configuration.
	 */
	private void notifyRecordStatusByContentResolver(CloseRespmsgReport[] respcmdCountVec) {
		int logId = 0x001E000C;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}

		// The data store is found by comparing its content URI with storeUri as a string.
		DataStore dataStore = Utility.getDataStoreByContentUri(service
				.getSetting().setting.dataStores, storeUri.toString());
		if (dataStore == null) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1);
			}
			return;
		}
		NotifyRecordStatus notifyRecord = dataStore.notifyRecordStatus;
		if (notifyRecord == null) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1);
			}
			return;
		}
		
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();

		List<Uri> sentUris = getSyncedRecordsUri(respcmdCountVec);
		if (!sentUris.isEmpty()) {
			buildUpdateRecordsOperation(sentUris, notifyRecord.query, notifyRecord.statusFieldName, batch);
		}

		RecordIOProviderImpl recordIOProvider = service.getRecordIOProvider();
		List<Uri> recvUris = recordIOProvider.getReceivedRecords();
		if (!recvUris.isEmpty()) {
			buildUpdateRecordsOperation(recvUris, notifyRecord.query, notifyRecord.statusFieldName, batch);
		}

		Map<Uri, Integer> rejectedUrisAndReasons = recordIOProvider.getRejectedRecordsAndReasons();
		if (!rejectedUrisAndReasons.isEmpty()) {
			buildRejectedRecordsOperation(rejectedUrisAndReasons,
					notifyRecord.query, notifyRecord.rejectReasonFieldName,
					notifyRecord.statusFieldName, batch);
		}

		// The batch goes to the authority of the store's content URI; any exception is logged and
		// the session continues.
		if (!batch.isEmpty()) {
			Uri contentUri = Uri.parse(dataStore.clientDataStore.contentUri);
			try {
				context.getContentResolver().applyBatch( contentUri.getAuthority(), batch);
			} catch (Exception e) {
				if (Log.isLoggable("PFSCSDK", Log.ERROR)) {
					Log.e("PFSCSDK", "failed by applyBatch", e);
				}
			}
		}
		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0);
		}
	}

	private void buildUpdateRecordsOperation(List<Uri> sentUris, String query,
			String fieldName,
			ArrayList<ContentProviderOperation> batch) {
		int logId = 0x001E000D;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}
		
		Uri[] sentUrisArray = sentUris.toArray(new Uri[0]);
		int[] syncStatus = getRecordsSyncStatus(sentUrisArray);
		// A null status array means the remote call failed, so no operations are added for these
		// records.
		if (syncStatus == null) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, 0);
			}
			return;
		}
		
		// Status i belongs to URI i, because the change logger was given the URIs in this same
		// array order.
		for (int i=0; i<syncStatus.length; i++) {
			Uri.Builder uriBuilder = sentUrisArray[i].buildUpon();
			uriBuilder.query(query);
			Uri uri = uriBuilder.build();
			ContentProviderOperation.Builder opBuilder = ContentProviderOperation.newUpdate(uri);
			opBuilder.withValue(fieldName, syncStatus[i]);
			batch.add(opBuilder.build());
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0);
		}
	}

	/**
	 * Returns null when the change logger throws RemoteException; callers treat null as "skip
	 * these records".
	 */
	private int[] getRecordsSyncStatus(Uri[] recordUris) {
		int logId = 0x001E000F;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}
		
		int[] retval = null;
		try {
			retval = service.getChangeLogger().getRecordsSyncStatus(recordUris);
		} catch(RemoteException ex) {
			if (Log.isLoggable("PFSCSDK", Log.ERROR)) {
				Log.e("PFSCSDK", "failed by getRecordsSyncStatus", ex);
			}
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0);
		}
		
		return retval;
	}

	/**
	 * Each rejected record gets one update that sets both its reject reason (the map value) and
	 * its current sync status.
	 */
	private void buildRejectedRecordsOperation(Map<Uri, Integer> rejectedRecords,
			String query, String rejectReasonFieldName, String statusFieldName,
			ArrayList<ContentProviderOperation> batch) {
		int logId = 0x001E000E;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}

		// The key array fixes the order in which statuses are returned, so they can be paired back
		// to URIs by index.
		Uri[] rejectedUris = rejectedRecords.keySet().toArray(new Uri[0]);
		int[] syncStatus = getRecordsSyncStatus(rejectedUris);
		if (syncStatus == null) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1);
			}
			return;
		}

		// The statuses are re-keyed by URI, so the loop below can go over the map's entries in any
		// order.
		Map<Uri, Integer> statusWithUri = new HashMap<Uri, Integer>();
		for (int i=0; i<syncStatus.length; i++) {
			statusWithUri.put(rejectedUris[i], syncStatus[i]);
		}

		for (Map.Entry<Uri, Integer> record : rejectedRecords.entrySet()) {
			Uri uri = record.getKey();

			Uri.Builder uriBuilder = uri.buildUpon();
			uriBuilder.query(query);
			Uri recordUri = uriBuilder.build();
			ContentProviderOperation.Builder opBuilder = ContentProviderOperation.newUpdate(recordUri);
			opBuilder.withValue(rejectReasonFieldName, record.getValue());
			opBuilder.withValue(statusFieldName, statusWithUri.get(uri));

			batch.add(opBuilder.build());
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0);
		}
	}

	/**
	 * Converts each incoming range. A failed conversion is skipped, a new key is added to newList,
	 * and an existing key has its stored bounds narrowed in place.
	 */
	private void overrideSortListRanges(String arrId,
			IndexedPropertyRange[] sortListRange, List<SortListRange> newList) {
		int logId = 0x001E0008;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}
		
		for (IndexedPropertyRange indexedPropertyRange : sortListRange) {
			SortListRange t = convertIndexedPropertyRange(arrId, indexedPropertyRange);
			if (t == null) {
				continue;
			}
			SortListRange old = getTargetSortListRange(t);
			if (old == null) {
				newList.add(t);
				continue;
			}
			
			// The lower value's property type chooses which Bundle accessor is used for both
			// bounds.
			updateLowerAndUpperValue(old.values, t.values, indexedPropertyRange.lowerValue.type);
		}
		
		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0);
		}
	}

	/**
	 * Narrows old to the overlap of the two ranges: the larger lower bound and the smaller upper
	 * bound are kept. For example, old [10,50] and src [20,40] become [20,40], while src [5,60]
	 * leaves old [10,50] unchanged.
	 */
	private void updateLowerAndUpperValue(Bundle old, Bundle src, PropertyType type) {
		switch (type.value) {
		// Boolean bounds use false < true, so a lower bound can only move from false to true.
		case 1: {
			Boolean lowerBool = old.getBoolean("lowerValue");
			Boolean newBool = src.getBoolean("lowerValue");
			if (lowerBool.compareTo(newBool) < 0) {
				old.putBoolean("lowerValue", newBool);
			}
			Boolean upperBool = old.getBoolean("upperValue");
			newBool = src.getBoolean("upperValue");
			if (upperBool.compareTo(newBool) > 0) {
				old.putBoolean("upperValue", newBool);
			}
		} break;
		
		case 2: {
			Integer lowerValue = old.getInt("lowerValue");
			Integer newValue = src.getInt("lowerValue");
			if (lowerValue.compareTo(newValue) < 0) {
				old.putInt("lowerValue", newValue);
			}
			Integer upperValue = old.getInt("upperValue");
			newValue = src.getInt("upperValue");
			if (upperValue.compareTo(newValue) > 0) {
				old.putInt("upperValue", newValue);
			}
		} break;
		
		case 3: {
			Float lowerValue = old.getFloat("lowerValue");
			Float newValue = src.getFloat("lowerValue");
			if (lowerValue.compareTo(newValue) < 0) {
				old.putFloat("lowerValue", newValue);
			}
			Float upperValue = old.getFloat("upperValue");
			newValue = src.getFloat("upperValue");
			if (upperValue.compareTo(newValue) > 0) {
				old.putFloat("upperValue", newValue);
			}
		} break;
		
		// Types 6 and 8 are both stored as long values and compared the same way.
		case 6: {
			Long lowerValue = old.getLong("lowerValue");
			Long newValue = src.getLong("lowerValue");
			if (lowerValue.compareTo(newValue) < 0) {
				old.putLong("lowerValue", newValue);
			}
			Long upperValue = old.getLong("upperValue");
			newValue = src.getLong("upperValue");
			if (upperValue.compareTo(newValue) > 0) {
				old.putLong("upperValue", newValue);
			}
		} break;
		
		case 8: {
			Long lowerValue = old.getLong("lowerValue");
			Long newValue = src.getLong("lowerValue");
			if (lowerValue.compareTo(newValue) < 0) {
				old.putLong("lowerValue", newValue);
			}
			Long upperValue = old.getLong("upperValue");
			newValue = src.getLong("upperValue");
			if (upperValue.compareTo(newValue) > 0) {
				old.putLong("upperValue", newValue);
			}
		} break;
		
		// Strings are compared with String.compareTo, which is lexicographic order by UTF-16 code
		// unit.
		case 4: {
			String lowerValue = old.getString("lowerValue");
			String newValue = src.getString("lowerValue");
			if (lowerValue.compareTo(newValue) < 0) {
				old.putString("lowerValue", newValue);
			}
			String upperValue = old.getString("upperValue");
			newValue = src.getString("upperValue");
			if (upperValue.compareTo(newValue) > 0) {
				old.putString("upperValue", newValue);
			}
		} break;
		
		// String-array and binary types are only logged; the stored range stays as it was.
		case 5:
			if (Log.isLoggable("PFSCSDK", Log.INFO)) {
				Log.e("PFSCSDK", "STRING_ARRAY is unworthy SortListRange");
			}
			break;
			
		case 7:
			if (Log.isLoggable("PFSCSDK", Log.INFO)) {
				Log.i("PFSCSDK", "BINARY is unworthy SortListRange");
			}
			break;
			
		default:
			// Unexpected
			if (Log.isLoggable("PFSCSDK", Log.ERROR)) {
				Log.e("PFSCSDK", String.format("Unexpected PropertyType: %d", type.value));
			}
			break;
		}
	}

	/**
	 * Returns the first kept range whose arrangement id, data type id and property name all match,
	 * or null. GUVN ranges all use dataTypeId "NO_DATATYPE", so they match on arrangement and
	 * property name.
	 */
	private SortListRange getTargetSortListRange(SortListRange t) {
		SortListRange retval = null;
		for (SortListRange src : sortListRanges) {
			if (src.arrangementId.equals(t.arrangementId) && src.dataTypeId.equals(t.dataTypeId) && src.propName.equals(t.propName)) {
				retval = src;
				break;
			}
		}
		return retval;
	}

	/**
	 * The outer index i is matched to arrangementRefs.get(i) of the current sync mode to get the
	 * arrangement id, and all inner ranges are flattened into one array. Ranges that fail
	 * conversion stay in the result as null elements, because convertIndexedPropertyRangeVec adds
	 * every result it gets.
	 */
	private SortListRange[] convertIndexedPropertyRangeVecVec(
			IndexedPropertyRange[][] indexedPropertyRangeVecVec) {
		int logId = 0x001E0009;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}
		
		if (indexedPropertyRangeVecVec == null) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1);
			}
			return null;
		}
		
		SyncSetting setting = service.getSetting().setting;
		SyncMode syncModeObj = Utility.getSyncMode(setting.syncModes, syncMode);
		List<SortListRange> ary = new ArrayList<SortListRange>();
		for (int i=0; i<indexedPropertyRangeVecVec.length; i++) {
			String arrId = syncModeObj.arrangementRefs.get(i).idRef;
			List<SortListRange> vec = convertIndexedPropertyRangeVec(arrId, indexedPropertyRangeVecVec[i]);
			if (vec == null) {
				continue;
			}
			ary.addAll(vec);
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0);
		}
		
		return ary.toArray(new SortListRange[0]);
	}

	private List<SortListRange> convertIndexedPropertyRangeVec(
			String arrangementId,
			IndexedPropertyRange[] indexedPropertyRangeVec) {
		int logId = 0x001E000A;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}
		List<SortListRange> retval = new ArrayList<SortListRange>();
		for (IndexedPropertyRange r : indexedPropertyRangeVec) {
			retval.add(convertIndexedPropertyRange(arrangementId, r));
		}
		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0);
		}
		return retval;
	}

	/**
	 * Checks the arguments, then sends index -1 to the GUVN converter and any other index to the
	 * property-value converter; returns null when the check fails.
	 */
	private SortListRange convertIndexedPropertyRange(
			String arrangementId,
			IndexedPropertyRange indexedPropertyRange) {
		int logId = 0x001E000B;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}

		if (!isValidConvertIndexedPropertyRangeArgs(
				arrangementId, indexedPropertyRange)) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1);
			}
			return null;
		}

		SortListRange retval = null;

		// index -1 denotes GUVN; convert to SortListRange.propName == "GUVN"
		if (indexedPropertyRange.index == -1) {
			retval = convertIndexedPropertyRangeWithGUVN(
					arrangementId, indexedPropertyRange);
		} else {
			retval = convertIndexedPropertyRangeWithPropertyValue(
					arrangementId, indexedPropertyRange);
		}
		
		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, Boolean.toString(retval != null));
		}

		return retval;
	}

	/**
	 * Finds the data type by id in the setting and the property by its position in that type's
	 * property list, then stores both bounds in a Bundle. Any failed step returns null. For
	 * example, index 2 with properties [a, b, c] gives propName "c".
	 */
	private SortListRange convertIndexedPropertyRangeWithPropertyValue(
			String arrangementId,
			IndexedPropertyRange indexedPropertyRange) {
		int logId = 0x001E0010;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}

		if (indexedPropertyRange == null) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1);
			}
			return null;
		}

		SyncSetting setting = service.getSetting().setting;
		SortListRange retval = new SortListRange();
		
		retval.arrangementId = arrangementId;

		DataType dataType = Utility.getSyncSettingDataType(setting, indexedPropertyRange.dataTypeId);
		if (dataType == null) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -2);
			}
			return null;
		}
		retval.dataTypeId = dataType.id;
		
		Property property = dataType.properties.get(indexedPropertyRange.index);
		if (property == null) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -3);
			}
			return null;
		}
		retval.propName = property.name;

		// A direction value of 0 means ascending; any other value means descending.
		retval.isAscending = (indexedPropertyRange.direction.value == 0);
		
		retval.values = new Bundle();
		// Both bounds must be stored, or no range is returned.
		boolean result = Utility.putPropertyValue(retval.values, "lowerValue", indexedPropertyRange.lowerValue);
		if (!result) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -4);
			}
			return null;
		}
		result = Utility.putPropertyValue(retval.values, "upperValue", indexedPropertyRange.upperValue);
		if (!result) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -5);
			}
			return null;
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0);
		}

		return retval;
	}

	/**
	 * The arrangement id is checked before the range, so only the first problem found is logged.
	 */
	private boolean isValidConvertIndexedPropertyRangeArgs(
			String arrangementId, IndexedPropertyRange indexedPropertyRange) {
		boolean retval = true;

		if (arrangementId == null) {
			retval = false;
			if (Log.isLoggable("PFSCSDK", Log.INFO)) {
				Log.i("PFSCSDK", "arrangementId is null.");
			}
		} else if (indexedPropertyRange == null) {
			retval = false;
			if (Log.isLoggable("PFSCSDK", Log.INFO)) {
				Log.i("PFSCSDK", "range is null.");
			}
		}

		return retval;
	}

	/**
	 * Convert from IndexedPropertyRange to SortListRange when IndexedPropertyRange.index == -1
	 */
	private SortListRange convertIndexedPropertyRangeWithGUVN(
			String arrangementId, IndexedPropertyRange indexedPropertyRange) {
		SortListRange retval = new SortListRange();

		retval.arrangementId = arrangementId;

		// A fixed data type id lets GUVN ranges of one arrangement match each other in
		// getTargetSortListRange.
		retval.dataTypeId = "NO_DATATYPE";

		retval.propName = "GUVN";

		retval.isAscending = (indexedPropertyRange.direction.value == 0);

		Bundle values = new Bundle();
		// The putPropertyValue results are ignored here, so a GUVN range is returned even when a
		// bound could not be stored.
		Utility.putPropertyValue(values, "lowerValue", indexedPropertyRange.lowerValue);
		Utility.putPropertyValue(values, "upperValue", indexedPropertyRange.upperValue);
		retval.values = values;

		return retval;
	}

	/**
	 * Collects record URIs from the luids in sentRecords of every report, not only the first; luid
	 * sets that map to null are skipped.
	 */
	private List<Uri> getSyncedRecordsUri(CloseRespmsgReport[] respcmdCountVec) {
		List<Uri> retval = new ArrayList<Uri>();
		for (CloseRespmsgReport report : respcmdCountVec) {
			for (SentRecords sentRecord : report.sentRecords) {
				List<Uri> vec = Utility.getRecordUrisFromLuids(sentRecord.luids, service.getSetting());
				if (vec != null) {
					retval.addAll(vec);
				}
			}
		}
		return retval;
	}

	/**
	 * Appends each URI's string form to dstList, then empties recordUris.
	 */
	private void setRecordUrisToStringList(List<Uri> recordUris,
			List<String> dstList) {
		for (Uri recordUri : recordUris) {
			dstList.add(recordUri.toString());
		}
		recordUris.clear();
	}

	/**
	 * An empty list adds no extra, so receivers find the key absent rather than an empty array.
	 */
	private void setExtraStringArray(Intent intent, String key,
			List<String> value) {
		if (!value.isEmpty()) {
			intent.putExtra(key, value.toArray(new String[0]));
		}
	}

	/**
	 * Walks the sync mode's arrangementRefs in order while keeping their index. It gathers each
	 * search arrangement whose retrieval level, worked out from its policy and the session extras,
	 * is not "none". It returns true when at least one was gathered.
	 */
	private boolean canUpdateAnchorsAndGatherTargetArrangementIds(
			String modeName,
			List<Triple<String, Integer, AnchorStoreIdRef>> arrInfos) {
		SyncSetting setting = service.getSetting().setting;
		SyncMode syncModeObj = Utility.getSyncMode(setting.syncModes, modeName);
		boolean retval = false;
		int index = 0;
		for (ArrangementRef ref : syncModeObj.arrangementRefs) {
			ArrangementBase arr = Utility.getArrangement(setting.arrangements, ref.idRef);
			Class<?> clazz = arr.getClass();
			// Only the exact class ArrangementSearch is matched, so a subclass instance is not
			// gathered.
			if (ArrangementSearch.class == clazz) {
				ArrangementSearch sa = (ArrangementSearch) arr;
				String level = Utility.getRetrievalLevel(sa.retrievalPolicy, extras);
				if (!"none".equals(level)) {
					Triple<String, Integer, AnchorStoreIdRef> info = new Triple<String, Integer, AnchorStoreIdRef>();
					info.first = sa.id;
					info.second = index;
					info.third = sa.anchorStoreIdRef;
					arrInfos.add(info);
					retval = true;
				}
			}
			index++;
		}
		return retval;
	}

	/**
	 * Converts the engine's session result into an endReason code and an optional detail string,
	 * then sends ENDSESSION. Before sending, it re-registers failed records, checks for pended
	 * records and moves resolved pended records. endReason stays 4 when the report or its result
	 * is null, or when the result value is unknown.
	 */
	@Override
	public Result catchEndSession(EndSessionReport endSessionRep) {
		int logId = 0x001e0004;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}

		Intent intent = new Intent("com.teltaria.android.pfscsdk.ENDSESSION");
		Result successResult = new Result(0);
		
		int endReason = 4;
		String detail = null;
		if (endSessionRep == null) {
			if (Log.isLoggable("PFSCSDK", Log.WARN)) {
				Log.w("PFSCSDK", "EndSessionReport is null");
			}
		} else {
			if (endSessionRep.sessionResult == null) {
				if (Log.isLoggable("PFSCSDK", Log.WARN)) {
					Log.w("PFSCSDK", "EndSessionReport.sessionResult is null");
				}
			} else {
				switch (endSessionRep.sessionResult.value) {
				// Result 0 gives endReason 0; with a transport result of -1 the detail is
				// "NODATASYNCED".
				case 0:
					endReason = 0;
					
					if (endSessionRep.transportResult.value == -1) {
						detail = "NODATASYNCED";
					}
					
					break;
					
				// Results 1 and 2 both use determineStopReason, which gives 1, or 5 when the
				// executor stopped automatically; result 2 also adds "FORCED".
				case 1:
					endReason = determineStopReason();
					break;
					
				case 2:
					endReason = determineStopReason();
					detail = "FORCED";

					break;
					
				// The detail carries the general error's result, file id, line and parameter.
				case 3:
					endReason = 4;
					detail = String.format("Result:0x%x FileId:0x%x Line:%d Param:%d",
							endSessionRep.generalErrorInfo.result.value,
							endSessionRep.generalErrorInfo.fileId,
							endSessionRep.generalErrorInfo.lineNum,
							endSessionRep.generalErrorInfo.param);
					break;
					
				// If the restart succeeds, the method returns at once: nothing is broadcast, no
				// re-registration runs and the collected ranges are kept. If the restart fails,
				// the session ends with endReason 2 and the protocol detail.
				case 4:
					// continuation failed: try to start the session again
					if (endSessionRep.protocolResult.value == 8) {
						int result = restartSync();
						if (result == 0) {
							if (LogUtility.isLoggable()) {
								LogUtility.leave(logId, -1);
							}
							return successResult;
						}
					}
					endReason = 2;
					detail = determineEndReasonDetailByProtocolResult(endSessionRep.protocolResult);
					break;
					
				// Result 5 gives endReason 3 with a transport detail.
				case 5:
					endReason = 3;
					detail = determineEndReasonDetailByTransportResult(endSessionRep.transportResult);
					break;
					
				default:
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("Invalid EndReason %d", endSessionRep.sessionResult.value));
					}
					break;
				}
			}
		}

		intent.putExtra("endReason", endReason);
		if (detail != null) {
			intent.putExtra("endReasonDetail", detail);
		}
		
		// If re-registration throws, the exception is logged and failedRegisterInformation is left
		// null.
		FailedRegisterInformation[] failedInformation = null;
		try {
			failedInformation = reRegisterRecords();
		} catch (PFSEngineException ex) {
			if (LogUtility.isLoggable()) {
				Log.e("PFSCSDK", "fail to re-register", ex);
			}
		}
		
		// Checked after re-registration, so hasPendedRecords reflects the pended-record database
		// at that point.
		if (dsStat != null) {
			PendedRecordDatabase pendedRecordDb = PendedRecordDatabase.getInstance(context);
			StoreData storeData = Utility.getStoreDataFromUri(storeUri, service.getSetting());
			dsStat.hasPendedRecords = pendedRecordDb.hasRecords(storeData.id);
		}
		
		moveResolvedPendedRecord();

		// totalSyncTime is now minus the start time in milliseconds; for example, a start of 1000
		// and a now of 6500 give 5500.
		Date date = new Date();
		EndSessionParam param = new EndSessionParam();
		if (endSessionRep != null) {
			param.sessionStat.totalReqmsgSize = endSessionRep.totalReqmsgSize;
			param.sessionStat.totalRespmsgSize = endSessionRep.totalRespmsgSize;
		}
		param.sessionStat.roundTripCount = roundTripCount;
		param.sessionStat.startSyncTime = startSyncTime;
		param.sessionStat.totalSyncTime = date.getTime() - startSyncTime;
		// A one-element array; it holds null when no session was started.
		param.sessionStat.dataStores = new DataStoreStat[] {dsStat};
		param.failedRegisterInformation = failedInformation;
		
		// Converted again against the current sync mode, because only the raw engine ranges are
		// kept.
		if (overallsortListRanges != null) {
			SortListRange[] dstOverallSortListRanges = convertIndexedPropertyRangeVecVec(overallsortListRanges);
			param.overallSortListRanges = dstOverallSortListRanges;
		}
		// The range list gathered over the whole session, unlike the per-message extra sent by
		// catchCloseRespmsg.
		if (!sortListRanges.isEmpty()) {
			param.sortListRanges = sortListRanges.toArray(new SortListRange[0]);
		}
		intent.putExtra("endSessionParam", param);

		context.sendBroadcast(intent);

		callOnEndSession(intent.getExtras());
		
		// Runs after the listener has been called. Dropping the listener and ranges lets the next
		// session start empty; the other per-session fields are reset by catchStartSync instead.
		unregisterSyncListener();
		overallsortListRanges = null;
		sortListRanges.clear();
		
		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0);
		}
		return successResult;
	}

	/**
	 * Unregisters the current listener first, because registerSyncListener accepts a listener only
	 * while none is current. If the start returns non-zero, or throws and leaves retval at 1, the
	 * finally block registers the old listener again so end-session callbacks still reach it.
	 */
	private int restartSync() {
		ISyncListener listener = currentSyncListener;
		unregisterSyncListener();
		int retval = 1;
		try {
			retval = service.getSessionManager().startSyncWithCallback(
					syncMode, extras, listener);
		} catch (RemoteException e) {
			if (Log.isLoggable("PFSCSDK", Log.WARN)) {
				Log.w("PFSCSDK", "restartSync", e);
			}
		} finally {
			if (retval != 0) {
				registerSyncListener(listener);
			}
		}
		return retval;
	}

	/**
	 * Outcome of re-registering one failed record; getFailedReRegisterReason maps it to the
	 * integer sent to clients.
	 */
	private enum ReRegisterResult {
		OK,
		NOTREREGISTER,
		GENERALERROR,
		IOERROR,
		INVARGS,
		DUPLICATION,
		COLLISION;
	}

	/**
	 * Returns null when no failures were reported. Otherwise it returns only the failures that did
	 * not re-register with OK, which is an empty array when all of them succeed.
	 */
	private FailedRegisterInformation[] reRegisterRecords() throws PFSEngineException {
		FailedRegisterInformation[] retval;
		if (failedRegisterInfos == null) {
			retval = null;
		} else {
			List<FailedRegisterInformation> list = new ArrayList<FailedRegisterInformation>();
			for (FailedRegisterInfo info : failedRegisterInfos) {
				ReRegisterResult result = reRegisterRecord(info);
				if (result != ReRegisterResult.OK) {
					FailedRegisterInformation failedInfo = generateFailedInfomation(info, result);
					list.add(failedInfo);
				}
			}
			retval = list.toArray(new FailedRegisterInformation[0]);
		}
		
		return retval;
	}

	/**
	 * Only failure reason 0 goes through the duplication path; every other reason gives
	 * GENERALERROR without an attempt.
	 */
	private ReRegisterResult reRegisterRecord(FailedRegisterInfo info) throws PFSEngineException {
		ReRegisterResult retval;
		switch (info.failReason.value) {
		case 0:
			retval = reRegisterDupRecord(info);
			break;
			
		default:
			retval = ReRegisterResult.GENERALERROR;
			break;
		}
		
		return retval;
	}

	/**
	 * Uses the store's default resolve policy. CLIENTWIN sends type 0 and afterwards deletes the
	 * target record; SERVERWIN sends type 1 and deletes the record in the summary; SERVERSTANDBY
	 * sends type 2 and passes a null luid to deleteRecord. The delete runs only after the engine
	 * returns OK.
	 */
	private ReRegisterResult reRegisterDupRecord(FailedRegisterInfo info) throws PFSEngineException {
		ReRegisterResult retval;
		
		SyncSetting setting = service.getSetting().setting;
		ResolvePolicy policy = Utility.getDefaultResolvePolicy(setting, info.storeId);
		if (policy == null) {
			retval = ReRegisterResult.GENERALERROR;
		} else {
			ResolveDuplicationType type;
			Luid luid;
			
			switch (policy.defaultResolveDuplication.type) {
			case CLIENTWIN:
				type = new ResolveDuplicationType(0);
				luid = info.targetLuid;
				break;
				
			case SERVERWIN:
				type = new ResolveDuplicationType(1);
				luid = info.summary.luid;
				break;
				
			case SERVERSTANDBY:
				type = new ResolveDuplicationType(2);
				luid = null;
				break;
				
			default:
				type = null;
				luid = null;
				break;
			}
			
			if (type == null) {
				retval = ReRegisterResult.GENERALERROR;
			} else {
				retval = registerResolveNotifiedDuplication(info, type);
				if (retval == ReRegisterResult.OK) {
					deleteRecord(luid);
				}
			}
		}
		
		return retval;
	}

	/**
	 * Runs the task synchronously on the engine thread; without an executor instance the result
	 * stays null, which maps to GENERALERROR.
	 */
	private ReRegisterResult registerResolveNotifiedDuplication(FailedRegisterInfo info, ResolveDuplicationType type) throws PFSEngineException {
		Result result = null;
		PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
		if (exec != null) {
			RegisterResolveNotifiedDuplicationTask task = new RegisterResolveNotifiedDuplicationTask(
					exec.pfsEngine.getRecordChangeLogger(), info, type);
			result = exec.executeSynchronously(task);
		}
		
		ReRegisterResult retval = convertToReRegisterResult(result);
		
		return retval;
	}

	/**
	 * Maps specific engine result codes to outcomes; a null result and any unlisted code both give
	 * GENERALERROR.
	 */
	private ReRegisterResult convertToReRegisterResult(Result result) {
		ReRegisterResult retval;
		if (result == null) {
			return ReRegisterResult.GENERALERROR;
		}
		switch (result.value) {
		case 0:
			retval = ReRegisterResult.OK;
			break;
		case 0x80010001:
			retval = ReRegisterResult.INVARGS;
			break;
		case 0x80020003:
			retval = ReRegisterResult.IOERROR;
			break;
		case 0x80040001:
			retval = ReRegisterResult.DUPLICATION;
			break;
		case 0x80040002:
			retval = ReRegisterResult.COLLISION;
			break;
		default:
			retval = ReRegisterResult.GENERALERROR;
			break;
		}
		return retval;
	}
	
	/**
	 * Returns 1 when no resolver is available; otherwise it returns whatever the resolver's delete
	 * returns.
	 */
	private int deleteRecord(Luid luid) {
		int retval;
		
		RechdrRecbodyResolver resolver = service.getRechdrRecbodyResolver();
		if (resolver != null) {
			retval = resolver.deleteRecordWithoutNotification(luid);
		} else {
			retval = 1;
		}
		
		return retval;
	}

	/**
	 * Builds the client-facing record of one failure: record URI, property values, change type,
	 * both failure reasons, register parameters, and a one-element array with the target record's
	 * URI.
	 */
	private FailedRegisterInformation generateFailedInfomation(FailedRegisterInfo info, ReRegisterResult result) {
		Setting setting = service.getSetting();

		Uri recordUri = Utility.getRecordUriFromLuid(info.summary.luid, setting);
		ContentValues values = getContentValues(info.summary, setting.setting);
		String changeType = getChangeType(info.changeType);
		int registerFailedReason = getFailedRegisterReason(info.failReason);
		int reRegisterFailedReason = getFailedReRegisterReason(result); 
		Bundle extras = getRegisterParams(info, setting.setting);
		Uri[] targetRecordUris = new Uri[] {Utility.getRecordUriFromLuid(info.targetLuid, setting)};
		
		FailedRegisterInformation retval = new FailedRegisterInformation();
		retval.recordUri = recordUri;
		retval.values = values;
		retval.changeType = changeType;
		retval.registerFailedReason = registerFailedReason;
		retval.reRegisterFailedReason = reRegisterFailedReason;
		retval.extras = extras;
		retval.targetRecordUris = targetRecordUris;
		
		return retval;
	}

	private ContentValues getContentValues(RecordSummary summary, SyncSetting setting) {
		DataType dataType = Utility.getSyncSettingDataType(setting, summary.datatypeId);
		ContentValues retval = Utility.getContentValues2(dataType, summary.propertyValues);
		return retval;
	}

	/**
	 * Change type values 0 to 3 map to fixed strings; any other value gives null.
	 */
	private String getChangeType(FailedChangeType failedChangeType) {
		String retval;
		switch (failedChangeType.value) {
		case 0:
			retval = "insert";
			break;
			
		case 1:
			retval = "update";
			break;
			
		case 2:
			retval = "delete";
			break;
			
		case 3:
			retval = "purege";
			break;
			
		default:
			retval = null;
			break;
		}
		return retval;
	}

	/**
	 * Only register-failure reason 0 is passed through; every other value becomes -1.
	 */
	private int getFailedRegisterReason(FailedRegisterReason failReason) {
		int retval;
		switch (failReason.value) {
		case 0:
			retval = 0;
			break;
			
		default:
			retval = -1;
			break;
		}
		return retval;
	}

	/**
	 * null and OK both give -1; COLLISION gives 6, so no result maps to 5.
	 */
	private int getFailedReRegisterReason(ReRegisterResult result) {
		int retval;
		if (result == null) {
			retval = -1;
		} else {
			switch (result) {
			case NOTREREGISTER:
				retval = 0;
				break;
				
			case GENERALERROR:
				retval = 1;
				break;
				
			case IOERROR:
				retval = 2;
				break;
				
			case INVARGS:
				retval = 3;
				break;
				
			case DUPLICATION:
				retval = 4;
				break;
				
			case COLLISION:
				retval = 6;
				break;
				
			default:
				retval = -1;
				break;
			}
		}
		return retval;
	}

	/**
	 * The "dataTypeId" extra holds the data type's contentType, or null when the type is unknown.
	 * force is true for any non-zero registerType and false for null or 0.
	 */
	private Bundle getRegisterParams(FailedRegisterInfo info, SyncSetting setting) {
		DataType dataType = Utility.getSyncSettingDataType(setting, info.summary.datatypeId);
		String dataTypeId = dataType != null ? dataType.contentType : null;
		boolean isRemainderUpdated = info.summary.isRemainderUpdated;
		int estimatedSize = info.summary.estimatedSize;
		boolean force;
		if (info.registerType == null) {
			force = false;
		} else {
			if (info.registerType.value == 0) {
				force = false;
			} else {
				force = true;
			}
		}
		
		Bundle retval = new Bundle();
		retval.putString("dataTypeId", dataTypeId);
		retval.putBoolean("isRemainderUpdated", isRemainderUpdated);
		retval.putInt("estimatedSize", estimatedSize);
		retval.putBoolean("force", force);
		return retval;
	}

	/**
	 * Gives 1, or 5 when the engine executor reports that it stopped automatically; the executor
	 * instance is used without a null check.
	 */
	private int determineStopReason() {
		int retval;
		
		retval = 1;
		
		PFSEngineThreadExecutor instance = PFSEngineThreadExecutor.getInstance();
		if (instance.isStoppedAutomatically) {
			retval = 5;
		}
		
		return retval;
	}

	/**
	 * Transport result 1 gives the transport's last exception message, or "ERRORCODE=n" built from
	 * its last response code (for example, 503 gives "ERRORCODE=503"). Result 2 gives
	 * "TRANSPORTTIMEOUT"; any other value is logged and gives null.
	 */
	private String determineEndReasonDetailByTransportResult(TransportResult transportResult) {
		int logId = 0x001e0007;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}

		if (transportResult == null) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, 0);
			}
			return null;
		}
		
		String retval = null;
		switch (transportResult.value) {
		case 1:
		{
			TransportProviderImpl t = service.getTransportProvider();
			if (t.lastExceptionMessage != null) {
				retval = t.lastExceptionMessage;
			} else {
				retval = String.format("ERRORCODE=%d", t.lastResponseCode);
			}
			break;
		}
		case 2:
			retval = "TRANSPORTTIMEOUT";
			break;
			
		default:
			if (Log.isLoggable("PFSCSDK", Log.WARN)) {
				Log.w("PFSCSDK", String.format("unknown transport result: %d", transportResult.value));
			}
		}
		
		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, retval);
		}
		
		return retval;
	}

	/**
	 * Protocol result values 1 to 8 map to fixed detail names; null or any other value gives null.
	 */
	private String determineEndReasonDetailByProtocolResult(ProtocolResult protocolResult) {
		int logId = 0x001e0006;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}
		
		if (protocolResult == null) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, -1);
			}
			return null;
		}
		
		String retval = null;
		switch (protocolResult.value) {
		case 1:
			retval = "INVALIDSTOREPATH";
			break;
			
		case 2:
			retval = "AUTHFAILED";
			break;
			
		case 3:
			retval = "TIMEOUT";
			break;
			
		case 4:
			retval = "SERVERREBUILD";
			break;
			
		case 5:
			retval = "UNEXPECTEDSTATE";
			break;
			
		case 6:
			retval = "SMALLMAXRESPMSGSIZE";
			break;
			
		case 7:
			retval = "USEREXPIRED";
			break;
			
		case 8:
			retval = "CONTINUEFAILED";
			break;
			
		default:
			if (Log.isLoggable("PFSCSDK", Log.WARN)) {
				Log.w("PFSCSDK", String.format("unknown protocol result: %d", protocolResult.value));
			}
		}

		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, retval);
		}
		
		return retval;
	}

	/**
	 * Its only effect is to clear the begin-write flag, so the upcoming message can send
	 * BEGINWRITECONTENTS again; its arguments are not read.
	 */
	@Override
	public Result catchOpenReqmsg(OpenReqmsgReport[] objectCountVec, TweakableParam tweakableParam, TweakableFeature[] tweakableFeatures) {
		int logId = 0x001e0002;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}

		sentBeginWriteContents = false;
		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0);
		}
		return new Result(0);
	}

	/**
	 * Every report overwrites the totals, so with several reports the last one's object count and
	 * size remain.
	 */
	@Override
	public Result catchOpenRespmsg(OpenRespmsgReport[] objectCountVec) {
		int logId = 0x001e0003;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}

		if (objectCountVec == null) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, 1);
			}
			return new Result(0x80000001);
		}

		if (objectCountVec.length < 0) {
			if (LogUtility.isLoggable()) {
				LogUtility.leave(logId, 2);
			}
			return new Result(0x80000001);
		}

		if (dsStat != null) {
			for (OpenRespmsgReport report : objectCountVec) {
				dsStat.totalObjCount = report.totalObjCount;
				dsStat.totalObjSize = report.totalObjSize;
			}
		}
		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0);
		}
		return new Result(0);
	}

	/**
	 * Converts the engine's pause reason into 0, 1 or 2, and uses 3 for a null report, a null
	 * reason or an unknown value. Broadcasts PAUSESESSION, then tells the listener with the same
	 * extras.
	 */
	@Override
	public Result catchPauseSession(PauseSessionReport presentInfo) {
		int logId = 0x001e0005;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}
		
		int pauseReason = 3;
		if (presentInfo == null) {
			if (Log.isLoggable("PFSCSDK", Log.WARN)) {
				Log.w("PFSCSDK", "PauseSessionReport is null");
			}
		} else {
			if (presentInfo.pauseReason == null) {
				if (Log.isLoggable("PFSCSDK", Log.WARN)) {
					Log.w("PFSCSDK", "PauseSessionReport.pauseReason is null");
				}
			} else {
				switch (presentInfo.pauseReason.value) {
				case 0:
					pauseReason = 0;
					break;
					
				case 1:
					pauseReason = 1;
					break;
					
				case 2:
					pauseReason = 2;
					break;
					
				default:
					if (Log.isLoggable("PFSCSDK", Log.WARN)) {
						Log.w("PFSCSDK", String.format("Invalid PauseReason %d", presentInfo.pauseReason.value));
					}
					pauseReason = 3;
					break;
				}

				// Applied only when the report carries a reason; an automatic pause then sets 2
				// whatever the engine reported.
				PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
				if (exec.isPausedAutomatically) {
					pauseReason = 2;
				}
			}
		}
		
		Intent intent = new Intent("com.teltaria.android.pfscsdk.PAUSESESSION");
		intent.putExtra("pauseReason", pauseReason);
		context.sendBroadcast(intent);
		
		callOnPauseSession(intent.getExtras());
		
		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0);
		}
		return new Result(0);
	}

	/**
	 * Must run before the other session callbacks. It resets the session parameters, round-trip
	 * count, start time, statistics and pending failures. The sort ranges and begin-write flag are
	 * not reset here; catchEndSession and catchCloseRespmsg clear those.
	 */
	public void catchStartSync(Uri uri, String mode, Bundle bundle, String key) {
		storeUri = uri;
		syncMode = mode;
		extras = bundle;
		nonceKey = key;
		roundTripCount = 0;

		Date date = new Date();
		startSyncTime = date.getTime();
		dsStat = new DataStoreStat();
		// The store URI string serves as the statistics' data store id.
		dsStat.dataStoreId = uri.toString();

		failedRegisterInfos = null;
	}

	/**
	 * Sends BEGINWRITECONTENTS at most once until catchCloseRespmsg or catchOpenReqmsg clears the
	 * flag; repeat calls return without broadcasting.
	 */
	public void sendBeginWriteContents() {
		if (sentBeginWriteContents) {
			return;
		}

		Intent intent = new Intent("com.teltaria.android.pfscsdk.BEGINWRITECONTENTS");
		intent.putExtra("actionParam",
				new BeginWriteContentsParam(syncMode));
		context.sendBroadcast(intent);
		sentBeginWriteContents = true;
	}

	/**
	 * Passes engine log lines to the engine log when it is enabled.
	 */
	@Override
	public void catchLogMessage(String message) {
		if (LogUtility.isPFSEngineLoggable()) {
			LogUtility.logPFSEngineMessage(message);
		}
	}
	
	/**
	 * Registers only a non-null listener while none is current; returns false otherwise, or when
	 * the callback list rejects it.
	 */
	public boolean registerSyncListener(ISyncListener listener) {
		boolean retval = false;
		if ((listener != null) && (currentSyncListener == null)) {
			retval = callbackList.register(listener);
			if (retval) {
				currentSyncListener = listener;
			}
		}
		return retval;
	}
	
	/**
	 * Does nothing when no listener is current, so calling it twice is harmless.
	 */
	private void unregisterSyncListener() {
		if (currentSyncListener != null) {
			callbackList.unregister(currentSyncListener);
			currentSyncListener = null;
		}
	}
	
	/**
	 * beginBroadcast is always paired with finishBroadcast, even when there are no callbacks; only
	 * the first item is called, and a RemoteException is logged.
	 */
	private void callOnEndSession(Bundle extras) {
		int totalNumOfCallbacks = callbackList.beginBroadcast();
		if (totalNumOfCallbacks > 0) {
			ISyncListener listener = callbackList.getBroadcastItem(0);
			if (listener != null) {
				try {
					listener.onEndSession(extras);
				} catch (RemoteException ex) {
					if (Log.isLoggable("PFSCSDK", Log.ERROR)) {
						Log.e("PFSCSDK", "onEndSession callback failed.", ex);
					}
				}
			}
		}
		callbackList.finishBroadcast();
	}

	/**
	 * Uses the same begin and finish pairing to deliver the pause extras.
	 */
	private void callOnPauseSession(Bundle extras) {
		int totalNumOfCallbacks = callbackList.beginBroadcast();
		if (totalNumOfCallbacks > 0) {
			ISyncListener listener = callbackList.getBroadcastItem(0);
			if (listener != null) {
				try {
					currentSyncListener.onPauseSession(extras);
				} catch (RemoteException ex) {
					if (Log.isLoggable("PFSCSDK", Log.ERROR)) {
						Log.e("PFSCSDK", "onPauseSession callback failed.", ex);
					}
				}
			}
		}
		callbackList.finishBroadcast();
	}

	/**
	 * Uses the same begin and finish pairing to deliver the extras of a completed message.
	 */
	private void callOnMessageCompleted(Bundle extras) {
		int totalNumOfCallbacks = callbackList.beginBroadcast();
		if (totalNumOfCallbacks > 0) {
			ISyncListener listener = callbackList.getBroadcastItem(0);
			if (listener != null) {
				try {
					currentSyncListener.onMessageCompleted(extras);
				} catch (RemoteException ex) {
					if (Log.isLoggable("PFSCSDK", Log.ERROR)) {
						Log.e("PFSCSDK", "onMessageCompleted callback failed.", ex);
					}
				}
			}
		}
		callbackList.finishBroadcast();
	}
	
	/**
	 * Passes the upload candidates to the progress resolver; nothing happens without a resolver,
	 * and a failed insert is only logged.
	 */
	public void notifyUploadCandidates(int datastoreId, Luid[] luids) {
		ProgressResolver progressResolver = service.getProgressResolver();
		if (progressResolver != null) {
			try {
				progressResolver.insertUploadCandidates(datastoreId, luids);
			} catch (PFSEngineException ex) {
				if (Log.isLoggable("PFSCSDK", Log.ERROR)) {
					Log.e("PFSCSDK", "fail to notify upload candidates.", ex);
				}
			}
		}
	}
	
	/**
	 * Passes the download candidates to the progress resolver in the same way as the upload
	 * candidates.
	 */
	public void notifyDownloadCandidates(int datastoreId, Luid[] luids) {
		ProgressResolver progressResolver = service.getProgressResolver();
		if (progressResolver != null) {
			try {
				progressResolver.insertDownloadCandidates(datastoreId, luids);
			} catch (PFSEngineException ex) {
				if (Log.isLoggable("PFSCSDK", Log.ERROR)) {
					Log.e("PFSCSDK", "fail to notify download candidates.", ex);
				}
			}
		}
	}

	/**
	 * Updates one record's download percentage when a progress resolver is available.
	 */
	public void notifyDownloadPercentage(int datastoreId, Luid luid, int percentage) {
		ProgressResolver progressResolver = service.getProgressResolver();
		if (progressResolver != null) {
			progressResolver.updateDownloadPercentage(datastoreId, luid, percentage);
		}
	}

	/**
	 * For each luid, finds the pended target of the duplication error type, records it in the
	 * resolved database, then removes the pended entry. If the insert fails, the pended entry is
	 * kept; if the delete fails, only a warning is logged. moveResolvedPendedRecord processes
	 * these entries at session end.
	 */
	public void notifyResolvedDuplication(int datastoreId, Luid[] luids) {
		PendedRecordDatabase pendedRecordDb = PendedRecordDatabase.getInstance(context);
		ResolvedPendedDatabase resolvedPendedDb = ResolvedPendedDatabase.getInstance(context);
		if (!isValidNotifyResolvedDuplicationArgs(pendedRecordDb, resolvedPendedDb, datastoreId, luids)) {
			return;
		}
		
		for (Luid luid : luids) {
			// error type of duplication
			int errorType = 3;
			String targetId = pendedRecordDb.getTargetId(datastoreId, luid.recordId, errorType);
			if (targetId != null) {
				boolean success = resolvedPendedDb.insert(datastoreId, targetId);
				if (success) {
					success = pendedRecordDb.delete(datastoreId, luid.recordId, targetId, errorType);
					if (!success) {
						if (LogUtility.isLoggable()) {
							Log.w("PFSCSDK",
									"notifyResolvedDuplication: fail to delete pended: "
											+ datastoreId + ", " + luid.recordId
											+ ", " + targetId);
						}
					}
				}
			}
		}
	}

	/**
	 * Checks run in order (both databases, luids null, luids empty, known data store id), and only
	 * the first failure is logged.
	 */
	private boolean isValidNotifyResolvedDuplicationArgs(
			PendedRecordDatabase pendedRecordDb,
			ResolvedPendedDatabase resolvedPendedDb, int datastoreId,
			Luid[] luids) {
		boolean retval;
		if (pendedRecordDb == null) {
			retval = false;
			if (LogUtility.isLoggable()) {
				Log.w("PFSCSDK",
						"notifyResolvedDuplication: fail to get PendedRecordDatabase.");
			}
		} else if (resolvedPendedDb == null) {
			retval = false;
			if (LogUtility.isLoggable()) {
				Log.w("PFSCSDK",
						"notifyResolvedDuplication: fail to get ResolvedPendedDatabase.");
			}
		} else if (luids == null) {
			retval = false;
			if (LogUtility.isLoggable()) {
				Log.w("PFSCSDK",
						"notifyResolvedDuplication: luids is null.");
			}
		} else if (luids.length <= 0) {
			retval = false;
			if (LogUtility.isLoggable()) {
				Log.w("PFSCSDK",
						"notifyResolvedDuplication: luids is empty.");
			}
		} else if (!Utility.isKnownDatastoreId(datastoreId, service.getSetting().setting)) {
			retval = false;
			if (LogUtility.isLoggable()) {
				Log.w("PFSCSDK",
						"notifyResolvedDuplication: datastoreId is invalid: "
								+ datastoreId);
			}
		} else {
			retval = true;
		}
		return retval;
	}

	/**
	 * Updates one record's upload percentage when a progress resolver is available.
	 */
	public void notifyUploadPercentage(int datastoreId, Luid luid, int percentage) {
		ProgressResolver progressResolver = service.getProgressResolver();
		if (progressResolver != null) {
			progressResolver.updateUploadPercentage(datastoreId, luid, percentage);
		}
	}

	/**
	 * Replaces any earlier array; the failures are handled once, by catchEndSession.
	 */
	public void notifyFailedRegister(FailedRegisterInfo[] infoVec) {
		failedRegisterInfos = infoVec;
	}

	/**
	 * Delivers rejected-record extras to the first registered listener, using the same begin and
	 * finish pairing.
	 */
	public void callOnRejectedRecord(Bundle extras) {
		int num = callbackList.beginBroadcast();
		if (num > 0) {
			ISyncListener listener = callbackList.getBroadcastItem(0);
			if (listener != null) {
				try {
					listener.onRejectedRecord(extras);
				} catch (RemoteException ex) {
					if (Log.isLoggable("PFSCSDK", Log.ERROR)) {
						Log.e("PFSCSDK", "onCatcheRejectedRecord callback failed.", ex);
					}
				}
			}
		}
		callbackList.finishBroadcast();
	}

	/**
	 * Sends the same three values both as a SKIPPEDRECORD broadcast and to the listener; a null
	 * record URI or file path sends nothing.
	 */
	public void sendSkippedRecord(Uri recordUri, String filePath, int skipReason) {
		if (!isValidSendSkippedRecord(recordUri, filePath, skipReason)) {
			return;
		}

		sendSkippedRecordByBroadcastIntent(recordUri, filePath, skipReason);

		sendSkippedRecordBySyncListener(recordUri, filePath, skipReason);
	}

	private boolean isValidSendSkippedRecord(Uri recordUri, String filePath, int skipReason) {
		boolean retval;
		if (recordUri == null) {
			retval = false;
			if (LogUtility.isLoggable()) {
				Log.w("PFSCSDK", "sendSkippedRecord: recordUri is null");
			}
		} else if (filePath == null) {
			retval = false;
			if (LogUtility.isLoggable()) {
				Log.w("PFSCSDK", "sendSkippedRecord: filePath is null");
			}
		} else {
			retval = true;
		}
		return retval;
	}

	private void sendSkippedRecordByBroadcastIntent(Uri recordUri, String filePath, int skipReason) {
		Intent intent = new Intent("com.teltaria.android.pfscsdk.SKIPPEDRECORD");
		intent.putExtra("skippedRecordUri", recordUri);
		intent.putExtra("skippedFilePath", filePath);
		intent.putExtra("skipReason", skipReason);
		context.sendBroadcast(intent);
	}

	private void sendSkippedRecordBySyncListener(Uri recordUri, String filePath, int skipReason) {
		int num = callbackList.beginBroadcast();
		if (num > 0) {
			ISyncListener listener = callbackList.getBroadcastItem(0);
			if (listener != null) {
				Bundle extras = new Bundle();
				extras.putParcelable("skippedRecordUri", recordUri);
				extras.putString("skippedFilePath", filePath);
				extras.putInt("skipReason", skipReason);
				try {
					listener.onSkippedRecord(extras);
					
				} catch (RemoteException ex) {
					if (Log.isLoggable("PFSCSDK", Log.ERROR)) {
						Log.e("PFSCSDK", "onCatcheRejectedRecord callback failed.", ex);
					}
				}
			}
		}
		callbackList.finishBroadcast();
	}
	
	/**
	 * For every entry in the resolved database, writes the stored pended property values into the
	 * client provider. A successful write removes the entry from both databases. Rows where either
	 * column is missing are skipped.
	 */
	private void moveResolvedPendedRecord() {
		ResolvedPendedDatabase db = ResolvedPendedDatabase.getInstance(context);
		Cursor cursor = db != null ? db.listAll() : null;
		if (!isValidMoveResolvedPendedRecordParams(db, cursor)) {
			return;
		}

		// An empty cursor skips the loop, but the cursor is still closed.
		if (cursor.moveToFirst()) {
			do {
				int datastoreIdIndex = cursor.getColumnIndex("DATASTOREID");
				int recordIdIndex = cursor.getColumnIndex("RECORDID");
				if ((datastoreIdIndex > -1) && (recordIdIndex > -1)) {
					int datastoreId = cursor.getInt(datastoreIdIndex);
					String recordId = cursor.getString(recordIdIndex);
					insertOrUpdateResolvedPended(db, datastoreId, recordId);
				}
			} while (cursor.moveToNext());
		}
		
		cursor.close();
	}

	private boolean isValidMoveResolvedPendedRecordParams(ResolvedPendedDatabase db, Cursor cursor) {
		boolean retval;
		if (db == null) {
			retval = false;
			if (LogUtility.isLoggable()) {
				Log.w("PFSCSDK",
						"SessionListenerImpl.moveResolvedPendedRecord: fail to get ResolvedPendedDatabase.");
			}
		} else if (cursor == null) {
			retval = false;
			if (LogUtility.isLoggable()) {
				Log.w("PFSCSDK",
						"SessionListenerImpl.moveResolvedPendedRecord: fail to get Cursor.");
			}
		} else {
			retval = true;
		}
		return retval;
	}

	/**
	 * Reads the pended property values, then inserts a new provider row when the id is a pended
	 * record id, or updates the existing row otherwise. Both database entries are deleted only
	 * when that write succeeds.
	 */
	private boolean insertOrUpdateResolvedPended(ResolvedPendedDatabase resolvedPendedDatabase, int datastoreId, String recordId) {
		boolean retval;
		
		PendedPropertyDatabase pendedPropertyDatabase = PendedPropertyDatabase.getInstance(context);
		if (pendedPropertyDatabase == null) {
			retval = false;
		} else {
			ContentValues values = new ContentValues();
			boolean success = pendedPropertyDatabase.getContentValues(datastoreId, recordId, values);
			if (!success) {
				retval = false;
			} else {
				if (Utility.isPendedRecordId(recordId)) {
					retval = insertResolvedPended(datastoreId, recordId, values);
				} else {
					retval = upadteResolvedPended(datastoreId, recordId, values);
				}
				if (retval) {
					pendedPropertyDatabase.delete(datastoreId, recordId);
					resolvedPendedDatabase.delete(datastoreId, recordId);
				}
			}
		}
		
		return retval;
	}

	/**
	 * Inserts the values into the store's content URI, gets the luid of the new row from the
	 * returned URI, and remaps the pended luid to it in the engine. It succeeds only when that
	 * remap returns an OK result.
	 */
	private boolean insertResolvedPended(int datastoreId, String recordId,
			ContentValues values) {
		boolean retval;
		Setting setting = service.getSetting();
		DataStore dataStore = Utility.getSafety(setting.setting.dataStores, datastoreId);
		Uri storeUri =  Uri.parse(dataStore.clientDataStore.contentUri);
		ContentResolver resolver = context.getContentResolver();
		Uri uri = resolver.insert(storeUri, values);
		if (uri == null) {
			retval = false;
		} else {
			Luid newLuid = Utility.getLuidFromRecordUri(uri, setting);
			if (newLuid == null) {
				retval = false;
			} else {
				Result result;
				Luid oldLuid = new Luid(recordId);
				result = Utility.updateLuid(datastoreId, oldLuid, newLuid);
				retval = Utility.isResultOK(result);
			}
		}
		return retval;
	}

	/**
	 * Updates the record by its URI with _ID matched to the URI's last path segment; for example,
	 * .../records/42 gives selection "_id = ?" with the argument "42". It succeeds when at least
	 * one row changed.
	 */
	private boolean upadteResolvedPended(int datastoreId, String recordId,
			ContentValues values) {
		boolean retval;
		Setting setting = service.getSetting();
		Luid luid = new Luid(recordId);
		Uri recordUri = Utility.getRecordUriFromLuid(luid, setting);
		ContentResolver resolver = context.getContentResolver();
		String selection = BaseColumns._ID + " = ?";
		String[] selectionArgs = new String[] { recordUri.getLastPathSegment() };
		int count = resolver.update(recordUri, values, selection, selectionArgs);
		retval = count > 0;
		return retval;
	}
}
