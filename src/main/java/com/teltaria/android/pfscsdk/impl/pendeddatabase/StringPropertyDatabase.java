/*
 * Stores string properties in one SQLite table, one row per data store id, record id and key, with
 * a nullable text value. Each public operation logs entry, opens the database through the shared
 * SQLiteOpenHelper, and runs a validation helper that rejects a null database or a null required
 * argument. Only if that passes does it run the inner SQL helper. The boolean result is logged on
 * leaving and returned. Writes insert or update one row, reads fill a ContentValues with every key
 * and value of a record, and deletes remove a whole record or everything under one data store id.
 */
package com.teltaria.android.pfscsdk.impl.pendeddatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.Utility;

class StringPropertyDatabase implements PropertyDatabase<String> {

    private static final String TABLE_NAME = "stringproperty";

    /**
     * Column names. The UNIQUE constraint over the first three means one DATASTOREID, ID and KEY
     * triple matches at most one row.
     */
    private static final String FIELD_DATASTOREID = "DATASTOREID";
    private static final String FIELD_ID = "ID";
    private static final String FIELD_KEY = "KEY";
    private static final String FIELD_VALUE = "VALUE";

    /**
     * Shared instance, set by the first getInstance call that passes a non-null helper.
     */
    private static StringPropertyDatabase instance = null;
    public static final String CREATE_STATEMENT;

