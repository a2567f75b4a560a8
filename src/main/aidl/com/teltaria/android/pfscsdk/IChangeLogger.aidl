package com.teltaria.android.pfscsdk;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import com.teltaria.android.pfscsdk.data.PendedRecord;
import com.teltaria.android.pfscsdk.data.PendedRecordInformation;

interface IChangeLogger {
    int beginTransaction();
    int endTransaction(boolean commit);
    int registerInsertRecord(in Uri recordUri, in ContentValues values, in Bundle extras);
    int registerUpdateRecord(in Uri recordUri, in ContentValues values, in Bundle extras);
    int registerDeleteRecord(in Uri recordUri, in Bundle extras);
    int purgeRecordSyncStatus(in Uri recordUri);
    int getRecordSyncStatus(in Uri recordUri);
    int[] getRecordsSyncStatus(in Uri[] recordUris);
    int resetAllRecordsSyncStatus(in Uri storeUri, in Bundle extras);
    int getDatastoreStatus(in Uri storeUri, in Bundle input, out Bundle output);
    int[] skeletonizeRecords(in Uri[] recordUris, boolean force);
    String[] getServerRecordUris(in Uri[] recordUris);
    int listPendedRecords(in Uri storeUri, int startIndex, int count,
            inout List<PendedRecordInformation> outList);
    int registerResolvePendingConflict(in PendedRecord pendedRecord, in Bundle extras);
    int registerResolvePendingConflictByMerge(in PendedRecord pendedRecord,
            in ContentValues values, in Bundle extras);
    int registerResolvePendingConflictBothWin(in PendedRecord pendedRecord,
            in ContentValues clientValues, in ContentValues serverValues, in Bundle extras);
}
