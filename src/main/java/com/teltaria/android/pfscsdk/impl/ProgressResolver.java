package com.teltaria.android.pfscsdk.impl;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.RemoteException;

import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.pfscsdk.PFSyncService;
import com.teltaria.android.pfscsdk.impl.data.Setting;
import com.teltaria.android.pfscsdk.impl.data2.DataStore;
import com.teltaria.android.pfscsdk.impl.data2.NotifyRecordProgress;

import java.util.ArrayList;

/**
 * Resolves progress each records.
 * This class use content provider getting and setting the progress.
 * 
 */
public class ProgressResolver {
    /**
     * The service also serves as the Context, so every provider call goes through its
     * ContentResolver.
     */
    private final Context context;
    /**
     * These values are stored in the updown column. Updates match them as the strings "0" and "1".
     */
    private final static int UPLOAD = 0;
    private final static int DOWNLOAD = 1;
    private final PFSyncService service;
    
    public ProgressResolver(PFSyncService service) {
        this.service = service;
        this.context = service;
    }

    public void insertUploadCandidates(int datastoreId, Luid[] luids)
                                            throws PFSEngineException
    {
        insertCandidatesAndTrapExceptions(datastoreId, luids, UPLOAD);
    }

    public void insertDownloadCandidates(int datastoreId, Luid[] luids)
                                            throws PFSEngineException
    {
        insertCandidatesAndTrapExceptions(datastoreId, luids, DOWNLOAD);
    }

    /**
     * Both checked exceptions from applyBatch are wrapped, so callers handle only
     * PFSEngineException.
     */
    private void insertCandidatesAndTrapExceptions(
                    int datastoreId, Luid[] luids, int updown)
                                            throws PFSEngineException
    {
        try {
            insertCandidates(datastoreId, luids, updown);
        }
        catch (RemoteException ex) {
            throw new PFSEngineException(ex);
        }
        catch (OperationApplicationException ex) {
            throw new PFSEngineException(ex);
        }
    }

    /**
     * This does nothing if there is no setting or the datastore has no progress configuration. No
     * exception is thrown in that case.
     */
    private void insertCandidates(int datastoreId, Luid[] luids, int updown)
                                            throws RemoteException, OperationApplicationException
    {
        if (LogUtility.isLoggable()) {
            LogUtility.enter(3735552);
        }
        // Get setting from service.
        Setting setting = service.getSetting();
        // get progress information from setting.
        NotifyRecordProgress progress = getRecordNotifyProgress(setting, datastoreId);
        // In the case we can't get progress information, it can't notify record progress.
        // In that case, it does nothing.
        if (setting == null || progress == null) {
            // do nothing.
        }
        else {
            // insert
            insertCandidatesByApplyBatch(datastoreId, luids, setting, progress, updown);
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(3735552, 0);
        }
    }

    /**
     * Get Progress Info associated with the datastore id.
     * @param setting   PFC setting info
     * @param datastoreId   datastoreId
     * @return Information for notifying record progress.
     *         It returns null if setting is null or it can't find progress or datastore from setting.
     */
    private NotifyRecordProgress getRecordNotifyProgress(Setting setting, int datastoreId)
    {
        NotifyRecordProgress retval;
        if (setting == null) {
            retval = null;
        }
        else if (setting.setting == null) {
            retval = null;
        }
        else {
            // Get notify record progress from setting.
            retval = Utility.getNotifyRecordProgressByDatastoreId(setting.setting.dataStores,
                                                                   datastoreId);
        }
        return retval;
    }

    /**
     * Insert value to DB through content provider using applyBatch.
     * @param datastoreId   datastoreId
     * @param luids Luid array
     * @param setting   PFSync setting.
     * @param progress  ClientProvider information.
     */
    private void insertCandidatesByApplyBatch(int datastoreId, Luid[] luids,
                                              Setting setting,  NotifyRecordProgress progress,
                                              int updown)
                                            throws RemoteException, OperationApplicationException
    {
        // generate Uri.
        Uri progressUri = generateProgressUri(progress);
        // Each luid becomes one insert with percentage 0 and the given direction. Luids without a
        // record Uri are left out, so the batch may be shorter than luids, or empty.
        final ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        for (Luid luid : luids) {
            // Create ContentProviderOperation
            final ContentProviderOperation.Builder operationBuilder =
                ContentProviderOperation.newInsert(progressUri);
            // generate recorduri from luid
            String recordUri = generateRecordUriStr(setting, luid);
            if (recordUri != null) {
                operationBuilder.withValue(progress.recordUriFieldName, recordUri);
                operationBuilder.withValue(progress.percentageFieldName, 0);
                operationBuilder.withValue(progress.updownFieldName, updown);
                
                final ContentProviderOperation operation = operationBuilder.build();
                operations.add(operation);
            }
        }
        final ContentResolver resolver = context.getContentResolver();
        // The authority comes from the configured contentUri. All inserts go to the provider in
        // one applyBatch call.
        resolver.applyBatch(progressUri.getAuthority(), operations);
    }

    /**
     * Generate Uri string from Luid and the setting of uri pattern.
     * @param setting   PFC setting
     * @param luid  Luid.
     * @return  Uri string, or null if no record Uri could be generated.
     */
    private String generateRecordUriStr(Setting setting, Luid luid) {
        Uri recordUri = Utility.getRecordUriFromLuid(luid, setting);
        String retval = recordUri == null ? null : recordUri.toString();
        return retval;
    }

