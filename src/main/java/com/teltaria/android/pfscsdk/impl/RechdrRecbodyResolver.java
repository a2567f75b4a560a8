/*
 * Connects the sync engine's record requests to Android content providers and to files on disk. It
 * allocates, updates, reads and deletes records, and moves record bodies in chunks in both
 * directions. Header writes go one of three ways: straight to the provider, into a per-store queue
 * that is applied later in batches, or into the pended-property database when the record is pended
 * or resolved-pended. Body writes either collect bytes in memory and unmarshal them into
 * ContentValues, or stream into a file whose path and last chunk index are persisted so the write
 * can resume. Body reads cut a cached byte array or a file by the request's offset and maximum
 * length. Instance state lives in plain fields with no synchronization; only file-name generation
 * takes a lock.
 */
package com.teltaria.android.pfscsdk.impl;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.BaseColumns;
import android.util.Log;

import com.teltaria.android.andred.jni.IDataBuffer;
import com.teltaria.android.andred.jni.data.AllocateRecordRequest;
import com.teltaria.android.andred.jni.data.AllocateRecordResponse;
import com.teltaria.android.andred.jni.data.DataTypeId;
import com.teltaria.android.andred.jni.data.IndexedPropertyValue;
import com.teltaria.android.andred.jni.data.IndexedPropertyValueInfo;
import com.teltaria.android.andred.jni.data.IndexedPropertyValueInfoVec;
import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.data.PropertyValue;
import com.teltaria.android.andred.jni.data.ReadRecbodyRequest;
import com.teltaria.android.andred.jni.data.ReadRecbodyResponse;
import com.teltaria.android.andred.jni.data.RecordStatus;
import com.teltaria.android.andred.jni.data.RemoveRecordRequest;
import com.teltaria.android.andred.jni.data.RemoveRecordResponse;
import com.teltaria.android.andred.jni.data.WriteRecbodyRequest;
import com.teltaria.android.andred.jni.data.WriteRecbodyResponse;
import com.teltaria.android.andred.jni.data.WriteRechdrRequest;
import com.teltaria.android.andred.jni.data.WriteRechdrResponse;
import com.teltaria.android.andred.jni.enums.RecpatchType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.PFSyncService;
import com.teltaria.android.pfscsdk.impl.data.DataTypeData;
import com.teltaria.android.pfscsdk.impl.data.PropertyDesc;
import com.teltaria.android.pfscsdk.impl.data.Setting;
import com.teltaria.android.pfscsdk.impl.data.StoreData;
import com.teltaria.android.pfscsdk.impl.data2.Attribute;
import com.teltaria.android.pfscsdk.impl.data2.DataStore;
import com.teltaria.android.pfscsdk.impl.data2.DataType;
import com.teltaria.android.pfscsdk.impl.data2.Property;
import com.teltaria.android.pfscsdk.impl.data2.PropertyBinary;
import com.teltaria.android.pfscsdk.impl.data2.PropertyBool;
import com.teltaria.android.pfscsdk.impl.data2.PropertyDateTime;
import com.teltaria.android.pfscsdk.impl.data2.PropertyFilePath;
import com.teltaria.android.pfscsdk.impl.data2.PropertyFloat;
import com.teltaria.android.pfscsdk.impl.data2.PropertyInt;
import com.teltaria.android.pfscsdk.impl.data2.PropertyLong;
import com.teltaria.android.pfscsdk.impl.data2.PropertyString;
import com.teltaria.android.pfscsdk.impl.data2.PropertyStringArray;
import com.teltaria.android.pfscsdk.impl.measure.ContentResolverWrapper;
import com.teltaria.android.pfscsdk.impl.pendeddatabase.PendedPropertyDatabase;
import com.teltaria.android.pfscsdk.impl.pendeddatabase.PendedRecordDatabase;
import com.teltaria.android.pfscsdk.impl.pendeddatabase.ResolvedPendedDatabase;
import com.teltaria.android.pfscsdk.impl.task.FinishedWriteRechdrsTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RechdrRecbodyResolver {
	private static final String TAG = "PFSCSDK";
	/**
	 * Query parameter that is only tested for presence on a provider-returned record URI. When
	 * present, allocateRecords reports -2147221503 instead of 0 but still returns the Luid parsed
	 * from that URI.
	 */
	private static final String QUERY_KEY_ERRORCODE = "errorcode";

	/**
	 * Parallel lists kept per content authority: ops.get(i) is the batch operation built for
	 * requests[indexes.get(i)]. Because applyBatch returns results in operation order, this lets
	 * each result be mapped back to the caller's response slot.
	 */
	private static class OperationsData {
		public final ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		public final ArrayList<Integer> indexes = new ArrayList<Integer>();
	}

	/**
	 * Static, so every instance shares it. It makes the exists check and createNewFile in
	 * generateNewWritableFile3 one step, so two writers going through this class cannot claim the
	 * same time-stamped name.
	 */
	private static final Object LOCK = new Object();
	private final ContentResolverWrapper contentResolver;
	private final Setting setting;
	/**
	 * Record Luid and growing buffer for a body written in several chunks as ContentValues.
	 * initiateWritingData fills it on chunk 0, and the last chunk nulls both fields after taking
	 * the buffer.
	 */
	private Pair<Luid, ByteArrayOutputStream> writingData = null;
	/**
	 * Whole serialized body of the record being read in chunks. It is kept only while more chunks
	 * remain and is emptied when a different record id is requested.
	 */
	private Pair<Luid, byte[]> readingData = null;
	private final SessionListenerImpl sessionListener;
	/**
	 * Persists, per store and record id, the file being written and the last chunk index written.
	 * This lets writeRecbodyToFile resume after the in-memory writingFileData has been lost.
	 */
	private final FilePathDatabase writingFilePathDB;
	/**
	 * In-memory counterpart of the file write target. It is null until the first file chunk
	 * arrives, and catchStartSync sets it back to null.
	 */
	private WritingFileData writingFileData = null;
	/**
	 * Queued header updates keyed by store URI. pushUpdateRechdr fills it when the store uses bulk
	 * update, and applyUpdateRechdrOps drains it.
	 */
	private Map<Uri, ArrayList<UpdateRechdrData>> updateRechdrMap = new HashMap<>();
	
	private final PendedRecordDatabase pendedRecordDatabase;
	private final PendedPropertyDatabase pendedPropertyDatabase;
	private final FileIntegrityDatabase fileIntegrityDatabase;
	/**
	 * Paths of the most recently sent files whose property has cleanUp set. The same list object
	 * is also stored in sentFilepaths.
	 */
	private List<String> lastTargetPath = null;
	/**
	 * Maps a record id to the sent file paths whose property has cleanUp set; catchStartSync
	 * clears it. A value can be null when addSentFilepath2 finds no qualifying file.
	 */
	Map<String, List<String>> sentFilepaths = new HashMap<String, List<String>>();
	/**
	 * Record URIs whose body could not be built in readRecbodyWithoutMsgPack. Each URI is added at
	 * most once, and nothing here removes entries.
	 */
	List<Uri> failReadFileRecords = new ArrayList<Uri>();
	private ResolvedPendedDatabase resolvedPendedDatabase;

	/**
	 * Wraps the given resolver in a new ContentResolverWrapper, so the contentResolver null checks
	 * in the public methods test the wrapper, not the argument. The four databases are obtained
	 * through their getInstance methods from the service.
	 */
	public RechdrRecbodyResolver(Setting setting, ContentResolver contentResolver,
			SessionListenerImpl sessionListener, PFSyncService pfSyncService) {
		this.setting = setting;
		this.contentResolver = new ContentResolverWrapper(contentResolver);
		this.sessionListener = sessionListener;
		writingFilePathDB = pfSyncService.getFilePathDatabase();
		
		pendedRecordDatabase = PendedRecordDatabase.getInstance(pfSyncService);
		pendedPropertyDatabase = PendedPropertyDatabase.getInstance(pfSyncService);
		this.resolvedPendedDatabase = ResolvedPendedDatabase.getInstance(pfSyncService);
		fileIntegrityDatabase = FileIntegrityDatabase.getInstance(pfSyncService);
	}

	/**
	 * Allocates a batch of records in four steps: group requests by authority into batch
	 * operations, pre-fill responses for pended records, apply one batch per authority, then turn
	 * each ContentProviderResult into that request's response. A batch that returns null marks all
	 * its responses -2147483647. A provider exception is rethrown as PFSEngineException, and
	 * authorities not yet reached are left unapplied. The method returns 0 once every batch has
	 * run, so per-request outcomes must be read from responses.
	 */
	public Result allocateRecords(AllocateRecordRequest[] requests, AllocateRecordResponse[] responses)
	throws PFSEngineException{
		if(LogUtility.isLoggable()) LogUtility.enter(196658);
		if(contentResolver == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196658, 0);
			return new Result(-2147483647);
		}
		if(requests == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196658, 1);
			return new Result(-2147483647);
		}
		if(responses == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196658, 2);
			return new Result(-2147483647);
		}

		// convertOperators returns null as soon as any request's merge keys cannot be converted,
		// so one bad request fails the whole call before anything is written.
		Map<String, OperationsData> ops = convertOperators(requests);
		if(ops == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196658, 3);
			return new Result(-2147483647);
		}

		// Runs before any batch is applied. A pended Luid that is absent from the resolved-pended
		// database aborts the whole allocation.
		if (!setResultOKToPendedRecord(requests, responses)) {
			if(LogUtility.isLoggable())  LogUtility.leave(196658, 5);
			return new Result(-2147483647);
		}
		
		for(Map.Entry<String, OperationsData> entry : ops.entrySet()) {
			String authority = entry.getKey();
			OperationsData opsData = entry.getValue();
			ContentProviderResult[] results = null;
			try {
				results = contentResolver.applyBatch(authority, opsData.ops);
			} catch (RemoteException e) {
				throw new PFSEngineException(e);
			} catch(OperationApplicationException e) {
				throw new PFSEngineException(e);
			}
			if(results == null) {
				int size = opsData.ops.size();
				for(int i = 0; i < size; i++) {
					int index = opsData.indexes.get(i);
					responses[index] = new AllocateRecordResponse();
					responses[index].result = new Result(-2147483647);
				}
				continue;
			}
			// Sent once for each authority whose batch returned results, before the results are
			// examined.
			sessionListener.sendBeginWriteContents();
			for(int i = 0; i < results.length; i++) {
				int index = opsData.indexes.get(i);
				ContentProviderResult r = results[i];
				responses[index] = new AllocateRecordResponse();
				// A result URI comes from an insert. Its Luid is read from the URI in both
				// branches; the errorcode query parameter only switches the result to -2147221503.
				if(r.uri != null) {
					if(r.uri.getQueryParameter(QUERY_KEY_ERRORCODE) != null) {
						responses[index].result = new Result(-2147221503);
						responses[index].luid = Utility.getLuidFromRecordUri(r.uri, setting);
					} else {
						responses[index].result = new Result(0);
						responses[index].luid = Utility.getLuidFromRecordUri(r.uri, setting);
					}
				} else if(r.count != null) {
					if(r.count > 0) {
						responses[index].result = new Result(0);
						responses[index].luid = null;
					} else if(r.count == -1001) {
						Luid target = getDuplicatedTarget(requests[index]);
						if(target != null) {
							responses[index].result = new Result(-2147221503);
							responses[index].luid = target;
						} else {
							responses[index].result = new Result(-2147483647);
							responses[index].luid = null;
						}
					} else {
						Uri newUri = allocateRecord(requests[index]);
						if(newUri == null) {
							responses[index].result = new Result(-2147483647);
							responses[index].luid = null;
						} else if(newUri.getQueryParameter(QUERY_KEY_ERRORCODE) != null) {
							responses[index].result = new Result(-2147221503);
							responses[index].luid = Utility.getLuidFromRecordUri(newUri, setting);
						} else {
							responses[index].result = new Result(0);
							responses[index].luid = Utility.getLuidFromRecordUri(newUri, setting);
						}
					}
				} else {
					// A result with neither uri nor count fails the request and leaves its luid
					// unset.
					responses[index].result = new Result(-2147483647);
				}
			}
		}

		if(LogUtility.isLoggable())  LogUtility.leave(196658, 4);
		return new Result(0);
	}

	/**
	 * Checks every request whose Luid is pended: the resolved-pended database must already hold
	 * its record id, and each such request gets a result of 0 here. The loop stops at the first
	 * unresolved request and returns false; responses filled before that point stay in place.
	 */
	private boolean setResultOKToPendedRecord(AllocateRecordRequest[] requests, AllocateRecordResponse[] responses) {
		boolean retval = true;
		
		for (int i = 0; i < requests.length; i++) {
			AllocateRecordRequest request = requests[i];
			if (Utility.isPendedLuid(request.luid)) {
				if (! resolvedPendedDatabase.containsRecordId(request.storeId, request.luid.recordId)) {
					// Unexpected situation..
					if(LogUtility.isLoggable()) Log.w(TAG, "Unresolved pended record: " + request.storeId + ", " + request.luid.recordId);
					retval = false;
					break;
				} else {
					AllocateRecordResponse response = new AllocateRecordResponse();
					response.result = new Result(0);
					responses[i] = response;
				}
			}
		}
		
		return retval;
	}

	/**
	 * Finds the single existing row that matches the request's merge keys. The selection joins one
	 * "name = ?" per property whose attribute is MERGE_SORT_FILTER_KEY, in property order, and
	 * mergeKeyValues are bound by position. Both must therefore match in order and count; for
	 * properties a and b the selection is "a = ? AND b = ?". It returns null for zero or several
	 * matches, an unknown store or data type, or a null cursor.
	 */
	private Luid getDuplicatedTarget(AllocateRecordRequest request) {
		StoreData storeData = getStoreDataFromStoreId(request.storeId);
		if(storeData == null) return null;

		DataType dataType = Utility.getSyncSettingDataType(setting.setting, request.dataTypeId);
		if(dataType == null) return null;

		StringBuilder selection = new StringBuilder();
		boolean isFirst = true;
		for(Property property : dataType.properties) {
			if(property.attribute == Attribute.MERGE_SORT_FILTER_KEY) {
				if(! isFirst)  selection.append(" AND ");
				isFirst = false;
				selection.append(property.name);
				selection.append(" = ?");
			}
		}

		List<String> selectionArgs = new ArrayList<String>();
		for(PropertyValue value : request.mergeKeyValues) {
			// Each value is bound through toString; a null value is passed as a null selection
			// argument.
			if(value != null) {
				selectionArgs.add(value.toString());
			} else {
				selectionArgs.add(null);
			}
		}

		Luid retval = null;
		Cursor cursor = contentResolver.query(storeData.storeUri, new String[]{BaseColumns._ID}, 
				selection.toString(), selectionArgs.toArray(new String[]{}), null);
		if(cursor != null) {
			if(cursor.getCount() == 1) {
				cursor.moveToFirst();
				retval = Utility.buildLuid(storeData, cursor.getLong(0));
			}
			cursor.close();
		}
		return retval;
	}

	/**
	 * Single insert used when a batch update changed no rows. It returns the new row URI, or null
	 * when the store or the merge-key values cannot be resolved. The begin-write notice is sent
	 * even when the insert returns null.
	 */
	private Uri allocateRecord(AllocateRecordRequest request) {
		if(LogUtility.isLoggable()) LogUtility.enter(196657);
		StoreData storeData = getStoreDataFromStoreId(request.storeId);
		if(storeData == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196657, 0);
			return null;
		}
		ContentValues values = getMergeKeyContentValues(request.dataTypeId, request.mergeKeyValues);
		if(values == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196657, 2);
			return null;
		}

		Uri retval = contentResolver.insert(storeData.storeUri, values);
		sessionListener.sendBeginWriteContents();
		if(LogUtility.isLoggable())  LogUtility.leave(196657, 1, retval != null ? retval.toString() : "null");
		return retval;
	}

	
	/**
	 * Writes a record header made of the summary property values. The values are converted through
	 * the data type and tagged with _data_type. A pended record, or one already resolved from
	 * pended, goes to the pended-property database; any other record goes to the provider through
	 * updateRechdr0. Early exits return -2147483647 without touching response.
	 */
	public Result updateRechdr(WriteRechdrRequest request, WriteRechdrResponse response) {
		if(LogUtility.isLoggable()) LogUtility.enter(196609);
		if(contentResolver == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196609, 0);
			return new Result(-2147483647);
		}

		if(request == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196609, 1);
			return new Result(-2147483647);
		}

		if(response == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196609, 2);
			return new Result(-2147483647);
		}

		DataType dataType = Utility.getSyncSettingDataType(setting.setting, request.dataTypeId);
		if(dataType == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196609, 4);
			return new Result(-2147483647);
		}

		ContentValues values = Utility.getContentValues2(dataType, request.summaryPropertyValues);
		if(values == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196609, 5);
			return new Result(-2147483647);
		}
		
		// Tags the row with the data type id; notifyFileName tags file-path updates the same way.
		values.put("_data_type", dataType.id);

		Result retval;
		if (checkContainsPendedRecord(request.storeId, request.luid.recordId)) {
			retval = insertOrUpdatePendedProperties(request.storeId, request.luid.recordId, dataType.properties, values);
		} else if (resolvedPendedDatabase.containsRecordId(request.storeId, request.luid.recordId)) {
			retval = insertOrUpdatePendedProperties(request.storeId, request.luid.recordId, dataType.properties, values);
		} else {
			retval = updateRechdr0(request, response, dataType, values);
		}

		if(LogUtility.isLoggable())  LogUtility.leave(196609, 6, Utility.resultToString(retval));
		return retval;
	}

	/**
	 * Resolves the record URI and the configured DataStore (looked up by the store's client path),
	 * then lets updateRechdr1 choose between an immediate update and a queued one.
	 */
	private Result updateRechdr0(WriteRechdrRequest request, WriteRechdrResponse response,
			DataType dataType, ContentValues values) {
		Uri recordUri = Utility.getRecordUriFromLuid(request.luid, setting);
		if(recordUri == null) return new Result(-2147483647);
		
		StoreData storeData = Utility.getStoreDataFromStoreId(request.storeId, setting);
		DataStore dataStore = Utility.getDataStore(setting.setting.dataStores, storeData.clientStorePath);
		Result retval = updateRechdr1(request, dataStore, dataType, recordUri, values, response);
		return retval;
	}

	private Result updateRechdr1(WriteRechdrRequest request, DataStore dataStore,
			DataType dataType, Uri recordUri, ContentValues values, WriteRechdrResponse response) {
		Result retval;
		// Without useBulkUpdate the row is updated now. With it, the update is queued and the
		// response immediately carries -2147221499 and the omitRecbody flag. The row changes only
		// when the queue is applied by checkCountAndApplyUpdateRechdrOps or
		// applyAllUpdateRechdrOps. omitRecbody is true when Utility.hasPropertyFilePath2 is false
		// for the data type.
		if(dataStore.useBulkUpdate == null) {
			retval = updateRechdr2(recordUri, values, dataType, response);
		} else {
			boolean omitRecbody = ! Utility.hasPropertyFilePath2(dataType);
			pushUpdateRechdr(recordUri, values, omitRecbody);
			response.result = new Result(-2147221499);
			response.omitRecbody = omitRecbody;
			retval = new Result(0);
		}
		return retval;
	}

	/**
	 * True when the pended-record database lists this record id as a target in the given store.
	 */
	private boolean checkContainsPendedRecord(int datastoreId, String recordId) {
		boolean retval = pendedRecordDatabase.containsTargetId(datastoreId, recordId);
		return retval;
	}

	/**
	 * Stores the header values of a pended record in the pended-property database instead of a
	 * provider, and maps that database's boolean outcome to 0 or -2147483647.
	 */
	private Result insertOrUpdatePendedProperties(int datastoreId, String recordId,
			List<Property> properties, ContentValues values) {
		Result retval;
		boolean success = pendedPropertyDatabase.insertOrUpdate(datastoreId, recordId, properties, values);
		if (success) {
			retval = new Result(0);
		} else {
			retval = new Result(-2147483647);
		}
		return retval;
	}

	/**
	 * Updates the row immediately. Both branches return 0, and the per-record outcome goes in
	 * response.result. The result is -2147352571 when no row changed, which includes an
	 * unresolvable URI, because updateRecord then returns 0.
	 */
	private Result updateRechdr2(Uri recordUri, ContentValues values,
			DataType dataType, WriteRechdrResponse response) {
		if(LogUtility.isLoggable()) LogUtility.enter(196668);
		int count = updateRecord(recordUri, values);
		if(count > 0) {
			response.result = new Result(0);
			response.omitRecbody = ! Utility.hasPropertyFilePath2(dataType);
			if(LogUtility.isLoggable())  LogUtility.leave(196668, 6);
			return new Result(0);
		} else {
			response.result = new Result(-2147352571);
			if(LogUtility.isLoggable())  LogUtility.leave(196668, 7);
			return new Result(0);
		}
	}

	/**
	 * Builds an update operation that selects the row by _ID and appends it, with the record Luid
	 * and omitRecbody flag, to the queue for the record's store URI. A null record URI queues
	 * nothing. Because store URIs key the map, each store's operations are batched separately.
	 */
	private void pushUpdateRechdr(Uri recordUri, ContentValues values, boolean omitRecbody) {
		if(LogUtility.isLoggable()) LogUtility.enter(196669);
		Pair<Uri, String[]> uriAndId = getUriAndId(recordUri);
		if(uriAndId == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196669, -1);
			return;
		}

		ContentProviderOperation.Builder builder =
				ContentProviderOperation.newUpdate(uriAndId.first);
		builder.withSelection(BaseColumns._ID + " = ?", uriAndId.second);
		builder.withValues(values);

		UpdateRechdrData data = new UpdateRechdrData();
		data.luid = Utility.getLuidFromRecordUri(recordUri, setting);
		data.omitRecbody = omitRecbody;
		data.operation = builder.build();
		
		Uri storeUri = Utility.getStoreUriFromUri(uriAndId.first);
		ArrayList<UpdateRechdrData> ops = updateRechdrMap.get(storeUri);
		if(ops == null) {
			ops = new ArrayList<UpdateRechdrData>();
			updateRechdrMap.put(storeUri, ops);
		}
		ops.add(data);
		if(LogUtility.isLoggable()) LogUtility.leave(196669, 0);
	}

	/**
	 * One queued header update: the operation, plus the Luid and flag FinishedWriteRechdrsTask
	 * needs to report its outcome.
	 */
	private static class UpdateRechdrData {
		Luid luid;
		boolean omitRecbody;
		ContentProviderOperation operation;
	};

	/**
	 * Applies one store's queued updates as a single batch on the store's authority and passes the
	 * per-record outcomes to FinishedWriteRechdrsTask. An exception from applyBatch is only
	 * logged, and every entry is then reported as failed. The list is cleared in place; since
	 * updateRechdrMap holds the same object, the store's queue is empty afterwards.
	 */
	private void applyUpdateRechdrOps(Uri storeUri, ArrayList<UpdateRechdrData> ops,
			boolean execImmediately) {
		if(LogUtility.isLoggable()) LogUtility.enter(196670, Integer.toString(ops.size()));
		ArrayList<ContentProviderOperation> operations = getContentProviderOperationList(ops);
		ContentProviderResult[] results = null;
		try {
			results = contentResolver.applyBatch(storeUri.getAuthority(), operations);
		} catch (Exception e) {
			// OperationApplicationException or RemoteException 
			if(Log.isLoggable(TAG, Log.ERROR)) Log.e(TAG, "applyBatch failed", e);
		} 

		int size = ops.size();
		ArrayList<Luid> luids = new ArrayList<Luid>(size); 
		ArrayList<Boolean> omitRecbodies = new ArrayList<Boolean>(size);
		ArrayList<Boolean> successes = new ArrayList<Boolean>(size);
		for(int i = 0; i < size; i++) {
			UpdateRechdrData data = ops.get(i);
			luids.add(data.luid);
			omitRecbodies.add(Boolean.valueOf(data.omitRecbody));
			boolean success;
			// Results are matched to entries by position; a missing result or a count of 0 is a
			// failure. For example, three queued ops with result counts [1, 0, 1] report successes
			// true, false, true.
			if(results != null && i < results.length) {
				success = results[i].count > 0;
			} else {
				success = false;
			}
			successes.add(Boolean.valueOf(success));
		}
		ops.clear();
		callFinishedWriteRechdrsTask(storeUri, luids, omitRecbodies, successes, execImmediately);
		if(LogUtility.isLoggable()) LogUtility.leave(196670, 0);
	}

	/**
	 * Runs FinishedWriteRechdrsTask for one store, synchronously when execImmediately is set and
	 * through executeConcurrently otherwise. It returns the task's result value, or 0 when
	 * concurrent submission succeeded. It returns 1 when no executor or engine exists, submission
	 * is refused, or PFSEngineException is thrown. The datastore id is the store's index in
	 * setting.setting.dataStores.
	 */
	private int callFinishedWriteRechdrsTask(Uri storeUri,
			ArrayList<Luid> luids, ArrayList<Boolean> omitRecbodies,
			ArrayList<Boolean> successes, boolean execImmediately) {
		int datastoreId= Utility.getDataStoreIndexByUri(setting.setting.dataStores, storeUri);
		PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
		if(exec == null || exec.pfsEngine == null) {
			Log.e(TAG, "can't get Executor");
			return 1;
		}
		FinishedWriteRechdrsTask task = new FinishedWriteRechdrsTask(exec.pfsEngine.getRecordChangeLogger(),
				datastoreId,
				luids.toArray(new Luid[]{}),
				booleanListToArray( omitRecbodies), booleanListToArray(successes),
				execImmediately);
		Result r = null;
		try {
			if(execImmediately) {
				r = exec.executeSynchronously(task);
			} else {
				if( exec.executeConcurrently(task) ) {
					r = new Result(0);
				} else {
					r = new Result(1);
				}
			}
		} catch (PFSEngineException e) {
			if(LogUtility.isLoggable()) Log.e(TAG, "can't execute FinishedWriteRechdrsTask");
			return 1;
		}
		return (r != null? r.value : 1);
	}

	/**
	 * Unboxes each element into a primitive array of the same length and order.
	 */
	private boolean[] booleanListToArray(ArrayList<Boolean> target) {
		int size = target.size();
		boolean[] retval = new boolean[size];
		for(int i = 0; i < size; i++) {
			retval[i] = target.get(i).booleanValue();
		}
		return retval;
	}

	/**
	 * Extracts the operations in queue order, so their positions stay aligned with the Luid and
	 * flag lists built in applyUpdateRechdrOps.
	 */
	public ArrayList<ContentProviderOperation> getContentProviderOperationList(
			ArrayList<UpdateRechdrData> ops) {
		ArrayList<ContentProviderOperation> retval = new ArrayList<ContentProviderOperation>(ops.size());
		for(UpdateRechdrData data : ops) {
			retval.add(data.operation);
		}
		return retval;
	}

	
	/**
	 * Flushes every non-empty store queue synchronously, then empties the map. updateRecbody calls
	 * this first, so queued header updates reach the provider before any body is written.
	 */
	public void applyAllUpdateRechdrOps() {
		for(Map.Entry<Uri, ArrayList<UpdateRechdrData>> entry : updateRechdrMap.entrySet()) {
			ArrayList<UpdateRechdrData> ops = entry.getValue();
			if(ops != null && !ops.isEmpty()) {
				applyUpdateRechdrOps(entry.getKey(), ops, true);
			}
		}
		updateRechdrMap.clear();
	}
	
	/**
	 * Flushes one store's queue asynchronously, but only once it holds at least
	 * useBulkUpdate.count updates. Stores without bulk update, or with no queue, are left alone.
	 * For example, with count 50 a call with 49 queued updates does nothing and a call with 50
	 * applies them.
	 */
	public void checkCountAndApplyUpdateRechdrOps(int datastoreId) {
		StoreData storeData = Utility.getStoreDataFromStoreId(datastoreId, setting);
		Uri storeUri = storeData.storeUri;
		DataStore dataStore = Utility.getDataStore(setting.setting.dataStores, storeData.clientStorePath);
		if(dataStore.useBulkUpdate == null) return ;
		
		ArrayList<UpdateRechdrData> ops = updateRechdrMap.get(storeUri);
		if(ops == null) return ;
		if(ops.size() < dataStore.useBulkUpdate.count) return ;
		applyUpdateRechdrOps(storeUri, ops, false);
	}

	/**
	 * Updates the single row whose _ID is the URI's last path segment. It returns the provider's
	 * row count, or 0 when the URI is null. The begin-write notice is sent after every attempted
	 * update, whatever the count.
	 */
	private int updateRecord(Uri recordUri, ContentValues values) {
		if(LogUtility.isLoggable()) LogUtility.enter(196640);
		if(recordUri == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196640, 0);
			return 0;
		}
		Pair<Uri, String[]> uriAndId = getUriAndId(recordUri);
		if(uriAndId == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196640, 1, recordUri.toString());
			return 0;
		}
		int retval =
				contentResolver.update(uriAndId.first, values,  BaseColumns._ID + " = ?", uriAndId.second);
		sessionListener.sendBeginWriteContents();
		if(LogUtility.isLoggable())  LogUtility.leave(196640, 2, Integer.toString(retval));
		return retval;
	}

	/**
	 * Writes one chunk of a record body, flushing any queued header updates first. Data types with
	 * a file-path property stream chunks into a file; others collect bytes and apply them as
	 * ContentValues. An IOException on the file path is reported as -2147352573 in the response,
	 * with an overall result of 0.
	 */
	public Result updateRecbody(WriteRecbodyRequest request, WriteRecbodyResponse response)
			throws PFSEngineException {
		if(LogUtility.isLoggable()) LogUtility.enter(196610);
		if(contentResolver == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196610, 0);
			return new Result(-2147483647);
		}

		if(request == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196610, 1);
			return new Result(-2147483647);
		}

		if(response == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196610, 2);
			return new Result(-2147483647);
		}
		
		applyAllUpdateRechdrOps();

		if(Utility.hasPropertyFilePath3(request.dataTypeId, setting.setting)) {
			Result retval;
			try {
				retval = writeRecbodyToFile(request, response);
			} catch(IOException e) {
				if(Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, Utility.getStackTraceAsString(e));
				response.result = new Result(-2147352573);
				retval = new Result(0);
			}
			return retval;
		}

		Result retval = updateRecbodyAsContentValues(request, response);
		return retval;
	}

	/**
	 * Handles three chunk cases. A single chunk (index 0 and last) is used directly. A chunk that
	 * is not last is appended to writingData, which chunk 0 starts afresh. A last chunk after
	 * earlier ones is appended, and then the collected bytes are taken and writingData is emptied.
	 * Appending fails when the chunk's record id is not the one whose chunk 0 started the buffer.
	 * Only complete bodies reach writeRecbodyAsContentValues.
	 */
	private Result updateRecbodyAsContentValues(WriteRecbodyRequest request,
			WriteRecbodyResponse response) {
		if(LogUtility.isLoggable()) LogUtility.enter(196673);
		byte[] recbody = null;
		if(request.chunkIndex == 0 && request.isLastChunk) {
			recbody = request.dataBuf.value;
		} else if(! request.isLastChunk) {
			if(request.chunkIndex == 0) {
				initiateWritingData(request);
			}
			boolean success = storeWritingData(request.luid, request.dataBuf.value);
			Result retval = null;
			if(success) {
				retval = new Result(0);
				response.result = new Result(0);
			} else {
				retval = new Result(-2147483647);
				response.result = new Result(-2147483647);
			}
			if(LogUtility.isLoggable())  LogUtility.leave(196673, 3, Integer.toHexString(retval.value));
			return retval;
		} else {
			boolean success = storeWritingData(request.luid, request.dataBuf.value);
			ByteArrayOutputStream bos = null;
			// The buffer is detached before the success check, so a failed last chunk also ends
			// the sequence.
			if(writingData != null) {
				bos = writingData.second;
				writingData.first = null;
				writingData.second = null;
			}
			if(! success) {
				response.result = new Result(-2147483647);
				if(LogUtility.isLoggable())  LogUtility.leave(196673, 4);
				return new Result(-2147483647);
			}
			recbody = bos.toByteArray();
			// Set before the row update; writeRecbodyAsContentValues overwrites it with the
			// update's outcome.
			response.result = new Result(0);
		}

		Uri recordUri = Utility.getRecordUriFromLuid(request.luid, setting);
		if(recordUri == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196673, 5);
			return new Result(-2147483647);
		}

		Result retval = writeRecbodyAsContentValues(response, recbody, recordUri);
		if(LogUtility.isLoggable())  LogUtility.leave(196673, 6, Integer.toHexString(retval.value));
		return retval;
	}

	/**
	 * Streams chunks into the record's file. A chunk index of 0 or below starts over: the file is
	 * created or truncated and written without append. Later chunks append. If the in-memory
	 * target was lost, the path is reloaded from writingFilePathDB and checked against the
	 * persisted chunk index: a repeat of the last written index is acknowledged without writing,
	 * and any gap fails. After each write the index is persisted; the last chunk publishes the
	 * path and removes the persisted entry.
	 */
	private Result writeRecbodyToFile(WriteRecbodyRequest request,
			WriteRecbodyResponse response) throws PFSEngineException, IOException {
		if(LogUtility.isLoggable()) LogUtility.enter(196661);
		boolean append = true;
		if(request.chunkIndex <= 0) {
			setFirstChunkData(request);
			append = false;
		} else {
			if(writingFileData == null) {
				if(! restoreFileData(request)) {
					response.result = new Result(-2147352573);
					if(LogUtility.isLoggable())  LogUtility.leave(196661, -2);
					return new Result(0);
				}
				// For example, with persisted index 3: chunk 3 returns success without writing,
				// chunk 4 is appended, and chunk 5 fails with -2147352573.
				int chunkIndex = writingFilePathDB.readChunkIndex(request.storeId, request.luid.recordId);
				if(chunkIndex == request.chunkIndex) {
					response.result = new Result(0);
					if(LogUtility.isLoggable())  LogUtility.leave(196661, -3);
					return new Result(0);
				} else if(chunkIndex + 1 != request.chunkIndex) {
					response.result = new Result(-2147352573);
					if(LogUtility.isLoggable())  LogUtility.leave(196661, -4);
					return new Result(0);
				}
			} else if(! Utility.equalsLuid(request.luid, writingFileData.luid)) {
				if(Log.isLoggable(TAG, Log.WARN)) {
					String reqLuid = (request.luid == null? null : request.luid.recordId); 
					String memLuid = null;
					if(writingFileData != null && writingFileData.luid != null) {
						memLuid = writingFileData.luid.recordId;
					}
					Log.w(TAG, String.format("invalid luid: %s %s", reqLuid, memLuid));
				}
				initializeWritingFileData();
			}
			append = true;
		}
		// Also reached after setFirstChunkData when no writable file could be created.
		if(writingFileData.file == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196661, -1);
			return new Result(-2147483647);
		}
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(writingFileData.file, append);
			os.write(request.dataBuf.value, 0, request.dataBuf.value.length);
		} finally {
			Utility.closeFileOutputStreamQuietly(os);
		}
		writingFilePathDB.updateChunkIndex(request.storeId, request.luid.recordId, request.chunkIndex);
		// The target is cleared without deleting the file, so a later initializeWritingFileData
		// will not remove the published file; the persisted entry is removed as well.
		if(request.isLastChunk) {
			notifyFileName2(request);
			writingFileData.file = null;
			writingFileData.luid = null;
			writingFilePathDB.delete(request.storeId, request.luid.recordId);
		}
		response.result = new Result(0);
		if(LogUtility.isLoggable())  LogUtility.leave(196661, 0);
		return new Result(0);
	}

	/**
	 * Publishes the written file's path. Pended and resolved-pended records store it in the
	 * pended-property database; any other record has it written into its provider row by
	 * notifyFileName.
	 */
	private void notifyFileName2(WriteRecbodyRequest request) {
		
		if (checkContainsPendedRecord(request.storeId, request.luid.recordId)) {
			updatePendedFilePath(request.storeId, request.luid, request.dataTypeId, writingFileData.file);
		} else if (resolvedPendedDatabase.containsRecordId(request.storeId, request.luid.recordId)) {
			updatePendedFilePath(request.storeId, request.luid, request.dataTypeId, writingFileData.file);
		} else {
			Uri recordUri = Utility.getRecordUriFromLuid(request.luid, setting);
			notifyFileName(recordUri, request.dataTypeId, writingFileData.file);
		}
	}

	/**
	 * Saves the file path under the data type's file-path property for a pended record. It returns
	 * false when the data type has no such property, and otherwise the database's outcome.
	 */
	private boolean updatePendedFilePath(int storeId, Luid luid, int dataTypeId, File file) {
		DataType dataType = Utility.getSafety(setting.setting.dataTypes, dataTypeId);
		PropertyFilePath property = Utility.getPropertyFilePath(dataType);
		boolean retval;
		if (property == null) {
			if(LogUtility.isLoggable()) Log.w(TAG, "ERROR: RechdrRecbodyResolver: fail to get property: " + dataTypeId);
			retval = false;
		} else {
			String path = file.getPath();
			retval = pendedPropertyDatabase.insertOrUpdatePropertyFilePath(storeId, luid.recordId, property, path);
		}
		return retval;
	}

	/**
	 * Prepares the target for chunk 0, first deleting any previous in-memory file. If
	 * writingFilePathDB already holds a path for this record, that file is deleted, recreated
	 * empty and reused. Otherwise a new file is generated and its path persisted so later chunks
	 * can find it. If no file can be generated, the target file stays null and nothing is
	 * persisted.
	 */
	private void setFirstChunkData(WriteRecbodyRequest request) throws PFSEngineException, IOException{
		initializeWritingFileData();
		String filePath = writingFilePathDB.read(request.storeId, request.luid.recordId);
		if(filePath != null) {
			File file = new File(filePath);
			file.delete();
			file.createNewFile();
			writingFileData.file = file;
			writingFileData.luid = request.luid;
		} else {
			writingFileData.file = generateNewWritableFile(request);
			writingFileData.luid = request.luid;
			if(writingFileData.file != null) {
				writingFilePathDB.update(request.storeId, request.luid.recordId, writingFileData.file.getPath());
			}
		}
	}

	/**
	 * Rebuilds the in-memory target from the persisted path without touching the file. Returns
	 * false when no path is stored for the record.
	 */
	private boolean restoreFileData(WriteRecbodyRequest request) {
		boolean retval = false;
		String filePath = writingFilePathDB.read(request.storeId, request.luid.recordId);
		if(filePath != null) {
			initializeWritingFileData();
			writingFileData.file = new File(filePath);
			writingFileData.luid = request.luid;
			retval = true;
		}
		return retval;
	}

	private static class WritingFileData {
		Luid luid;
		File file;
	}

	/**
	 * Resets the target and deletes its current file, if any. It is used both to discard a partial
	 * write and to start a fresh one.
	 */
	private void initializeWritingFileData() {
		if(writingFileData == null) {
			writingFileData = new WritingFileData();
		}
		if(writingFileData.file != null) {
			writingFileData.file.delete();
		}
		writingFileData.file = null;
		writingFileData.luid = null;
	}

	/**
	 * Unmarshals the body into ContentValues and updates the row. The overall result is 0 when the
	 * update ran, and the response gets -2147352575 when no row changed. A body that cannot be
	 * converted returns -2147483647 and leaves the response as it was.
	 */
	private Result writeRecbodyAsContentValues(WriteRecbodyResponse response,
			byte[] recbody, Uri recordUri) {
		if(LogUtility.isLoggable()) LogUtility.enter(196646);
		ContentValues values = getContentValuesFromRecbody(recbody);
		if(values == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196646, 0);
			return new Result(-2147483647);
		}
		int count = updateRecord(recordUri, values);
		if(count > 0) {
			response.result = new Result(0);
			if(LogUtility.isLoggable())  LogUtility.leave(196646, 1);
			return new Result(0);
		} else {
			response.result = new Result(-2147352575);
			if(LogUtility.isLoggable())  LogUtility.leave(196646, 2);
			return new Result(0);
		}
	}

	/**
	 * Chooses the directory for a new body file: the store's pendedRecordDirectory for pended or
	 * resolved-pended records, and the store's recordDirectoryPath otherwise.
	 */
	private File generateNewWritableFile(WriteRecbodyRequest request)
		throws PFSEngineException {
		if(LogUtility.isLoggable()) LogUtility.enter(196643);
		File retval;
		if (checkContainsPendedRecord(request.storeId, request.luid.recordId)) {
			retval = generateNewWritableFileForPendedRecord(request.storeId);
		} else if (resolvedPendedDatabase.containsRecordId(request.storeId, request.luid.recordId)) {
			retval = generateNewWritableFileForPendedRecord(request.storeId);
		} else {
			retval = generateNewWritableFile2(request);
		}
		if(LogUtility.isLoggable())  LogUtility.leave(196643, 0,
				Boolean.toString(retval != null));
		return retval;
	}
	
	
	/**
	 * Looks up the DataStore with Utility.getSafety using the store id and makes sure its pended
	 * directory exists before creating the file. Returns null if either step fails.
	 */
	private File generateNewWritableFileForPendedRecord(int storeId) throws PFSEngineException {
		
		DataStore dataStore = Utility.getSafety(setting.setting.dataStores, storeId);
		if (null == dataStore) {
			return null;
		}
		
		if (!Utility.makeDirectories(dataStore.pendedRecordDirectory.path)) {
			return null;
		}
		
		File dir =new File(dataStore.pendedRecordDirectory.path);
		File retval = generateNewWritableFile3(dir);
		
		return retval;
	}


	/**
	 * Resolves the store from the record URI. Returns null when the store is unknown or has no
	 * record directory.
	 */
	private File generateNewWritableFile2(WriteRecbodyRequest request) throws PFSEngineException {
		if(LogUtility.isLoggable()) LogUtility.enter(196674);
		Uri recordUri = Utility.getRecordUriFromLuid(request.luid, setting);
		StoreData storeData = Utility.getStoreDataFromUri(recordUri, setting);
		if(storeData == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196674, 1, recordUri.toString());
			return null;
		}
		if(storeData.recordDirectoryPath == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196674, 2, Integer.toString(storeData.id));
			return null;
		}
		File dir = storeData.recordDirectoryPath;
		File retval = generateNewWritableFile3(dir);
		if(LogUtility.isLoggable())  LogUtility.leave(196674, 0,
				Boolean.toString(retval != null));
		return retval;
	}

	/**
	 * Creates an empty file in dir named after the current time in milliseconds. If that name
	 * exists, the next millisecond is tried once; if that name also exists, createNewFile returns
	 * false and null is returned after a warning. For example, at time 1000 with file 1000
	 * present, file 1001 is created. It also returns null when dir is not a writable directory,
	 * and rethrows IOException as PFSEngineException.
	 */
	private File generateNewWritableFile3(File dir) throws PFSEngineException {
		if(LogUtility.isLoggable()) LogUtility.enter(196675);
		if(! dir.isDirectory()) {
			if(LogUtility.isLoggable())  LogUtility.leave(196675, 3, dir.toString());
			return null;
		}
		if(! dir.canWrite()) {
			if(LogUtility.isLoggable())  LogUtility.leave(196675, 4, dir.toString());
			return null;
		}
		long currTime = System.currentTimeMillis();
		String parent = dir.getPath();
		File retval = null;
		synchronized(LOCK) {
			// file name is the current time in milliseconds
			File newFile = new File(parent + "/" + currTime);
			if(newFile.exists()) {
				currTime++;
				newFile = new File(parent + "/" + currTime);
			}
			boolean success = false;
			try {
				success = newFile.createNewFile();
			} catch (IOException e) {
				throw new PFSEngineException(e);
			}
			if(! success) {
				if(Log.isLoggable(TAG, Log.WARN)) Log.w(TAG, String.format("%s can not write.", newFile.toString()));
			} else {
				if(newFile.canWrite()) {
					retval = newFile;
				}
			}
		}
		if(LogUtility.isLoggable())  LogUtility.leave(196675, 0,
				Boolean.toString(retval != null));
		return retval;
	}

	/**
	 * Writes the file path into the row's file-path column, together with _data_type. It returns
	 * true only when exactly one row changed. When the property has cleanUp set, the file is
	 * deleted after the update whatever its outcome.
	 */
	private boolean notifyFileName(Uri recordUri, int dataTypeId, File targetFile) {
		if(LogUtility.isLoggable()) LogUtility.enter(196645);
		DataType dataType = Utility.getSyncSettingDataType(setting.setting, dataTypeId);
		if(dataType == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196645, 2, recordUri.toString());
			return false;
		}
		PropertyFilePath propFilePath = Utility.getPropertyFilePath(dataType);
		if(propFilePath == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196645, 3, recordUri.toString());
			return false;
		}
		ContentValues cv = new ContentValues();
		cv.put("_data_type", dataType.id);
		cv.put(propFilePath.name, targetFile.getPath());
		Pair<Uri, String[]> uriAndId = getUriAndId(recordUri);
		if(uriAndId == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196645, 1, recordUri.toString());
			return false;
		}
		int count = contentResolver.update(uriAndId.first, cv,
				BaseColumns._ID + " = ?", uriAndId.second);
		sessionListener.sendBeginWriteContents();
		boolean retval = (count == 1);
		if(propFilePath.cleanUp) {
			targetFile.delete();
		}
		if(LogUtility.isLoggable())  LogUtility.leave(196645, 0, Boolean.toString(retval));
		return retval;
	}

	/**
	 * Starts a new in-memory body for the request's record, replacing any bytes collected for an
	 * earlier record.
	 */
	private void initiateWritingData(WriteRecbodyRequest request) {
		if(writingData == null) {
			writingData = new Pair<Luid, ByteArrayOutputStream>();
		}
		writingData.first = request.luid;
		writingData.second = new ByteArrayOutputStream();
	}

	/**
	 * Appends a chunk to the buffer started by initiateWritingData. It returns false when the
	 * Luid, record id, data or buffer is missing, or when the record id differs from the buffered
	 * one.
	 */
	private boolean storeWritingData(Luid luid, byte[] value) {
		if(LogUtility.isLoggable()) LogUtility.enter(196627);
		if(luid == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196627, 0);
			return false;
		}
		if(luid.recordId == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196627, 1);
			return false;
		}
		if(value == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196627, 2);
			return false;
		}
		if(writingData == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196627, 3);
			return false;
		}
		if(writingData.first == null || ! luid.recordId.equals(writingData.first.recordId)) {
			if(LogUtility.isLoggable())  LogUtility.leave(196627, 4);
			return false;
		}
		if(writingData.second == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196627, 5);
			return false;
		}
		try {
			writingData.second.write(value);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(LogUtility.isLoggable())  LogUtility.leave(196627, 6);
		return true;
	}

	/**
	 * Reads one chunk of a record body. After resolving the record URI and data type, it picks a
	 * layout. Types for which Utility.requireMessagePackSerialization is true use the multi-file
	 * or the single-file packer; all others use readRecbodyWithoutMsgPack. Per-record failures go
	 * into the response, and the return value is then 0.
	 */
	public Result readRecbody(ReadRecbodyRequest request,
			ReadRecbodyResponse response) throws PFSEngineException, FileNotFoundException, IOException {
		if(LogUtility.isLoggable()) LogUtility.enter(196611);
		if(contentResolver == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196611, 0);
			return new Result(-2147483647);
		}

		if(request == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196611, 1);
			return new Result(-2147483647);
		}

		if(response == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196611, 2);
			return new Result(-2147483647);
		}

		Uri recordUri = Utility.getRecordUriFromLuid(request.luid, setting);
		if(recordUri == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196611, 3);
			return new Result(-2147483647);
		}

		DataType dataType = Utility.getSyncSettingDataType(setting.setting, request.dataTypeId);
		if(dataType == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196611, 4);
			return new Result(-2147483647);
		}

		Result retval = null;
		if(Utility.requireMessagePackSerialization(dataType)) {
			if(Utility.hasMultiPropertyFilePath(dataType)) {
				retval = readRecbodyWithMsgPack2(request, response, dataType, recordUri);
			} else {
				retval = readRecbodyWithMsgPack(request, response, dataType, recordUri);
			}
		} else {
			retval = readRecbodyWithoutMsgPack(request, response, dataType, recordUri);
		}

		if(LogUtility.isLoggable())  LogUtility.leave(196611, 5, Utility.resultToString(retval));
		return retval;
	}

	/**
	 * Serves chunks of a body made of a header of property values followed by one entry per
	 * file-path property. Properties are fetched with their update flags, and files that were not
	 * updated become nil entries. If getUpdatedFilesFromIndexes rejects a file, the whole record
	 * fails. The full length is recomputed on every call, so every chunk is cut from the same
	 * layout as long as the files do not change between calls.
	 */
	private Result readRecbodyWithMsgPack2(ReadRecbodyRequest request,
			ReadRecbodyResponse response, DataType dataType, Uri recordUri) throws FileNotFoundException, IOException, PFSEngineException {
		if(LogUtility.isLoggable()) LogUtility.enter(196672);
		IndexedPropertyValueInfoVec infos = new IndexedPropertyValueInfoVec();
		Result result = Utility.getIndexedPropertyValueInfoVecByProperties(request.storeId, request.luid, dataType.properties, infos);
		if( ! Utility.isResultOK(result)) {
			if(LogUtility.isLoggable()) LogUtility.leave(196672, -1, Utility.resultToString(result));
			// The lookup's own result value is passed through to the response.
			Utility.setReadRecbodyResponse(request, response, result.value, new byte[1], true);
			return new Result(0);
		}

		int[] fileIndexes = Utility.getPropertyFilePathIndexes2(dataType);
		if(fileIndexes == null) {
			if(LogUtility.isLoggable()) LogUtility.leave(196672, -2, Utility.resultToString(result));
			Utility.setReadRecbodyResponse(request, response, -2147352571, new byte[1], true);
			return new Result(0);
		}

		Receiver<SkipData> skipData = new Receiver<SkipData>();
		File[] files = getUpdatedFilesFromIndexes(infos, fileIndexes, request, skipData);
		if(files == null) {
			if(LogUtility.isLoggable()) LogUtility.leave(196672, -3);
			Utility.setReadRecbodyResponse(request, response, -2147352571, new byte[1], true);
			// skipData is set only for a missing, unreadable or changed file, so only those cases
			// are reported to the session listener as skipped.
			if(skipData.value != null) {
				sendSkippedRecord(request.storeId, request.luid, skipData.value.filepath, skipData.value.skipReason);
			}
			return new Result(0);
		}

		IndexedPropertyValue[] propertyValues = new IndexedPropertyValue[infos.value.length];
		for(int i = 0; i < infos.value.length; i++) {
			propertyValues[i] = infos.value[i].value;
		}
		byte[] headerData = Utility.packFixArrayHeaderData(dataType, propertyValues, files.length);
		// Total length is the header bytes, plus 1 byte per nil entry, plus a 5-byte tag and the
		// file length per file. For example, a 20-byte header, one nil and one 100-byte file give
		// 20 + 1 + 5 + 100 = 126.
		long allSize = headerData.length;
		for(File f : files) {
			if(f == null) {
				allSize += 1;
			} else {
				allSize += 1 + 4;
				allSize += f.length();
			}
		}
	
		byte[] buf = getMessagePackBodyData2(request, headerData, files);
		// Last when this chunk reaches the end of the layout. With the 126-byte layout, offset 100
		// and a 26-byte buffer give 126 <= 126.
		boolean isLast = (allSize <= (request.dataStartOffset + buf.length));
		Utility.setReadRecbodyResponse(request, response, result.value, buf, isLast);
		if(isLast) {
			addSentFilepath2(request, dataType, fileIndexes, files);
		}
		if(LogUtility.isLoggable()) LogUtility.leave(196672, 0);
		return new Result(0);
	}

	/**
	 * Maps each file-path property index to a File, in the same order. A missing info, or a
	 * property not flagged as updated, gives a null entry. A value whose type is not 4, a missing
	 * file, an unreadable file, or one changed since its integrity value was stored makes the
	 * whole array null. The last three cases also set skipData, with reasons 0, 2 and 1
	 * respectively.
	 */
	private File[] getUpdatedFilesFromIndexes(
			IndexedPropertyValueInfoVec infos, int[] fileIndexes, ReadRecbodyRequest request, 
			Receiver<SkipData> skipData) {
		File[] retval = new File[fileIndexes.length];
		for(int i = 0; i < fileIndexes.length; i++) {
			IndexedPropertyValueInfo info = Utility.getIndexedPropertyValueInfo(infos, fileIndexes[i]);
			if(info == null) {
				retval[i] = null;
			} else if(! info.updateFlag) {
				retval[i] = null;
			} else if(info.value.value.type.value != 4) {
				retval = null;
				break;
			} else if( ! Utility.isFileExists(info.value.value.stringValue)) {
				retval = null;
				skipData.value = new SkipData(0, info.value.value.stringValue);
				break;
			} else if( ! Utility.canRead(info.value.value.stringValue)) {
				retval = null;
				skipData.value = new SkipData(2, info.value.value.stringValue);
				break;
			} else if(isFileChanged(request, fileIndexes[i], info.value.value.stringValue)) {
				retval = null;
				skipData.value = new SkipData(1, info.value.value.stringValue);
				break;
			} else {
				retval[i] = new File(info.value.value.stringValue);
			}
		}
		return retval;
	}

	/**
	 * Compares the file's current integrity value, generated at the configured policy level, with
	 * the one stored for this record and property name. When no entry is stored, the file counts
	 * as unchanged.
	 */
	private boolean isFileChanged(ReadRecbodyRequest request,
			int propertyFilepathIndex, String filaPath) {
		FileIntegrityDatabase.FileIntegrityData data = new FileIntegrityDatabase.FileIntegrityData();
		String name = getPropertyFilePathName(request.dataTypeId, propertyFilepathIndex);
		boolean success = fileIntegrityDatabase.getFileIntegrityData(request.storeId, request.luid.recordId, name, data);
		boolean retval;
		if(! success) {
			retval = false;
		} else {
			int level = setting.setting.fileIntegrityCheckPolicy.level;
			String currentValue = Utility.generateIntegrityCheckValue(level, filaPath);
			retval = ! Utility.equalsString(currentValue, data.value);
		}
		return retval;
	}

	/**
	 * Returns the property's name only when its class is exactly PropertyFilePath; a property of
	 * any other class, including a subclass, gives null.
	 */
	private String getPropertyFilePathName(int dataTypeId, int propertyFilepathIndex) {
		DataType dataType = Utility.getSyncSettingDataType(setting.setting, dataTypeId);
		Property property = Utility.getSafety(dataType.properties, propertyFilepathIndex);
		String retval;
		if(property == null) {
			retval = null;
		} else {
			retval = (property.getClass() == PropertyFilePath.class? property.name : null);
		}
		return retval;
	}

	/**
	 * Single-file layout: the packed property values up to the body, followed by the raw file. The
	 * file comes from getFilePath2, which returns null for unreadable paths, and
	 * checkRecordByProperties must also succeed. Failures go into the response with a one-byte
	 * buffer and the last-chunk flag set. On the last chunk the path is recorded for cleanup if
	 * its property has cleanUp set.
	 */
	private Result readRecbodyWithMsgPack(ReadRecbodyRequest request,
			ReadRecbodyResponse response, DataType dataType, Uri recordUri) throws FileNotFoundException, IOException, PFSEngineException {
		if(LogUtility.isLoggable()) LogUtility.enter(196666);
		File file = getTargetFile(request, recordUri, dataType);
		RecordStatus status = new RecordStatus();
		Result result = Utility.checkRecordByProperties(request.storeId, request.luid, dataType.properties, status);
		if(Utility.isResultOK(result)) {
			result = checkReadRecbodyWithMsgPack(file, status);
		}
		if( ! Utility.isResultOK(result)) {
			if(LogUtility.isLoggable()) LogUtility.leave(196666, -1, Utility.resultToString(result));
			Utility.setReadRecbodyResponse(request, response, result.value, new byte[1], true);
			return new Result(0);
		}

		long fileLen = file.length();
		byte[] dataBeforeBody = Utility.packTillBodyData(dataType, status.propertyValues, fileLen);
		// For example, 10 bytes before the body and a 200-byte file give 210 bytes in all.
		long allSize = dataBeforeBody.length + fileLen;
		// get data
		byte[] buf = getMessagePackBodyData(request, dataBeforeBody, file);
		boolean isLast = (allSize <= (request.dataStartOffset + buf.length));
		Utility.setReadRecbodyResponse(request, response, result.value, buf, isLast);
		if(isLast) {
			addSentFilepath(request, dataType, file.getAbsolutePath());
		}
		if(LogUtility.isLoggable()) LogUtility.leave(196666, 0);
		return new Result(0);
	}
	
	private Result checkReadRecbodyWithMsgPack(File file, RecordStatus status) {
		Result retval = new Result(0);
		if(file == null) {
			if(Log.isLoggable(TAG, Log.DEBUG))  Log.d(TAG, String.format(
					"sending candidate file not found."));
			retval = new Result(-2147352571);
		}
		return retval;
	}

	/**
	 * Cuts the window [dataStartOffset, dataStartOffset + dataMaxLength) out of the multi-file
	 * layout: first the part of the header inside it, then the file entries that fall inside it.
	 */
	private byte[] getMessagePackBodyData2(ReadRecbodyRequest request,
			byte[] dataBeforeBody, File[] files) throws FileNotFoundException, IOException {
		long offset = request.dataStartOffset;
		long maxLen = request.dataMaxLength;
		long endIndex = offset + maxLen;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			long curIndex = skipAndWriteHeaderData(offset, maxLen, dataBeforeBody, bos);
			if(curIndex < endIndex) {
				skipAndWriteBodiesData(offset, curIndex, endIndex, files, bos);
			}
		} finally {
			Utility.closeQuietly(bos);
		}
		return bos.toByteArray();
	}

	/**
	 * Writes the part of the header inside the window and returns the layout position reached. For
	 * example, header 20, offset 5 and maxLen 10 write bytes 5..14 and return 15. When the window
	 * starts past the header, nothing is written and the header length is returned.
	 */
	private long skipAndWriteHeaderData(long offset, long maxLen,
			byte[] headerData, ByteArrayOutputStream bos) throws IOException {
		long retval;
		if(headerData.length > offset) {
			long headerLen = (headerData.length - offset);
			if(headerLen > maxLen) {
				headerLen = maxLen;
			}
			try {
				bos.write(headerData, (int) offset, (int) headerLen);
			} catch(IndexOutOfBoundsException e) {
				Log.e(TAG, String.format("fail to write header data: %d %d %d %d %d",
						headerData.length, offset, headerLen, (int) offset, (int) headerLen ));
				throw e;
			}
			retval = offset + headerLen;
		} else {
			retval = headerData.length;
		}
		return retval;
	}

	/**
	 * Copies the array into a list so skipBodiesData can drop leading entries, then writes from
	 * the first entry that reaches past the offset.
	 */
	private void skipAndWriteBodiesData(long offset, long startIndex, long endIndex,
			File[] files, ByteArrayOutputStream bos) throws FileNotFoundException, IOException {
		List<File> fileList = new ArrayList<File>();
		for(File f : files) {
			fileList.add(f);
		}
		long startOffset = skipBodiesData(offset, startIndex, fileList);
		writeBodiesData(offset, startOffset, endIndex, fileList, bos);
	}

	// Drops the leading files that lie entirely before offset and returns the index after them.
	private long skipBodiesData(long offset, long startIndex,
			List<File> fileList) {
		List<File> removeList = new ArrayList<File>();
		long curIndex = startIndex;
		for(File f : fileList) {
			long fileLen;
			if(f == null) {
				fileLen = 1;
			} else {
				fileLen = 1 + 4 + f.length();
			}
			// Example: startIndex 20, offset 40, files of 10 and 20 bytes. The first entry spans
			// 20..34 and ends at 35 <= 40, so it is dropped. The second would end at 60 > 40, so
			// it stays, and 35 is returned.
			if(curIndex + fileLen > offset) {
				break;
			}
			removeList.add(f);
			curIndex += fileLen;
		}
		// Removing by count works because the dropped entries always form a prefix of the list.
		fileList.subList(0, removeList.size()).clear();
		return curIndex;
	}

	/**
	 * Writes entries in order until the window end is reached. Each call returns the layout
	 * position after what that entry covered.
	 */
	private void writeBodiesData(long offset, long startOffset, long endIndex,
			List<File> fileList, ByteArrayOutputStream bos) throws FileNotFoundException, IOException {
		long curIndex = startOffset;
		for(File f : fileList) {
			curIndex = writeBodyData(offset, curIndex, endIndex, f, bos);
			if(curIndex >= endIndex) {
				break;
			}
		}
	}

	private long writeBodyData(long offset, long startIndex, long endIndex,
			File f, ByteArrayOutputStream bos) throws FileNotFoundException, IOException {
		long curIndex = startIndex;
		// A nil entry is a single byte, so once kept it lies wholly inside the window and is
		// written in full.
		if(f == null) {
			Utility.packNil(bos);
			curIndex += 1;
		} else {
			curIndex = writeBodyTag(offset, curIndex, endIndex, f.length(), bos);
			if(endIndex > curIndex) {
				curIndex = writeBodyFile(offset, curIndex, endIndex, f, bos);
			}
		}
		return curIndex;
	}

	/**
	 * Writes the part of the 5-byte length tag that lies inside the window. For example, a tag at
	 * 35 with offset 37 and end 39 gives tagOffset 2 and tagLen 4, so tag bytes 2..3 are written
	 * and 39 is returned. A tag that ends at or before the offset is skipped, and its end position
	 * is returned.
	 */
	private long writeBodyTag(long offset, long startIndex, long endIndex,
			long fileSize, ByteArrayOutputStream bos) throws IOException {
		final int tagSize = 1 + 4;
		long retval;
		if(startIndex + tagSize > offset) {
			ByteArrayOutputStream tagos = new ByteArrayOutputStream();
			Utility.packRaw(tagos, (int) fileSize);
			int tagOffset = (int) (offset - startIndex);
			if(tagOffset < 0) {
				tagOffset = 0;
			}
			int tagLen = (int) (endIndex - startIndex);
			if(tagLen > tagSize) {
				tagLen = tagSize;
			}
			bos.write(tagos.toByteArray(), tagOffset, tagLen - tagOffset);
			retval = startIndex + tagLen;
		} else {
			retval = startIndex + tagSize;
		}
		return retval;
	}

	/**
	 * Reads the part of the file inside the window. bodyOffset is the window start within the
	 * file, and bodyLen is the window end within it, capped at the file length. For example, a
	 * 20-byte file at 40 with offset 42 and end 140 reads bytes 2..19 and returns 60.
	 */
	private long writeBodyFile(long offset, long startIndex, long endIndex,
			File f, ByteArrayOutputStream bos) throws FileNotFoundException, IOException {
		long length = f.length();
		int bodyOffset = (int) (offset - startIndex);
		if(bodyOffset < 0) {
			bodyOffset = 0;
		}
		int bodyLen = (int) (endIndex - startIndex);
		if(bodyLen > length) {
			bodyLen = (int) length;
		}
		byte[] buf = readDataFromFile(bodyOffset, bodyLen - bodyOffset, f);
		bos.write(buf);
		long retval = startIndex + bodyLen; 
		return retval;
	}

	/**
	 * Single-file window cut. If the window starts inside the header, the header is trimmed to the
	 * window and followed by as much of the file, from its start, as fits. Otherwise only file
	 * bytes are read, starting at offset minus header length. For example, with a 10-byte header,
	 * a 200-byte file and maxLen 100: offset 0 gives the header plus file bytes 0..89, and offset
	 * 100 gives file bytes 90..189.
	 */
	private byte[] getMessagePackBodyData(ReadRecbodyRequest request,
			byte[] dataBeforeBody, File file) throws FileNotFoundException, IOException {
		int offset = request.dataStartOffset;
		int maxLen = request.dataMaxLength;
		byte[] buf = null;
		if(dataBeforeBody.length > offset) {
			if(offset > 0  || dataBeforeBody.length > maxLen) {
				dataBeforeBody = Utility.shrinkByteArray(dataBeforeBody, offset, maxLen);
			}
			buf = generateSendingData(maxLen, dataBeforeBody, file);
		} else {
			int fileOffset = offset - dataBeforeBody.length;
			long size = file.length() - fileOffset;
			if(size > maxLen) {
				size = maxLen;
			}
			buf = readDataFromFile(fileOffset, (int)size, file);
		}
		return buf;
	}

	/**
	 * Reads file bytes from the start of the file so that header plus body fill at most maxLen.
	 * For example, a 10-byte header and maxLen 100 take 90 file bytes.
	 */
	private byte[] generateSendingData(int maxLen, byte[] dataBeforeBody,
			File bodyFile) throws FileNotFoundException, IOException {
		long fileLength = bodyFile.length();
		long sendingSize = dataBeforeBody.length + fileLength;
		long sendingFileSize = fileLength;
		if(sendingSize > maxLen) {
			sendingSize = maxLen;
			sendingFileSize = maxLen - dataBeforeBody.length;
		}
		byte[] body = readDataFromFile(0, (int)sendingFileSize, bodyFile);
		byte[] retval = Utility.concatByteArray(dataBeforeBody, body);
		return retval;
	}

	/**
	 * Null when neither the stored path nor the provider's path can be read.
	 */
	private File getTargetFile(ReadRecbodyRequest request,
			Uri recordUri, DataType dataType) throws PFSEngineException {
		File retval = null;
		String targetPath = getFilePath2(request, recordUri, dataType);
		if(targetPath != null) {
			retval = new File(targetPath);
		}
		if(retval == null) {
			if(Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, String.format("target file not found: RECORD_URI=%s", recordUri));
			}
		}
		return retval;
	}

	/**
	 * Plain layout. Data types with a file-path property send the file's raw bytes by offset. For
	 * other types the row's ContentValues are serialized into a parcel once and cached in
	 * readingData while chunks remain; each chunk is cut with devideData, and the cache is dropped
	 * on the last chunk. A body that cannot be built adds the record URI to failReadFileRecords
	 * and reports -2147352571.
	 */
	private Result readRecbodyWithoutMsgPack(ReadRecbodyRequest request,
			ReadRecbodyResponse response, DataType dataType, Uri recordUri) throws PFSEngineException {
		if(LogUtility.isLoggable()) LogUtility.enter(196665);
		if(Utility.hasPropertyFilePath2(dataType)) {
			Result retval;
			try {
				retval = readRecbodyFromFile2(request, recordUri, dataType, response);
			} catch (IOException e) {
				// An IOException while reading the file is reported as -2147352573, with a
				// one-byte buffer marked as last.
				Utility.setReadRecbodyResponse(request, response, -2147352573, new byte[1], true);
				retval = new Result(0);
			}
			if(LogUtility.isLoggable()) LogUtility.leave(196665, -1);
			return retval;
		}
		
		// A cached body is reused only when it belongs to the same record id. Otherwise
		// getReadingData empties the cache and the body is rebuilt.
		byte[] allData = getReadingData(request.luid);
		if(allData == null) {
			String targetPath = null;
			if(Utility.hasPropertyFilePath2(dataType)) {
				targetPath = getFilePath(request.luid, request.storeId, dataType);
				allData = readRecbodyFromFile(request.luid, targetPath);
				if(allData == null) {
					List<String> targets = getFilePathListFromApplication(recordUri);
					targetPath = ((targets == null || targets.isEmpty()) ? null : targets.get(0));
					allData = readRecbodyFromFile(request.luid, targetPath);
				}
				PropertyFilePath propFilePath = Utility.getPropertyFilePath(dataType);
				if(propFilePath.cleanUp) {
					lastTargetPath = new ArrayList<String>();
					lastTargetPath.add(targetPath);
				} else {
					lastTargetPath = null;
				}
			} else {
				lastTargetPath = null;
				allData = readRebodyFromCursor(recordUri, dataType);
			}
			if(allData == null) {
				if( ! failReadFileRecords.contains(recordUri)) {
					failReadFileRecords.add(recordUri);
				}
				if(LogUtility.isLoggable()) LogUtility.leave(196665, -2);
				Utility.setReadRecbodyResponse(request, response, -2147352571, new byte[1], true);
				return new Result(0);
			}
		}
		BooleanReceiver isLast = new BooleanReceiver();
		// For example, a 1000-byte body with offset 600 and max 512 returns 400 bytes and marks
		// this chunk as the last.
		byte[] partialData = devideData(request.dataStartOffset, request.dataMaxLength, isLast, allData);
		if(! isLast.value) {
			cacheReadingData(request.luid, allData);
		} else {
			removeCacheReadingData();
			if(lastTargetPath != null) {
				sentFilepaths.put(request.luid.recordId, lastTargetPath);
			}
		}
		IDataBuffer body = null;
		if(partialData != null) {
			body = new IDataBuffer(partialData);
		}
		if(body == null) {
			Utility.setReadRecbodyResponse(request, response, -2147352574, new byte[1], true);
			if(LogUtility.isLoggable()) LogUtility.leave(196665, -3);
			return new Result(0);
		}
		// The response echoes the request's data type id and uses recpatch type 0.
		response.result = new Result(0);
		response.datatypeId = new DataTypeId(request.dataTypeId);
		response.recpatchType = new RecpatchType(0);
		response.dataBuf = body;
		response.isLastChunk = isLast.value;
		if(LogUtility.isLoggable()) LogUtility.leave(196665, 0);
		return new Result(0);
	}

	/**
	 * Prefers the path recorded in the engine's property values. When that path cannot be read,
	 * falls back to the first path read from the provider row, and returns null if neither is
	 * readable.
	 */
	private String getFilePath2(ReadRecbodyRequest request, Uri recordUri, DataType dataType)
			throws PFSEngineException {
		String targetPath = getFilePath(request.luid, request.storeId, dataType);
		if( ! Utility.canRead(targetPath)) {
			List<String> targets = getFilePathListFromApplication(recordUri);
			targetPath = ((targets == null || targets.isEmpty()) ? null : targets.get(0));
			if( ! Utility.canRead(targetPath)) {
				targetPath = null;
			}
		}
		return targetPath;
	}

	/**
	 * Sends file bytes [dataStartOffset, dataStartOffset + dataMaxLength). For example, with a
	 * 1000-byte file, offset 800 and max 512, 200 bytes remain, so 200 are read and the chunk is
	 * last. The path is recorded for cleanup only on the last chunk.
	 */
	private Result readRecbodyFromFile2(ReadRecbodyRequest request, Uri recordUri, DataType dataType,
			ReadRecbodyResponse response) throws PFSEngineException, IOException {
		if(LogUtility.isLoggable()) LogUtility.enter(196660);
		String targetPath = getFilePath2(request, recordUri, dataType);
		if(targetPath == null) {
			if(LogUtility.isLoggable()) LogUtility.leave(196660, -1);
			Utility.setReadRecbodyResponse(request, response, -2147352571, new byte[1], true);
			return new Result(0);
		}
		File file = new File(targetPath);
		boolean isLast = false;
		long restSize = file.length() - request.dataStartOffset;
		long readingSize =  request.dataMaxLength;
		if(restSize <= request.dataMaxLength) {
			readingSize = restSize;
			isLast = true;
		}
		byte[] data = readDataFromFile(request.dataStartOffset, (int) readingSize, file);
		if(isLast) {
			addSentFilepath(request, dataType, targetPath);
		}
		Utility.setReadRecbodyResponse(request, response, 0, data, isLast);
		if(LogUtility.isLoggable()) LogUtility.leave(196660, 0);
		return new Result(0);
	}

	/**
	 * Records the path for cleanup only when the data type's file-path property has cleanUp set;
	 * otherwise lastTargetPath and sentFilepaths keep their previous values.
	 */
	private void addSentFilepath(ReadRecbodyRequest request, DataType dataType, String targetPath) {
		PropertyFilePath propFilePath = Utility.getPropertyFilePath(dataType);
		if(propFilePath.cleanUp) {
			lastTargetPath = new ArrayList<String>();
			lastTargetPath.add(targetPath);
			sentFilepaths.put(request.luid.recordId, lastTargetPath);
		}
	}

	/**
	 * Collects the paths of sent files whose property has cleanUp set; indexes[i] and files[i]
	 * refer to the same property. The record's entry is stored even when no path qualifies, and
	 * its value is then null.
	 */
	private void addSentFilepath2(ReadRecbodyRequest request, DataType dataType,
			int[] indexes , File[] files) {
		lastTargetPath = null;
		for(int i = 0; i < indexes.length; i++) {
			PropertyFilePath prop = (PropertyFilePath) dataType.properties.get(indexes[i]);
			if(prop.cleanUp && files[i] != null) {
				File f = files[i];
				if(lastTargetPath == null) {
					lastTargetPath = new ArrayList<String>();
				}
				lastTargetPath.add(f.getPath());
			}
		}
		sentFilepaths.put(request.luid.recordId, lastTargetPath);
	}

	/**
	 * Reads up to size bytes starting at offset into a new array of exactly size elements. A
	 * negative offset or size gives an empty array.
	 */
	private byte[] readDataFromFile(int offset, int size, File file)
			throws FileNotFoundException, IOException {
		if(offset < 0 || size < 0) {
			return new byte[]{};
		}
		InputStream is =null;
		byte[] data = null;
		try {
			is = new FileInputStream(file);
			is.skip(offset);
			data = new byte[size];
			is.read(data, 0, data.length);
		} finally {
			Utility.closeQuietly(is);
		}
		return data;
	}

	/**
	 * Asks the provider for the record's file-path columns. The projection lists each descriptor's
	 * pfsName, and values are then taken, in descriptor order, from columns whose name equals the
	 * descriptor's appName. A descriptor with no matching column adds nothing, so list positions
	 * need not line up with descriptors.
	 */
	private List<String> getFilePathListFromApplication(Uri recordUri) {
		StoreData storeData = Utility.getStoreDataFromUri(recordUri, setting);
		if(storeData == null) return null;

		List<PropertyDesc> descs = Utility.getFilePathDescs(storeData.dataTypeData);
		if(descs == null) return null;

		Cursor cursor = getCursorWithProjection(recordUri, descs);
		if(cursor == null) return null;
		cursor.moveToFirst();
		List<String> retval = new ArrayList<String>();
		for(PropertyDesc desc : descs) {
			int count = cursor.getColumnCount();
			for(int i = 0; i < count; i++) {
				if(desc.appName.equals(cursor.getColumnName(i))) {
					retval.add(cursor.getString(i));
					break;
				}
			}
		}
		cursor.close();
		return retval;
	}

	/**
	 * Builds the plain body from the whole row: the cursor's first row, with columns mapped
	 * through the data type's properties and marshalled into a parcel.
	 */
	private byte[] readRebodyFromCursor(Uri recordUri, DataType dataType) {
		if(LogUtility.isLoggable()) LogUtility.enter(196656);
		Cursor cursor = getCursor(recordUri);
		if(cursor == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196656, 1);
			return null;
		}
		cursor.moveToFirst();
		byte[] retval = getRecbodyFromCursor(dataType, cursor);
		cursor.close();
		if(LogUtility.isLoggable())  LogUtility.leave(196656, 0, retval != null ? Integer.toString(retval.length) : "null");
		return retval;
	}

	/**
	 * Reads the whole file at filePath. A null or empty path, or an unreadable file, gives null.
	 */
	private byte[] readRecbodyFromFile(Luid luid, String filePath)
			throws PFSEngineException {
		if(LogUtility.isLoggable()) LogUtility.enter(196649);
		if(filePath == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196649, -1);
			return null;
		}
		if(filePath.length() <= 0) {
			if(LogUtility.isLoggable())  LogUtility.leave(196649, -2);
			return null;
		}
		byte[] retval = getRecbodyFromFile(filePath);
		if(LogUtility.isLoggable())  LogUtility.leave(196649, 0, retval != null ? Integer.toString(retval.length) : "null");
		return retval;
	}

	/**
	 * Finds the data type's first PropertyFilePath and asks Utility.checkRecord for that single
	 * property of the record. The path is returned only when exactly one value comes back, for
	 * that index, with type 4; it is passed through Utility.removeTimeStampFromFilePath. Every
	 * other outcome returns null.
	 */
	private String getFilePath(Luid luid, int storeId, DataType dataType)
	throws PFSEngineException {
		if(LogUtility.isLoggable()) LogUtility.enter(196641);
		int index = -1;
		List<Property> props = dataType.properties;
		int size = props.size();
		for(int i = 0; i < size; i++) {
			Property prop = props.get(i);
			if(prop instanceof PropertyFilePath) {
				index = i;
				break;
			}
		}
		if(index < 0) {
			if(LogUtility.isLoggable())  LogUtility.leave(196641, 0, dataType.contentType);
			return null;
		}
		RecordStatus status = new RecordStatus();
		int[] indexes = new int[]{index};
		Result result = Utility.checkRecord(storeId, luid, indexes, status);
		if(result == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196641, 1);
			return null;
		}
		if(result.value != 0) {
			if(LogUtility.isLoggable())  LogUtility.leave(196641, 2, Integer.toHexString(result.value));
			return null;
		}
		IndexedPropertyValue[] array = status.propertyValues;
		if(array == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196641, 3);
			return null;
		}
		if(array.length != 1) {
			if(LogUtility.isLoggable())  LogUtility.leave(196641, 4, Integer.toString(array.length));
			return null;
		}
		IndexedPropertyValue indexVal = array[0];
		if(indexVal == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196641, 5);
			return null;
		}
		if(indexVal.index != index) {
			if(LogUtility.isLoggable())  LogUtility.leave(196641, 6, Integer.toString(index), Integer.toString(indexVal.index));
			return null;
		}
		PropertyValue value = indexVal.value;
		if(value == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196641, 7);
			return null;
		}
		if(value.type.value != 4) {
			if(LogUtility.isLoggable())  LogUtility.leave(196641, 8, Integer.toString(value.type.value));
			return null;
		}
		if(LogUtility.isLoggable())  LogUtility.leave(196641, 9, value.stringValue);
		return Utility.removeTimeStampFromFilePath(value.stringValue);
	}

	/**
	 * Copies the whole file into memory. Open or read errors are rethrown as PFSEngineException.
	 */
	private byte[] getRecbodyFromFile(String filePath) throws PFSEngineException {
		if(LogUtility.isLoggable()) LogUtility.enter(196642);
		File file = new File(filePath);
		if(! file.canRead()) {
			if(LogUtility.isLoggable())  LogUtility.leave(196642, 0, filePath);
			return null;
		}
		FileInputStream is = null;
		ByteArrayOutputStream os = null;
		try {
			is = new FileInputStream(file);
			os = new ByteArrayOutputStream();
			Utility.copyStream(is, os);
		} catch (FileNotFoundException e) {
			throw new PFSEngineException(e);
		} catch (IOException e) {
			throw new PFSEngineException(e);
		} finally {
			Utility.closeQuietly(os);
			Utility.closeQuietly(is);
		}
		if(os == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196642, 1);
			return null;
		}
		byte[] retval = os.toByteArray();
		if(retval == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196642, 2);
			return null;
		}
		if(retval.length < 0) {
			if(LogUtility.isLoggable())  LogUtility.leave(196642, 3);
			return null;
		}
		if(LogUtility.isLoggable())  LogUtility.leave(196642, 4, Integer.toString(retval.length));
		return retval;
	}

	/**
	 * Queries all columns of the one row whose _ID is the URI's last segment. The caller owns the
	 * returned cursor and closes it.
	 */
	private Cursor getCursor(Uri recordUri) {
		if(LogUtility.isLoggable()) LogUtility.enter(196632);
		Pair<Uri, String[]> uriAndId = getUriAndId(recordUri);
		if(uriAndId == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196632, 0);
			return null;
		}
		Cursor retval = contentResolver.query(uriAndId.first, null, BaseColumns._ID + " = ?", uriAndId.second, null);
		if(LogUtility.isLoggable())  LogUtility.leave(196632, 1);
		return retval;
	}

	/**
	 * Same row query, limited to the descriptors' pfsName columns.
	 */
	private Cursor getCursorWithProjection(Uri recordUri, Collection<PropertyDesc> descs) {
		if(LogUtility.isLoggable()) LogUtility.enter(196662);
		Pair<Uri, String[]> uriAndId = getUriAndId(recordUri);
		if(uriAndId == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196662, 0);
			return null;
		}
		List<String> projection = new ArrayList<String>();
		for(PropertyDesc desc : descs) {
			projection.add(desc.pfsName);
		}
		Cursor retval = contentResolver.query(uriAndId.first, projection.toArray(new String[]{}),
				BaseColumns._ID + " = ?", uriAndId.second, null);
		if(LogUtility.isLoggable())  LogUtility.leave(196662, 1);
		return retval;
	}

	/**
	 * Pairs the record URI with a one-element selection argument holding its last path segment,
	 * the row id used in every "_ID = ?" selection here. For example, a URI ending in "/42" gives
	 * ["42"].
	 */
	private Pair<Uri, String[]> getUriAndId(Uri recordUri) {
		if(LogUtility.isLoggable()) LogUtility.enter(196633);
		if(recordUri == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196633, 0);
			return null;
		}
		String[] id = new String[1];
		id[0] = recordUri.getLastPathSegment();
		Pair<Uri, String[]> retval = new Pair<Uri, String[]>();
		retval.first = recordUri;
		retval.second = id;
		if(LogUtility.isLoggable())  LogUtility.leave(196633, 1);
		return retval;
	}


	/**
	 * Returns the cached body only for the same record id. A different record id empties the
	 * cache, so the previous record's bytes are never returned.
	 */
	private byte[] getReadingData(Luid luid) {
		if(LogUtility.isLoggable()) LogUtility.enter(196630);
		if(luid == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196630, 0);
			return null;
		}
		if(luid.recordId == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196630, 1);
			return null;
		}
		if(readingData == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196630, 2);
			return null;
		}
		if(readingData.first == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196630, 3);
			return null;
		}
		if(! luid.recordId.equals(readingData.first.recordId)) {
			readingData.first = null;
			readingData.second = null;
			if(LogUtility.isLoggable())  LogUtility.leave(196630, 4);
			return null;
		}
		if(LogUtility.isLoggable())  LogUtility.leave(196630, 5);
		return readingData.second;
	}

	/**
	 * Keeps the whole body so later chunks of the same record do not rebuild it.
	 */
	private void cacheReadingData(Luid luid, byte[] allData) {
		if(LogUtility.isLoggable()) LogUtility.enter(196629);
		if(readingData == null) {
			readingData = new Pair<Luid, byte[]>();
		}
		readingData.first = luid;
		readingData.second = allData;
		if(LogUtility.isLoggable())  LogUtility.leave(196629, 0);
	}

	private void removeCacheReadingData() {
		if(LogUtility.isLoggable()) LogUtility.enter(196631);
		if(readingData != null) {
			readingData.first = null;
			readingData.second = null;
		}
		if(LogUtility.isLoggable())  LogUtility.leave(196631, 0);
	}

	/**
	 * Reads the row's columns into ContentValues using the store's property descriptors; columns
	 * without a descriptor are skipped. Returns null when the resolver, store or cursor is
	 * missing.
	 */
	public ContentValues readContentValues(Uri recordUri) {
		if(LogUtility.isLoggable()) LogUtility.enter(196612);
		if(contentResolver == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196612, 0);
			return null;
		}
		StoreData storeData = Utility.getStoreDataFromUri(recordUri, setting);
		if(storeData == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196612, 1);
			return null;
		}
		Cursor cursor = getCursor(recordUri);
		if(cursor == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196612, 2);
			return null;
		}
		cursor.moveToFirst();
		ContentValues values = getContentValuesFromCursor(storeData.dataTypeData, cursor);
		cursor.close();
		if(LogUtility.isLoggable())  LogUtility.leave(196612, 3);
		return values;
	}

	/**
	 * Deletes the row for each request. A request whose record URI cannot be resolved is skipped,
	 * and its response slot is left as it was. Exactly one deleted row counts as success. The
	 * begin-write notice is sent after each attempted delete, and the overall result is 0 once
	 * every request has been tried.
	 */
	public Result deleteRecords(RemoveRecordRequest[] requests,
			RemoveRecordResponse[] responses) {
		if(LogUtility.isLoggable()) LogUtility.enter(196608);
		if(contentResolver == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196608, 0);
			return new Result(-2147483647);
		}
		for(int i = 0; i < requests.length; i++) {
			Uri recordUri = Utility.getRecordUriFromLuid(requests[i].luid, setting);
			Pair<Uri, String[]> uriAndId = getUriAndId(recordUri);
			if(uriAndId == null) continue;
			int count = deleteApplicationRecord(uriAndId, requests[i].luid);
			sessionListener.sendBeginWriteContents();
			if(responses[i] == null) {
				responses[i] = new RemoveRecordResponse();
			}
			responses[i].luid = requests[i].luid;
			if(count == 1) {
				responses[i].result = new Result(0);
			} else {
				responses[i].result = new Result(-2147483647);
			}
		}
		if(LogUtility.isLoggable())  LogUtility.leave(196608, 1);
		return new Result(0);
	}

	
	/**
	 * Deletes the row. Only when exactly one row was deleted is the file-integrity data kept for
	 * the record in its store deleted too.
	 */
	private int deleteApplicationRecord(Pair<Uri, String[]> uriAndId, Luid luid) {
		int retval = contentResolver.delete(uriAndId.first,
				BaseColumns._ID + " = ?", uriAndId.second);
		if(retval == 1) {
			int datastoreId = getDatastoreId(uriAndId.first);
			if(datastoreId >= 0) {
				Utility.deleteFileIntegrity(fileIntegrityDatabase, datastoreId, luid.recordId);
			}
		}
		return retval;
	}

	/**
	 * Returns the index in setting.setting.dataStores whose client content URI string equals the
	 * store part of the given URI, or -1 with a warning.
	 */
	private int getDatastoreId(Uri storeUri) {
		String storeUriStr = Utility.getStoreUriStrFromUri(storeUri);
		int retval = -1;
		int size = setting.setting.dataStores.size();
		for(int i = 0; i < size; i++) {
			DataStore store = setting.setting.dataStores.get(i);
			if(Utility.equalsString(storeUriStr, store.clientDataStore.contentUri)) {
				retval = i;
				break;
			}
		}
		if(retval < 0 && LogUtility.isLoggable()) Log.w(TAG, String.format("getDatastoreId: fail to find id: %s", storeUriStr));
		return retval;
	}

	private ContentValues getContentValuesFromRecbody(byte[] recbody) {
		if(LogUtility.isLoggable()) LogUtility.enter(196613);
		if(recbody == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196613, 0);
			return null;
		}
		ContentValues values = getContentValuesFromBytes(recbody);
		if(values == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196613, 1);
			return null;
		}
		if(LogUtility.isLoggable())  LogUtility.leave(196613, 2);
		return values;
	}

	/**
	 * Rebuilds ContentValues from bytes written by getBytesFromCursor. The bytes are unmarshalled
	 * into a parcel, whose position must be reset to 0 before ContentValues.CREATOR reads it back.
	 */
	private ContentValues getContentValuesFromBytes(byte[] bytes) {
		if(LogUtility.isLoggable()) LogUtility.enter(196614);
		if(bytes == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196614, 0);
			return null;
		}
		Parcel p = Parcel.obtain();
		p.unmarshall(bytes, 0, bytes.length);
		p.setDataPosition(0);
		ContentValues values = ContentValues.CREATOR.createFromParcel(p);
		p.recycle();
		if(LogUtility.isLoggable())  LogUtility.leave(196614, 1);
		return values;
	}

	private byte[] getRecbodyFromCursor(DataType dataType, Cursor cursor) {
		if(LogUtility.isLoggable()) LogUtility.enter(196615);
		byte[] bytes = getBytesFromCursor(dataType, cursor);
		if(bytes == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196615, 0);
			return null;
		}
		if(LogUtility.isLoggable())  LogUtility.leave(196615, 1);
		return bytes;
	}

	private static class BooleanReceiver {
		public boolean value;
	}


	/**
	 * Copies bytes [startOffset, startOffset + maxLength), clipped to the array end, and sets
	 * isLast when nothing remains after the slice. For example, with 10 bytes and offset 4: max 4
	 * gives bytes 4..7 with isLast false, since 2 bytes remain; max 6 gives bytes 4..9 with isLast
	 * true.
	 */
	private byte[] devideData(int startOffset, int maxLength,
			BooleanReceiver isLast, byte[] bytes) {
		if(LogUtility.isLoggable()) LogUtility.enter(196628);
		if(bytes == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196628, 0);
			return null;
		}
		int len1 = bytes.length - startOffset;
		int len2 = (len1 > maxLength ? maxLength : len1);
		byte[] retval = new byte[len2];
		System.arraycopy(bytes, startOffset, retval, 0, len2);
		if(len1 - len2 > 0) {
			isLast.value = false;
		} else {
			isLast.value = true;
		}
		if(LogUtility.isLoggable())  LogUtility.leave(196628, 1);
		return retval;
	}


	/**
	 * Counterpart of getContentValuesFromBytes: writes the row's ContentValues into a parcel and
	 * marshals it to bytes.
	 */
	private byte[] getBytesFromCursor(DataType dataType, Cursor cursor) {
		if(LogUtility.isLoggable()) LogUtility.enter(196616);
		ContentValues values = getContentValuesFromCursor2(dataType, cursor);
		if(values == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196616, 0);
			return null;
		}
		Parcel p = Parcel.obtain();
		values.writeToParcel(p, 0);
		byte[] retval = p.marshall();
		p.recycle();
		if(LogUtility.isLoggable())  LogUtility.leave(196616, 1);
		return retval;
	}

	/**
	 * Maps each column to the descriptor whose appName matches its name and converts it by the
	 * descriptor's type code. Code 1 becomes a Boolean from a non-zero int, 2 an Integer, 3 a
	 * Float, 4 a String, 6 and 9 a Long, and 8 a blob. Other codes are skipped, and values are
	 * keyed by appName.
	 */
	private ContentValues getContentValuesFromCursor(DataTypeData dataTypeData, Cursor cursor) {
		if(LogUtility.isLoggable()) LogUtility.enter(196626);
		if(cursor == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196626, 0);
			return null;
		}
		ContentValues values = new ContentValues();
		int count = cursor.getColumnCount();
		for(int i = 0; i < count; i++) {
			String name = cursor.getColumnName(i);
			PropertyDesc desc = getPropertyDesc(dataTypeData, name);
			if(desc == null) {
				continue;
			}
			switch(desc.type) {
			case 1:
				Boolean b = new Boolean(cursor.getInt(i) != 0);
				values.put(desc.appName, b);
				break;
			case 2:
				values.put(desc.appName, Integer.valueOf(cursor.getInt(i)));
				break;
			case 3:
				values.put(desc.appName, Float.valueOf(cursor.getFloat(i)));
				break;
			case 4:
				values.put(desc.appName, cursor.getString(i));
				break;
			case 6:
				values.put(desc.appName, Long.valueOf(cursor.getLong(i)));
				break;
			case 8:
				values.put(desc.appName, cursor.getBlob(i));
				break;
			case 9:
				values.put(desc.appName, Long.valueOf(cursor.getLong(i)));
				break;
			default:
				continue;
			}
		}
		if(LogUtility.isLoggable())  LogUtility.leave(196626, 1);
		return values;
	}

	/**
	 * Returns the first descriptor whose appName equals name, skipping descriptors that have no
	 * appName.
	 */
	private PropertyDesc getPropertyDesc(DataTypeData dataTypeData, String name) {
		if(LogUtility.isLoggable()) LogUtility.enter(196617);
		if(dataTypeData == null || dataTypeData.descs == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196617, 0);
			return null;
		}
		for(PropertyDesc desc : dataTypeData.descs) {
			if(desc.appName == null) {
				continue;
			}
			if(desc.appName.equals(name)) {
				if(LogUtility.isLoggable())  LogUtility.leave(196617, 1);
				return desc;
			}
		}
		if(LogUtility.isLoggable())  LogUtility.leave(196617, 2, name);
		return null;
	}

	/**
	 * Same conversion as getContentValuesFromCursor, but keyed by the data type's properties and
	 * chosen by property class. PropertyStringArray columns and unknown classes are logged and
	 * left out.
	 */
	private ContentValues getContentValuesFromCursor2(DataType dataType, Cursor cursor) {
		if(LogUtility.isLoggable()) LogUtility.enter(196663);
		if(cursor == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196663, 0);
			return null;
		}
		ContentValues values = new ContentValues();
		int count = cursor.getColumnCount();
		for(int i = 0; i < count; i++) {
			String name = cursor.getColumnName(i);
			Property prop = getProperty(dataType, name); // property might be null
			if(prop == null) continue;
			if(prop instanceof PropertyBool) {
				Boolean b = new Boolean(cursor.getInt(i) != 0);
				values.put(prop.name, b);
			} else if(prop instanceof PropertyInt) {
				values.put(prop.name, Integer.valueOf(cursor.getInt(i)));
			} else if(prop instanceof PropertyFloat) {
				values.put(prop.name, Float.valueOf(cursor.getFloat(i)));
			} else if(prop instanceof PropertyString) {
				values.put(prop.name, cursor.getString(i));
			} else if(prop instanceof PropertyStringArray) {
				if(Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format("Unsupport PropertyStringArray in getContentValuesFromCursor2"));
			} else if(prop instanceof PropertyDateTime) {
				values.put(prop.name, Long.valueOf(cursor.getLong(i)));
			} else if(prop instanceof PropertyBinary) {
				values.put(prop.name, cursor.getBlob(i));
			} else if(prop instanceof PropertyLong) {
				values.put(prop.name, Long.valueOf(cursor.getLong(i)));
			} else {
				if(Log.isLoggable(TAG, Log.DEBUG)) Log.d(TAG, String.format("Unknown Property class object: %s", prop.getClass().getName()));
				continue; // skip
			}
		}
		if(LogUtility.isLoggable())  LogUtility.leave(196663, 1);
		return values;
	}

	/**
	 * Returns the first property whose name equals the column name, skipping unnamed properties.
	 */
	private Property getProperty(DataType dataType, String name) {
		if(LogUtility.isLoggable()) LogUtility.enter(196664);
		if(dataType == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196664, -1);
			return null;
		}
		for(Property prop : dataType.properties) {
			if(prop.name == null) continue;
			if(prop.name.equals(name)) {
				if(LogUtility.isLoggable())  LogUtility.leave(196664, 0);
				return prop;
			}
		}
		if(LogUtility.isLoggable())  LogUtility.leave(196664, -2, name);
		return null;
	}

	/**
	 * Builds one batch per content authority. A request with a Luid becomes an update of that row
	 * by _ID; one without becomes an insert into its store; each carries _estimate_size and any
	 * merge-key values. Requests whose store is unknown or whose record URI cannot be resolved are
	 * left out, so the batch loop writes no response for them. Returns null as soon as one
	 * request's merge keys cannot be converted.
	 */
	private Map<String, OperationsData> convertOperators(
			AllocateRecordRequest[] requests) {
		if(LogUtility.isLoggable()) LogUtility.enter(196625);
		Map<String, OperationsData> retval = new HashMap<String, OperationsData>();
		for(int i = 0; i < requests.length; i++) {
			AllocateRecordRequest request = requests[i];
			StoreData storeData = getStoreDataFromStoreId(request.storeId);
			if(storeData == null) {
				continue;
			}
			ContentProviderOperation.Builder builder = null;
			if(request.luid != null) {
				Uri recordUri = Utility.getRecordUriFromLuid(request.luid, setting);
				Pair<Uri, String[]> uriAndId = getUriAndId(recordUri);
				if(uriAndId == null) continue;
				builder = ContentProviderOperation.newUpdate(uriAndId.first);
				builder.withSelection(BaseColumns._ID + " = ?", uriAndId.second);
			} else {
				builder = ContentProviderOperation.newInsert(storeData.storeUri);
			}
			builder.withValue("_estimate_size", request.estimatedSize);
			ContentValues cv = getMergeKeyContentValues(request.dataTypeId, request.mergeKeyValues);
			if(cv == null) {
				if(LogUtility.isLoggable()) LogUtility.leave(196625, -1);
				return null;
			}
			// Merge keys are added only when there are some, so an empty set leaves only
			// _estimate_size.
			if(cv.size() > 0) {
				builder.withValues(cv);
			}

			String authority = storeData.storeUri.getAuthority();
			OperationsData opsData = retval.get(authority);
			if(opsData == null ) {
				opsData = new OperationsData();
				retval.put(authority, opsData);
			}
			opsData.ops.add(builder.build());
			opsData.indexes.add(Integer.valueOf(i));
		}
		if(LogUtility.isLoggable()) LogUtility.leave(196625, 0, Integer.toString(requests.length), Integer.toString(retval.size()));
		return retval;
	}

	private ContentValues getMergeKeyContentValues(int dataTypeId,
			PropertyValue[] mergeKeyValues) {
		ContentValues retval = Utility.getMergeKeyContentValues(setting.setting, dataTypeId, mergeKeyValues);
		return retval;
	}

	/**
	 * Scans the store map's values in order for a matching id. Also returns null when the setting
	 * or its map is missing.
	 */
	private StoreData getStoreDataFromStoreId(int storeId) {
		if(LogUtility.isLoggable()) LogUtility.enter(196624);
		if(setting == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196624, 0);
			return null;
		}
		if(setting.storeDataMap == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196624, 1);
			return null;
		}
		for(StoreData data : setting.storeDataMap.values()){
			if(data.id == storeId) {
				if(LogUtility.isLoggable())  LogUtility.leave(196624, 2);
				return data;
			}
		}
		if(LogUtility.isLoggable())  LogUtility.leave(196624, 2, Integer.toString(storeId));
		return null;
	}

	/**
	 * Deletes the record's row and succeeds when at least one row was deleted. The begin-write
	 * notice is sent whether or not anything was deleted.
	 */
	public Result purgeRecord(Luid targetLuid) {
		if(LogUtility.isLoggable()) LogUtility.enter(196659);
		if(contentResolver == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196659, 0);
			return new Result(-2147483647);
		}
		Uri recordUri = Utility.getRecordUriFromLuid(targetLuid, setting);
		Pair<Uri, String[]> uriAndId = getUriAndId(recordUri);
		if(uriAndId == null) {
			if(LogUtility.isLoggable())  LogUtility.leave(196659, 1);
			return new Result(-2147483647);
		}
		int count = deleteApplicationRecord(uriAndId, targetLuid);
		sessionListener.sendBeginWriteContents();
		Result retval = null;
		if(count > 0) {
			retval = new Result(0);
		} else {
			retval = new Result(-2147483647);
		}
		if(LogUtility.isLoggable()) LogUtility.leave(196659, 2);
		return retval;
	}

	/**
	 * Deletes without sending the begin-write notice. Returns the deleted row count, or -1 when
	 * the Luid gives no record URI.
	 */
	public int deleteRecordWithoutNotification(Luid luid) {
		if(LogUtility.isLoggable()) LogUtility.enter(196671);
		Uri recordUri = Utility.getRecordUriFromLuid(luid, setting); 
		Pair<Uri, String[]> uriAndId = getUriAndId(recordUri);
		int retval = -1;
		if(uriAndId != null) {
			retval = deleteApplicationRecord(uriAndId, luid);
		}
		if(LogUtility.isLoggable()) LogUtility.leave(196671, 0, Integer.toString(retval), Utility.luidToString(luid));
		return retval;
	}

	/**
	 * Sends the begin-write notice only when exactly one row was deleted.
	 */
	public int deleteRecord(Luid luid) {
		if(LogUtility.isLoggable()) LogUtility.enter(196667);
		int retval = deleteRecordWithoutNotification(luid);
		if(retval == 1) {
			sessionListener.sendBeginWriteContents();
		}
		if(LogUtility.isLoggable()) LogUtility.leave(196667, 0, Integer.toString(retval), Utility.luidToString(luid));
		return retval;
	}

	/**
	 * Resets per-sync state. The cleanup path map is emptied, and the in-memory write target is
	 * dropped without deleting its file, so a later chunk for the same record reloads the path
	 * from writingFilePathDB.
	 */
	public void catchStartSync() {
		sentFilepaths.clear();
		writingFileData = null;
	}
	
	/**
	 * The reason a file caused its record to be skipped, and which file; the reason codes are set
	 * in getUpdatedFilesFromIndexes.
	 */
	private static class SkipData {
		private int skipReason;
		private String filepath;
		
		public SkipData(int skipReason, String filepath) {
			this.skipReason = skipReason;
			this.filepath = filepath;
		}
	};
	
	/**
	 * Resolves the record URI from the Luid and passes it, with the file path and reason, to the
	 * session listener.
	 */
	private void sendSkippedRecord(int datastoreId, Luid luid, String filePath, int skipReason) {
		Uri recordUri = Utility.getRecordUriFromLuid(luid, setting);
		sessionListener.sendSkippedRecord(recordUri, filePath, skipReason);
	}

}
