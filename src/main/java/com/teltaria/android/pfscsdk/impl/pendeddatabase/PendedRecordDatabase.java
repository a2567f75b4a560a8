package com.teltaria.android.pfscsdk.impl.pendeddatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.Utility;

import java.util.List;

/**
 * The class to access SQLite table to manage a pended column information.
 */
public class PendedRecordDatabase {
    /** Table name. */
    private static final String TABLE_NAME = "pendedrecord";
    /** Column name. */
    private static final String FIELD_DATASTOREID = "DATASTOREID";
    /** Column name. */
    private static final String FIELD_TARGETID = "TARGETID";
    /** Column name. */
    private static final String FIELD_SOURCEID = "SOURCEID";
    /** Column name. */
    private static final String FIELD_PENDREASON = "PENDREASON";
    /** Database version number.*/
    public static final int DB_VERSION = 1;
    /**
     * Singleton instance.
     */
    private static PendedRecordDatabase instance;
    /**
     * pended record SQLite table access helper.
     */
    private SQLiteOpenHelper helper;

    /**
     * Get a singleton instance.
     * @param context Android application context.
     * @return This instance.
     */
    public static PendedRecordDatabase getInstance(final Context context) {
        // The instance is built only on the first call with a non-null context. Later contexts are
        // ignored, and a null context before that returns null.
        if (context != null && instance == null) {
            instance = new PendedRecordDatabase(context);
        }
        PendedRecordDatabase retval = instance;
        return retval;
    }

    /**
     * Constructor for singleton pattern.
     * @param context Android application context.
     */
    protected PendedRecordDatabase(final Context context) {
        // The helper does not open anything here. The file and table are created on the first
        // getReadableDatabase or getWritableDatabase call.
        helper = new PendedRecordDatabaseOpenHelper(context);
    }

    /**
     * The class to establish a contract between SQLite table and Java Object.
     */
    private static class PendedRecordDatabaseOpenHelper extends SQLiteOpenHelper {
        /**
         * Constructor.
         * @param context Android application context.
         */
        public PendedRecordDatabaseOpenHelper(final Context context) {
            // This table has its own file and its own version, apart from the property tables, so
            // the two schemas are versioned independently.
            super(context, "pendedrecord.db", null, DB_VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            // The unique key is (DATASTOREID, TARGETID, PENDREASON) and leaves out SOURCEID. One
            // target can be pended only once per reason, while one source may map to several
            // targets. Any change here needs DB_VERSION raised and onUpgrade filled in, since
            // onCreate does not run on an existing file.
            String STATEMENT =
                    "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (DATASTOREID INTEGER NOT NULL,"
                    + FIELD_TARGETID + " TEXT NOT NULL,"
                    + FIELD_SOURCEID + " TEXT NOT NULL,"
                    + FIELD_PENDREASON + " INTEGER NOT NULL,UNIQUE (DATASTOREID," + FIELD_TARGETID
                    + "," + FIELD_PENDREASON + "));";
            db.execSQL(STATEMENT);
        }

        @Override
        public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            // At this time, nothing to do.
        }
    };

    /**
     * Insert a pended column information.
     * @param datastoreId Datastore ID.
     * @param sourceId Field ID on Application datas.
     * @param targetId Field ID on Collaboration Service datas.
     * @param pendedReason The reason code of this pended record.
     * @return "true" if insert data is succeeded. "false" if will be fail.
     */
    public boolean insert(final int datastoreId, final String sourceId, final String targetId,
            final int pendedReason) {
        // Each public method uses its own log id, and the same id is passed to enter and leave so
        // the two entries pair up.
        int logId = 0x3f0000;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }

        // The database is opened before validation, so it is opened even for arguments that are
        // then rejected.
        SQLiteDatabase db = this.helper.getWritableDatabase();
        boolean retval;
        // The table rejects a row whose target and reason already exist for this datastore, even
        // when the source differs, and insertInner then reports false.
        if (!this.isValidInsert(db, datastoreId, sourceId, targetId, pendedReason)) {
            retval = false;
        } else {
            retval = this.insertInner(db, datastoreId, sourceId, targetId, pendedReason);
        }

        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0, Boolean.toString(retval));
        }
        return retval;
    }

    /**
     * Insert pended record to SQLite table. Before this, call isValid insert method.
     * @param db SQLiteDatabase instance to access table.
     * @param datastoreId Datastore ID.
     * @param sourceId Field ID on Application datas.
     * @param targetId Field ID on Collaboration Service datas.
     * @param pendedReason The reason code of this pended record.
     * @return "true" if insert data is succeeded. "false" if will be fail.
     */
    private boolean insertInner(final SQLiteDatabase db, final int datastoreId, final String sourceId, final String targetId, final int pendedReason) {
        ContentValues values = this.createContentValues(datastoreId, sourceId, targetId, pendedReason);
        // SQLiteDatabase.insert returns -1 instead of throwing when the row is rejected, including
        // by the unique constraint.
        long id = db.insert("pendedrecord", null, values);
        boolean retval = id != -1L;
        return retval;
    }

    /**
     * Check valid status to insert data.
     * @param db SQLiteDatabase instance to access table.
     * @param datastoreId Datastore ID.
     * @param sourceId Field ID on Application datas.
     * @param targetId Field ID on Collaboration Service datas.
     * @param pendedReason The reason code of this pended record.
     * @return "true" if arguments can be available for db operation. "false" or anothers.
     */
    private boolean isValidInsert(final SQLiteDatabase db, final int datastoreId, final String sourceId, final String targetId, final int pendedReason) {
        // Each check logs only when LogUtility allows it but rejects either way, and the first
        // failing check wins.
        if (db == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "insert: db is null.");
            }
            return false;
        }
        if (sourceId == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "insert: sourceId is null.");
            }
            return false;
        }
        if (targetId == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "insert: targetId is null.");
            }
            return false;
        }
        if (!this.checkPendedReason(pendedReason)) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "insert: pendedReason is unknown." + pendedReason);
            }
            return false;
        }
        return true;
    }

    /**
     * Create a table map object to insert data into pended record table.
     * @param datastoreId Datastore ID.
     * @param sourceId Field ID on Application datas.
     * @param targetId Field ID on Collaboration Service datas.
     * @param pendedReason The reason code of this pended record.
     * @return ContentValues instance used when insert action is executed. Table map object.
     */
    private ContentValues createContentValues(final int datastoreId, final String sourceId, final String targetId, final int pendedReason) {
        ContentValues values = new ContentValues();
        values.put(FIELD_DATASTOREID, datastoreId);
        values.put(FIELD_SOURCEID, sourceId);
        values.put(FIELD_TARGETID, targetId);
        values.put(FIELD_PENDREASON, pendedReason);

        return values;
    }

    /**
     * Delete a pended column information.
     * @param datastoreId Datastore ID.
     * @param sourceId Field ID on Application datas.
     * @param targetId Field ID on Collaboration Service datas.
     * @param pendedReason The reason code of this pended record.
     * @return "true" if delete data is succeeded. "false" if will be fail.
     */
    public boolean delete(final int datastoreId, final String sourceId, final String targetId, final int pendedReason) {
        int logId = 0x3f0001;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }

        SQLiteDatabase db = this.helper.getWritableDatabase();
        boolean retval;
        if (!this.isValidDelete(db, datastoreId, sourceId, targetId, pendedReason)) {
            retval = false;
        } else {
            retval = this.deleteInner(db, datastoreId, sourceId, targetId, pendedReason);
        }

        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0, Boolean.toString(retval));
        }
        return retval;
    }

    /**
     * Delete pended record data on SQL table. Before this, call isValidDelete method.
     * @param db SQLiteDatabase instance to access table.
     * @param datastoreId Datastore ID.
     * @param sourceId Field ID on Application datas.
     * @param targetId Field ID on Collaboration Service datas.
     * @param pendedReason The reason code of this pended record.
     * @return "true" if delete data is succeeded. "false" if will be fail.
     */
    private boolean deleteInner(final SQLiteDatabase db, final int datastoreId, final String sourceId, final String targetId, final int pendedReason) {
        // All four columns must match, so a row with the same target and reason but another source
        // is left in place.
        String DELETE_WHERECLAUSE = FIELD_DATASTOREID + " = ? AND " + FIELD_TARGETID + " = ? AND " + FIELD_SOURCEID + " = ? AND " + FIELD_PENDREASON + " = ?";
        // The order of whereArgs must follow the placeholders: datastore, target, source, reason,
        // with the integers passed as text.
        String[] whereArgs = new String[] { Integer.toString(datastoreId), targetId, sourceId, Integer.toString(pendedReason) };
        int count = db.delete("pendedrecord", DELETE_WHERECLAUSE, whereArgs);
        // delete returns the number of rows removed, which is never negative, so this is true
        // whenever the call returns, also when no row matched.
        boolean retval = count > -1;
        return retval;
    }

    /**
     * Check status to delete pended record from table.
     * @param db SQLiteDatabase instance to access table.
     * @param datastoreId Datastore ID.
     * @param sourceId Field ID on Application datas.
     * @param targetId Field ID on Collaboration Service datas.
     * @param pendedReason The reason code of this pended record.
     * @return "true" if arguments can be available for db operation. "false" or anothers.
     */
    private boolean isValidDelete(final SQLiteDatabase db, final int datastoreId, final String sourceId, final String targetId, final int pendedReason) {
        if (db == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "delete: db is null.");
            }
            return false;
        }
        if (sourceId == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "delete: sourceId is null.");
            }
            return false;
        }
        if (targetId == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "delete: targetId is null.");
            }
            return false;
        }
        // A row stored with a reason outside 0 to 3 cannot be removed through this method, but
        // deleteAllByDatastoreId does not check the reason.
        if (!this.checkPendedReason(pendedReason)) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "delete: pendedReason is unknown." + pendedReason);
            }
            return false;
        }
        return true;
    }

    /**
     * Retrieve a targetId from pended record has a target field ID for Collaboration service side.
     * @param datastoreId Datastore ID.
     * @param sourceId Field ID on Application datas.
     * @param pendedReason The reason code of this pended record.
     * @return The target ID to retrieve a pended record. null if a pended record has not been found.
     */
    public String getTargetId(final int datastoreId, final String sourceId, final int pendedReason) {
        int logId = 0x3f0002;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        SQLiteDatabase db = this.helper.getReadableDatabase();
        String retval;
        if (!this.isValidGetTargetId(db, datastoreId, sourceId, pendedReason)) {
            retval = null;
        } else {
            retval = this.getTargetIdInner(db, datastoreId, sourceId, pendedReason);
        }

        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0, retval);
        }
        return retval;
    }

    /**
     * Retrieve target id from pended record table. Before this, call isValidGetTargetId method.
     * @param db SQLiteDatabase instance to access table.
     * @param datastoreId Datastore ID.
     * @param sourceId Field ID on Application datas.
     * @param pendedReason The reason code of this pended record.
     * @return The target ID to retrieve a pended record. null if a pended record has not been found.
     */
    private String getTargetIdInner(final SQLiteDatabase db, final int datastoreId, final String sourceId, final int pendedReason) {
        String[] columns = new String[] {FIELD_TARGETID};
        // Lookup is by source and reason, which the unique key does not cover. For example, (1,
        // targetA, src, 0) and (1, targetB, src, 0) can both exist, and with no ORDER BY it is not
        // defined which target comes back.
        String GET_TARGETID_SELECTION = FIELD_DATASTOREID + " = ? AND " + FIELD_SOURCEID + " = ? AND " + FIELD_PENDREASON + " = ?";
        String[] selectionArgs = new String[] { Integer.toString(datastoreId), sourceId, Integer.toString(pendedReason) };
        Cursor cursor = db.query(TABLE_NAME, columns, GET_TARGETID_SELECTION, selectionArgs, null, null, null);
        String retval = null;

        if (cursor != null) {
            // An empty result leaves retval null, the same as a rejected argument in getTargetId,
            // so callers cannot tell the two apart.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                int index = cursor.getColumnIndex(FIELD_TARGETID);
                // getColumnIndex returns -1 for a column not in the result, so this guards against
                // a mismatch with the columns array.
                if (index > -1) {
                    retval = cursor.getString(index);
                }
            }
            // The cursor is closed on every path that got one, including an empty result.
            cursor.close();
        }
        return retval;
    }

    /**
     * Check status to get target id with no exception from db.
     * @param db SQLiteDatabase instance to access table.
     * @param datastoreId Datastore ID.
     * @param sourceId Field ID on Application datas.
     * @param pendedReason The reason code of this pended record.
     * @return "true" if arguments can be available for db operation. "false" or anothers.
     */
    private boolean isValidGetTargetId(final SQLiteDatabase db, final int datastoreId, final String sourceId, final int pendedReason) {
        if (db == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "getTargetId: db is null.");
            }
            return false;
        }
        // Unlike insert and delete, no target id is needed here because it is the value being
        // looked up.
        if (sourceId == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "getTargetId: sourceId is null.");
            }
            return false;
        }
        if (!this.checkPendedReason(pendedReason)) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "getTargetId: pendedReason is unknown." + pendedReason);
            }
            return false;
        }
        return true;
    }

    /**
     * Check pended reason code is valid or not.
     * @param pendedReason The reason code of this pended record.
     * @return "true" if reason code is known and valid. "false" if given reason code is not correct.
     */
    private boolean checkPendedReason(final int pendedReason) {
        // Only codes 0 to 3 are accepted by insert, delete and getTargetId. list, containsTargetId
        // and hasRecords do not look at the reason, so they see whatever is stored.
        boolean retval;
        switch (pendedReason) {
            case 0:
            case 1:
            case 2:
            case 3:
                retval = true;
                break;
            default:
                retval = false;
        }
        return retval;
    }

    /**
     * List up known pended records.
     * @param datastoreId Datastore ID.
     * @param startIndex Array index to retrieve.
     * @param count Data count to retrieve.
     * @param outList Output list store datas.
     * @return "true" if dataset retrieving is success. "false" if will be fail.
     */
    public boolean list(final int datastoreId, final int startIndex, final int count, final List<PendedRecordState> outList) {
        int logId = 0x3f0003;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }

        SQLiteDatabase db = this.helper.getReadableDatabase();
        boolean retval;
        // A negative count is allowed and means no upper limit, as handled in listInner. Results
        // are appended, so outList keeps any entries it already had.
        if (!this.isValidList(db, datastoreId, startIndex, count, outList)) {
            retval = false;
        } else {
            retval = this.listInner(db, datastoreId, startIndex, count, outList);
        }

        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0, Boolean.toString(retval));
        }
        return retval;
    }

    /**
     * Check status for list up all pended records with no exception from db.
     * @param db SQLiteDatabase instance to access table.
     * @param datastoreId Datastore ID.
     * @param startIndex Array index.
     * @param count Data count.
     * @param outList List to add pended record objects.
     * @return "true" if arguments can be available for db operation. "false" or anothers.
     */
    private boolean isValidList(final SQLiteDatabase db, final int datastoreId, final int startIndex, final int count, final List<PendedRecordState> outList) {
        boolean retval;
        if (db == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "list: db is null.");
            }
            retval = false;
        } else if (startIndex < 0) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "list: startIndex is a negative number.");
            }
            retval = false;
        } else if (outList == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "list: outList is null.");
            }
            retval = false;
        } else {
            retval = true;
        }
        return retval;
    }

    /**
     * List up pended records from SQL table. Before this, check status wtih isValidList method.
     * @param db SQLiteDatabase instance to access table.
     * @param datastoreId Datastore ID.
     * @param startIndex Array index.
     * @param count Data count.
     * @param outList List to add pended record objects.
     * @return "true" if dataset retrieving is success. "false" if will be fail.
     */
    private boolean listInner(final SQLiteDatabase db, final int datastoreId, final int startIndex, final int count, final List<PendedRecordState> outList) {
        String selection = FIELD_DATASTOREID + " = ?";
        String[] selectionArgs = new String[] { Integer.toString(datastoreId) };
        // Sorting by source and then reason gives repeatable pages across calls. Rows that share
        // both source and reason but differ in target have no defined order among themselves.
        String orderBy = FIELD_SOURCEID + " ASC, " + FIELD_PENDREASON + " ASC";
        Cursor cursor = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, orderBy);

        boolean retval;
        if (cursor != null) {
            // Example with 10 matching rows: startIndex 3 and count 5 give readCount 7 after the
            // skip, capped to 5, so rows 3 to 7 are added. With startIndex 10 the move goes past
            // the last row, move returns false, and nothing is added.
            int readCount = cursor.getCount();
            // On an empty result moveToFirst fails, readCount is 0 and the loop never runs.
            cursor.moveToFirst();
            if (startIndex > 0) {
                // move is relative to row 0 set just above, so it lands on row startIndex.
                if (cursor.move(startIndex)) {
                    readCount = readCount - startIndex;
                } else {
                    // Start index is past the last record.
                    readCount = 0;
                }
            }
            // A count of 0 reads nothing, and any negative count leaves readCount as all remaining
            // rows.
            if (count > -1) {
                if (readCount > count) {
                    readCount = count;
                }
            }

            for (int i = 0; i < readCount; i++) {
                PendedRecordState state = this.readPendedRecordState(cursor);
                if (state != null) {
                    outList.add(state);
                }
                // The loop stops early if the cursor runs out before readCount rows, so a count
                // larger than the rest is handled.
                if (!cursor.moveToNext()) {
                    break;
                }
            }
            cursor.close();
            retval = true;
        } else {
            // Only a null cursor yields false; an empty page still returns true.
            retval = false;
        }

        return retval;
    }

    /**
     * Retrieve pended record object from the current cursor row.
     * @param cursor Cursor to retrieve table data.
     * @return Pended record object.
     */
    private PendedRecordState readPendedRecordState(final Cursor cursor) {
        PendedRecordState retval;

        // This needs a cursor that selected all four columns, as the list query does by passing
        // null for columns. getColumnIndex returns -1 for any missing one.
        int datastoreIdIndex = cursor.getColumnIndex(FIELD_DATASTOREID);
        int sourceIdIndex = cursor.getColumnIndex(FIELD_SOURCEID);
        int targetIdIndex = cursor.getColumnIndex(FIELD_TARGETID);
        int pendReasonIndex = cursor.getColumnIndex(FIELD_PENDREASON);

        // Only the current row is read; moving the cursor is left to the caller.
        int datastoreId = cursor.getInt(datastoreIdIndex);
        String sourceId = cursor.getString(sourceIdIndex);
        String targetId = cursor.getString(targetIdIndex);
        int pendReason = cursor.getInt(pendReasonIndex);

        retval = new PendedRecordState(datastoreId, sourceId, targetId, pendReason);

        return retval;
    }

    /**
     * Check the given target id is contained in table or not.
     * @param datastoreId Datastore ID.
     * @param targetId Target field ID for Collaboration Service.
     * @return "true" if target id containing as pended record has already exists.
     * "false" if  target id can not found.
     */
    public boolean containsTargetId(final int datastoreId, final String targetId) {
        // check exist target id.
        int logId = 0x3f0004;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }

        SQLiteDatabase db = this.helper.getReadableDatabase();
        boolean retval;

        // A target pended under any reason code makes this true.
        if (!this.isValidContainsTargetId(db, datastoreId, targetId)) {
            retval = false;
        } else {
            retval = this.containsTargetIdInner(db, datastoreId, targetId);
        }

        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0, Boolean.toString(retval));
        }
        return retval;
    }

    /**
     * Check boolean status to check target id contains or not using database APIs.
     * @param db SQLiteDatabase instance to access table.
     * @param datastoreId Datastore ID.
     * @param targetId Target field ID for Collaboration Service.
     * @return "true" if arguments can be available for db operation. "false" or anothers.
     */
    private boolean isValidContainsTargetId(final SQLiteDatabase db, final int datastoreId, final String targetId) {
        boolean retval;
        if (db == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "containsTargetId: db is null.");
            }
            retval = false;
        } else if (targetId == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "containsTargetId: targetId is null.");
            }
            retval = false;
        } else {
            retval = true;
        }
        return retval;
    }

    /**
     * Check target id in table using db API. Before this, call isValidContainsTargetId method.
     * @param db SQLiteDatabase instance to access table.
     * @param datastoreId Datastore ID.
     * @param targetId Target field ID for Collaboration Service.
     * @return "true" if target id containing as pended record has already exists.
     * "false" if  target id can not found.
     */
    private boolean containsTargetIdInner(final SQLiteDatabase db, final int datastoreId, final String targetId) {
        // Any row for the target in this datastore matches, whatever its source or reason. Only
        // the row count is used, so the single requested column does not matter.
        String[] columns = new String[] {FIELD_PENDREASON};
        String selection = FIELD_DATASTOREID + " = ? AND " + FIELD_TARGETID + " = ?";
        String[] selectionArgs = new String[] { Integer.toString(datastoreId), targetId };
        Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);

        boolean retval;
        if (cursor != null) {
            retval = cursor.getCount() > 0;
            cursor.close();
        } else {
            retval = false;
        }
        return retval;
    }

    /**
     * Check records for given datastore ID exist or not.
     * @param datastoreId Datastore ID.
     * @return "true" if records for the datastore exist. "false" if none or on failure.
     */
    public boolean hasRecords(final int datastoreId) {
        int logId = 0x3f0005;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }

        SQLiteDatabase db = this.helper.getReadableDatabase();
        boolean retval;
        // Any datastore id is accepted, and only a null database makes this false before querying.
        if (!this.isValidHasRecords(db, datastoreId)) {
            retval = false;
        } else {
            retval = this.hasRecordsInner(db, datastoreId);
        }

        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0, Boolean.toString(retval));
        }
        return retval;
    }

    /**
     * Check boolean status for query pended records in table.
     * @param db SQLiteDatabase instance to access table.
     * @param datastoreId Datastore ID.
     * @return "true" if arguments can be available for db operation. "false" or anothers.
     */
    private boolean isValidHasRecords(final SQLiteDatabase db, final int datastoreId) {
        boolean retval;
        if (db == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "hasRecords: db is null.");
            }
            retval = false;
        } else {
            retval = true;
        }
        return retval;
    }

    /**
     * Check pended records by using db API. Before this, call isValidHasRecords method.
     * @param db SQLiteDatabase instance to access table.
     * @param datastoreId Datastore ID.
     * @return "true" if records for the datastore exist. "false" if none or on failure.
     */
    private boolean hasRecordsInner(final SQLiteDatabase db, final int datastoreId) {
        String[] columns = new String[] {FIELD_TARGETID};
        String selection = FIELD_DATASTOREID + " = ?";
        String[] selectionArgs = new String[] { Integer.toString(datastoreId) };
        // Any row of the datastore counts, whatever its reason code.
        Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);

        boolean retval;
        if (cursor != null) {
            retval = cursor.getCount() > 0;
            cursor.close();
        } else {
            retval = false;
        }
        return retval;
    }

    /**
     * Delete all records for given datastoreId.
     * @param datastoreId Datastore ID.
     * @return "true" if delete data is succeeded. "false" if will be fail.
     */
    public boolean deleteAllByDatastoreId(final int datastoreId) {
        int logId = 0x3f0006;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }

        // This removes every pended record of the datastore in one statement, regardless of
        // source, target or reason.
        SQLiteDatabase db = this.helper.getWritableDatabase();
        boolean retval;
        if (!this.isValidDeleteAllByDatastoreId(db, datastoreId)) {
            retval = false;
        } else {
            retval = this.deleteAllByDatastoreIdInner(db, datastoreId);
        }

        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0, Boolean.toString(retval));
        }
        return retval;
    }

    /**
     * Check boolean status for deletate pended records in table.
     * @param db SQLiteDatabase instance to access table.
     * @param datastoreId Datastore ID.
     * @return "true" if arguments can be available for db operation. "false" or anothers.
     */
    private boolean isValidDeleteAllByDatastoreId(final SQLiteDatabase db, final int datastoreId) {
        boolean retval;
        if (db == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "deleteAllByDatastoreId: db is null.");
            }
            retval = false;
        } else {
            retval = true;
        }
        return retval;
    }

    /**
     * Delete pended record data on SQL table.
     * @param db SQLiteDatabase instance to access table.
     * @param datastoreId Datastore ID.
     * @return Database operating status code.
     * "true" if delete data is succeeded. The number of deleted records could be 0.
     */
    private boolean deleteAllByDatastoreIdInner(final SQLiteDatabase db, final int datastoreId) {
        String DELETE_WHERECLAUSE = FIELD_DATASTOREID + " = ?";
        String[] whereArgs = new String[] { Integer.toString(datastoreId) };
        int count = db.delete(TABLE_NAME, DELETE_WHERECLAUSE, whereArgs);
        // This is always true once delete returns, since the count is never negative, and deleting
        // zero rows counts as success.
        boolean retval = count > -1;
        return retval;
    }

    /**
     * Reset internal table data.
     * @return "true" if target table is reset. "false" if failed.
     */
    public boolean resetData() {
        int logId = 0x3f0007;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        // The work is passed to Utility.resetData with this helper and table name, and its result
        // is returned unchanged.
        boolean retval = Utility.resetData(this.helper, TABLE_NAME);
        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0, Boolean.toString(retval));
        }

        return retval;
    }
}