    /**
     * Generate Uri from NotifyRecordProcress class.
     * @param progress  Progress information.
     * @return  Uri.
     */
    private Uri generateProgressUri(NotifyRecordProgress progress)
    {
        // Uri.Builder.query replaces any query already on contentUri with progress.query.
        final Uri baseUri = Uri.parse(progress.contentUri);
        final Uri.Builder uriBuilder = baseUri.buildUpon();
        uriBuilder.query(progress.query);
        final Uri retval = uriBuilder.build();
        return retval;
    }

    /**
     * Update upload progress percentage.
     * @param luid luid
     * @param percentage percentage
     */
    public void updateUploadPercentage(int datastoreId, Luid luid, int percentage)
    {
        updatePercentage(datastoreId, luid, percentage, UPLOAD);
    }

    /**
     * Update download progress percentage.
     * @param luid luid
     * @param percentage percentage
     */
    public void updateDownloadPercentage(int datastoreId, Luid luid, int percentage)
    {
        updatePercentage(datastoreId, luid, percentage, DOWNLOAD);
    }

    /**
     * Only the row matching both the record Uri and the direction is updated, so the upload and
     * download rows for one luid stay separate. Percentage is written as given, with no range
     * check. Missing settings, missing progress configuration or a missing record Uri skip the
     * update. A match count of zero is not reported.
     */
    private void updatePercentage(int datastoreId, Luid luid, int percentage, int updown)
    {
        if (LogUtility.isLoggable()) {
            LogUtility.enter(3735553);
        }
        // Get setting from service.
        Setting setting = service.getSetting();
        // get progress information from setting.
        NotifyRecordProgress progress = getRecordNotifyProgress(setting, datastoreId);
        // In the case we can't get progress information, it can't notify record progress.
        // In that case, it does nothing.
        if (setting == null || progress == null) {
            // do nothing.
        }
        else {
            Uri progressUri = generateProgressUri(progress);
            final ContentResolver resolver = context.getContentResolver();
            final ContentValues values = new ContentValues();
            // generate where syntax.
            String where = generateWhere(progress);
            // generate selectionArgs
            String[] selectionArgs = generateSelectionArgs(setting, luid, updown);
            // In the case selectionArgs is null, it can not update percentage.
            if (selectionArgs == null) {
                // do nothing.
            }
            else {
                // set percentage of description
                values.put(progress.percentageFieldName, percentage);
                // update
                resolver.update(progressUri, values, where, selectionArgs);
            }
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(3735553, 0);
        }
    }

    /**
     * Field names go into the SQL text as configured, and only the values use placeholders. For
     * example, fields uri and dir give "uri = ? AND dir = ?".
     */
    private String generateWhere(NotifyRecordProgress progress) {
        StringBuilder builder = new StringBuilder();
        builder.append(progress.recordUriFieldName);
        builder.append(" = ? AND ");
        builder.append(progress.updownFieldName);
        builder.append(" = ?");
        String retval = builder.toString();
        return retval;
    }

    /**
     * The order must match the placeholders in generateWhere: record Uri first, then direction.
     * Null means the luid has no record Uri.
     */
    private String[] generateSelectionArgs(Setting setting, Luid luid, int updown) {
        String recordUri = generateRecordUriStr(setting, luid);
        String[] retval;
        if (recordUri == null) {
            retval = null;
        }
        else {
            retval = new String[] {
                recordUri,
                Integer.toString(updown)
            };
        }
        return retval;
    }

    /**
     * A null selection removes every row at the progress Uri, uploads and downloads alike. A null
     * storeUri or an unknown store makes this do nothing. Unlike insert, provider exceptions are
     * not wrapped here.
     */
    public void deleteAllCandidates(Uri storeUri) {
        if (LogUtility.isLoggable()) {
            LogUtility.enter(3735554);
        }
        // Get setting from service.
        Setting setting = service.getSetting();
        // get progress information from setting.
        NotifyRecordProgress progress = getRecordNotifyProgressByContentUri(setting,
                                                                            storeUri);
        // In the case we can't get progress information, it can't notify record progress.
        // In that case, it does nothing.
        if (setting == null || progress == null) {
            // do nothing.
        }
        else {
            // delete
            Uri progressUri = generateProgressUri(progress);
            final ContentResolver resolver = context.getContentResolver();
            resolver.delete(progressUri, null, null);
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(3735554, 0);
        }
    }

    /**
     * Get NotifyRecordProgress from setting and content Uri.
     * @param setting   setting.
     * @param storeUri    ClientContentProvier's Uri
     * @return  notifyRecordprogress
     */
    private NotifyRecordProgress getRecordNotifyProgressByContentUri(
                                                                        Setting setting, Uri storeUri)
    {
        NotifyRecordProgress retval;
        if (setting == null) {
            retval = null;
        }
        else if (setting.setting == null) {
            retval = null;
        }
        else if (storeUri == null) {
            retval = null;
        }
        else {
            // The store is looked up by the Uri's string form, so it has to match the configured
            // content Uri text.
            String str = storeUri.toString();
            // Get notify record progress from setting.
            DataStore store
                                                 = Utility.getDataStoreByContentUri(
                                                              setting.setting.dataStores, str);
            // A store that is found may still have no progress settings, which also gives null.
            retval = store == null ? null : store.notifyRecordProgress;
        }
        return retval;
    }
}