    static {
        // Built once when the class loads. The finished text is CREATE TABLE IF NOT EXISTS
        // stringproperty (DATASTOREID INTEGER NOT NULL,ID TEXT NOT NULL,KEY TEXT NOT NULL,VALUE
        // TEXT,UNIQUE (DATASTOREID,ID,KEY)); and IF NOT EXISTS lets it run again on an existing
        // table without error.
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE IF NOT EXISTS ").append(TABLE_NAME).append(" (");
        sql.append(FIELD_DATASTOREID + " INTEGER NOT NULL,");
        sql.append(FIELD_ID + " TEXT NOT NULL,");
        sql.append(FIELD_KEY + " TEXT NOT NULL,");
        // VALUE has no NOT NULL, so a null value can be stored and is read back as null.
        sql.append(FIELD_VALUE + " TEXT,");
        sql.append("UNIQUE (" + FIELD_DATASTOREID +  "," + FIELD_ID + "," + FIELD_KEY + "));");
        CREATE_STATEMENT = sql.toString();
    }

    /**
     * Each public method asks this helper for a readable or writable database on every call.
     */
    private SQLiteOpenHelper helper;

    /**
     * A null helper never creates the instance, so the result stays null until some call passes a
     * non-null helper. After that the first helper stays in use and any later helper argument is
     * ignored.
     */
    public static StringPropertyDatabase getInstance(SQLiteOpenHelper helper) {
        if (helper != null) {
            if (instance == null) {
                instance = new StringPropertyDatabase(helper);
            }
        }
        return instance;
    }

    /**
     * Constructor.
     */
    protected StringPropertyDatabase(SQLiteOpenHelper helper) {

        this.helper = helper;

    }

    @Override
    public boolean insertOrUpdate(int datastoreId, String recordId, String key, String value) {

        final int METHOD_ID = 0x00470000;

        if (LogUtility.isLoggable()) {
            LogUtility.enter(METHOD_ID);
        }

        // getWritableDatabase may create or upgrade the database file on first use.
        SQLiteDatabase db = helper.getWritableDatabase();

        boolean retval = false;

        // Existence is checked first because the UNIQUE constraint would make a plain insert of an
        // existing triple fail. For example, a second call with (1, "r1", "color", "red") updates
        // the row made by the first call instead of inserting another.
        if (isValidInserOrUpdate(db, datastoreId, recordId, key, value)) {

            if (hasRecord(db, datastoreId, recordId, key)) {

                retval = update(db, datastoreId, recordId, key, value);

            } else {

                retval = insert(db, datastoreId, recordId, key, value);

            }

        }

        if (LogUtility.isLoggable()) {
            LogUtility.leave(METHOD_ID, 0, Boolean.toString(retval));
        }

        return retval;

    }

    /**
     * Returns false, with a warning, for the first of these it finds: a null database, a null
     * recordId, a null key. datastoreId and value are not checked, so any int and a null value
     * pass.
     */
    private boolean isValidInserOrUpdate(SQLiteDatabase db, int datastoreId, String recordId, String key, String value) {

        boolean retval = true;

        if (db == null) {

            retval = false;

            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "insertOrUpdate: db is null.");
            }

        } else if (recordId == null) {

            retval = false;

            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "insertOrUpdate: recordId is null.");
            }

        } else if (key == null) {

            retval = false;

            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "insertOrUpdate: key is null.");
            }

        }

        return retval;

    }

    private boolean hasRecord(SQLiteDatabase db, int datastoreId, String recordId, String key) {

        // Only the row count matters here; VALUE is selected just to give the query a column list.
        String[] columns = new String[] { FIELD_VALUE };

        String selection = FIELD_DATASTOREID + " = ? AND "
                + FIELD_ID + " = ? AND "
                + FIELD_KEY + " = ?";
        // datastoreId is bound as text like the other arguments, for example 7 becomes "7".
        String[] selectionArgs = new String[] { Integer.toString(datastoreId), recordId, key };

        Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);

        boolean retval = false;

        if (cursor != null) {

            // True for one or more matching rows; a null cursor counts as no row.
            retval = (cursor.getCount() > 0);
            cursor.close();

        }

        return retval;

    }

    /**
     * Overwrites only VALUE in the row matching all three ids. Returns true when at least one row
     * changed and false when none matched.
     */
    private boolean update(SQLiteDatabase db, int datastoreId, String recordId, String key, String value) {

        String whereClause = FIELD_DATASTOREID + " = ? AND "
                + FIELD_ID + " = ? AND "
                + FIELD_KEY + " = ?";
        String[] whereArgs = new String[] {
                Integer.toString(datastoreId),
                recordId,
                key
        };

        ContentValues values = new ContentValues();
        values.put(FIELD_VALUE, value);

        int count = -1;
        count = db.update(TABLE_NAME, values, whereClause, whereArgs);

        boolean retval = false;
        if (count > 0) {
            retval = true;
        }

        return retval;

    }

    /**
     * SQLiteDatabase.insert returns -1 on failure, such as a constraint violation, so any other
     * row id counts as success.
     */
    private boolean insert(SQLiteDatabase db, int datastoreId, String recordId, String key, String value) {
        ContentValues values = createContentValues(datastoreId, recordId, key, value);

        long _id = -1;
        _id = db.insert(TABLE_NAME, null, values);

        boolean retval = false;
        if (_id != -1) {
            retval = true;
        }

        return retval;
    }

    private ContentValues createContentValues(int datastoreId, String recordId, String key, String value) {
        ContentValues values = new ContentValues();

        values.put(FIELD_DATASTOREID, datastoreId);
        values.put(FIELD_ID, recordId);
        values.put(FIELD_KEY, key);
        // A null value is put as a null entry, which is written as SQL NULL in VALUE.
        values.put(FIELD_VALUE, value);

        return values;
    }

    /**
     * Removes every key row of one record under one data store id, with the same logging and
     * validation pattern as insertOrUpdate.
     */
    @Override
    public boolean deleteAll(int datastoreId, String recordId) {

        final int METHOD_ID = 0x00470001;

        if (LogUtility.isLoggable()) {
            LogUtility.enter(METHOD_ID);
        }

        SQLiteDatabase db = helper.getWritableDatabase();

        boolean retval = false;

        if (isValidDeleteAll(db, datastoreId, recordId)) {

            retval = deleteAllInner(db, datastoreId, recordId);

        }

        if (LogUtility.isLoggable()) {
            LogUtility.leave(METHOD_ID, 0, Boolean.toString(retval));
        }

        return retval;

    }

    /**
     * Rejects a null database or a null recordId, warning about the first one found; any
     * datastoreId passes.
     */
    private boolean isValidDeleteAll(SQLiteDatabase db, int datastoreId, String recordId) {
        boolean retval = true;

        if (db == null) {

            retval = false;

            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "deleteAll: db is null.");
            }

        } else if (recordId == null) {

            retval = false;

            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "deleteAll: recordId is null.");
            }

        }

        return retval;
    }

    private boolean deleteAllInner(SQLiteDatabase db, int datastoreId, String recordId) {

        String whereClause = FIELD_DATASTOREID + " = ? AND "
                + FIELD_ID + " = ?";
        String[] whereArgs = new String[] {
                Integer.toString(datastoreId),
                recordId
        };

        int count = -1;
        count = db.delete(TABLE_NAME, whereClause, whereArgs);

        boolean retval = false;
        // delete returns the number of removed rows, so any count of zero or more is success. A
        // record that has no rows still yields true.
        if (count > -1) {

            retval = true;

        }

        return retval;

    }

    /**
     * Uses a readable database. It adds every key and value of the record to the caller's
     * outValues, overwriting entries with the same keys and keeping all others.
     */
    @Override
    public boolean getValues(int datastoreId, String recordId, ContentValues outValues) {

        final int METHOD_ID = 0x00470002;

        if (LogUtility.isLoggable()) {
            LogUtility.enter(METHOD_ID);
        }

        SQLiteDatabase db = helper.getReadableDatabase();

        boolean retval = false;

        if (isValidGetValues(db, datastoreId, recordId, outValues)) {

            retval = getValuesInner(db, datastoreId, recordId, outValues);

        }

        if (LogUtility.isLoggable()) {
            LogUtility.leave(METHOD_ID, 0, Boolean.toString(retval));
        }

        return retval;

    }

    /**
     * Rejects a null database, recordId or outValues, checked in that order.
     */
    private boolean isValidGetValues(SQLiteDatabase db, int datastoreId, String recordId, ContentValues outValues) {

        boolean retval = true;

        if (db == null) {

            retval = false;

            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "deleteAll: db is null.");
            }

        } else if (recordId == null) {

            retval = false;

            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "deleteAll: recordId is null.");
            }

        } else if (outValues == null) {

            retval = false;

            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "deleteAll: outValues is null.");
            }

        }

        return retval;

    }

    private boolean getValuesInner(SQLiteDatabase db, int datastoreId, String recordId, ContentValues outValues) {

        String[] columns = new String[] { FIELD_KEY, FIELD_VALUE };

        String selection = FIELD_DATASTOREID + " = ? AND "
                + FIELD_ID + " = ?";
        String[] selectionArgs = new String[] { Integer.toString(datastoreId), recordId };

        Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);

        boolean retval = false;

        if (cursor != null) {

            getValuesFromCursor(cursor, outValues);
            cursor.close();

            // True whenever a cursor came back, even when the record has no rows and outValues is
            // left unchanged.
            retval = true;

        }

        return retval;

    }

    private void getValuesFromCursor(Cursor cursor, ContentValues outValues) {

        // moveToFirst is false on an empty cursor, so the loop body runs only when at least one
        // row exists.
        if (cursor.moveToFirst()) {

            do {

                // Indexes are looked up on every row. A -1 index from a missing column skips that
                // row instead of throwing.
                int keyIndex = cursor.getColumnIndex(FIELD_KEY);
                int valIndex = cursor.getColumnIndex(FIELD_VALUE);

                if (keyIndex > -1 && valIndex > -1) {

                    String key = cursor.getString(keyIndex);
                    String value = null;
                    // SQL NULL stays null in outValues instead of being read as text. KEY is
                    // unique per record, so each key is put only once.
                    if (!cursor.isNull(valIndex)) {

                        value =cursor.getString(valIndex);

                    }
                    outValues.put(key, value);

                }

            } while (cursor.moveToNext());

        }

    }

    @Override
    public boolean hasValue(int datastoreId, String id) {

        return false;

    }

    /**
     * Removes every row of one data store id across all its records; only a null database is
     * rejected.
     */
    @Override
    public boolean deleteAllByDatastoreId(int datastoreId) {

        final int METHOD_ID = 0x00470005;

        if (LogUtility.isLoggable()) {
            LogUtility.enter(METHOD_ID);
        }

        SQLiteDatabase db = helper.getWritableDatabase();

        boolean retval = false;

        if (isValidDeleteAllByDatastoreId(db, datastoreId)) {

            retval = deleteAllByDatastoreIdInner(db, datastoreId);

        }

        if (LogUtility.isLoggable()) {
            LogUtility.leave(METHOD_ID, 0, Boolean.toString(retval));
        }

        return retval;

    }

    private boolean isValidDeleteAllByDatastoreId(SQLiteDatabase db, int datastoreId) {
        boolean retval = true;

        if (db == null) {

            retval = false;

            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "deleteAllByDatastoreId: db is null.");
            }

        }

        return retval;
    }

    private boolean deleteAllByDatastoreIdInner(SQLiteDatabase db, int datastoreId) {

        String whereClause = FIELD_DATASTOREID + " = ?";
        String[] whereArgs = new String[] {
                Integer.toString(datastoreId)
        };

        int count = -1;
        count = db.delete(TABLE_NAME, whereClause, whereArgs);

        boolean retval = false;
        // As in deleteAllInner, a count of zero still gives true.
        if (count > -1) {

            retval = true;

        }

        return retval;

    }

    @Override
    public boolean resetData() {

        final int METHOD_ID = 0x00470006;

        if (LogUtility.isLoggable()) {
            LogUtility.enter(METHOD_ID);
        }

        // Hands the whole reset of this table to Utility.resetData with the shared helper and the
        // table name, and returns its result unchanged.
        boolean retval = Utility.resetData(helper, TABLE_NAME);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(METHOD_ID, 0, Boolean.toString(retval));
        }

        return retval;

    }

}
