/*
 * Runs one datastore check on a background thread. The constructor stores the provider, store id,
 * filter, match type, check type and status object, and call() passes all six unchanged to
 * IRecordStateProvider.checkDatastore. The status object the caller supplied is the same reference
 * the provider receives, so anything stored in it stays visible to the caller. Entry and exit are
 * logged only while LogUtility reports logging enabled, and the exit record carries the result
 * text from Utility.resultToString.
 */
package com.teltaria.android.pfscsdk.impl.task;

import com.teltaria.android.andred.jni.data.DatastoreStatus;
import com.teltaria.android.andred.jni.data.PropertyRecordFilter;
import com.teltaria.android.andred.jni.enums.CheckType;
import com.teltaria.android.andred.jni.enums.MatchType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.Utility;
import com.teltaria.android.pfscsdk.impl.measure.IRecordStateProvider;

import java.util.concurrent.Callable;

/**
 * The internal datastore checking task.<br>
 * call {@link IRecordStateProvider#checkDatastore(int, PropertyRecordFilter, MatchType, CheckType, DatastoreStatus)} under background thread.
 */
public class CheckDatastoreTask implements Callable<Result> {
	private final IRecordStateProvider provider;
	private final int storeId;
	private final PropertyRecordFilter filter;
	private final MatchType matchType;
	private final CheckType checkType;
	private final DatastoreStatus status;
	
	public CheckDatastoreTask(IRecordStateProvider irsp, int storeId, PropertyRecordFilter filter, MatchType matchType, CheckType checkType, DatastoreStatus status) {
		this.provider = irsp;
		this.storeId = storeId;
		this.filter = filter;
		this.matchType = matchType;
		this.checkType = checkType;
		this.status = status;
	}

	/* (non-Javadoc)
	 * @see java.util.concurrent.Callable#call()
	 */
	public Result call() throws Exception {
		// The same id goes to enter and leave, so the two log records for this call can be paired.
		final int logId = 3538944;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}
		
		// No field is checked first: nulls reach the provider as given. Any exception the provider
		// throws propagates out of call() and skips the leave log.
		Result retval = this.provider.checkDatastore(this.storeId, this.filter, this.matchType, this.checkType, this.status);
		
		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, Utility.resultToString(retval));
		}

		return retval;
	}
}
