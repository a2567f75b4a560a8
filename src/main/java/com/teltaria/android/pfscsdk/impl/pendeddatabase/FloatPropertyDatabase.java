/*
 * Stores float-valued properties in one SQLite table, one row per datastore id, record id and key,
 * through a shared instance built from an SQLiteOpenHelper. Each public operation follows the same
 * path: log entry when logging is enabled, take a database handle from the helper, and run a
 * validator that rejects a null handle or null object arguments with a warning. It then calls a
 * private worker and logs the boolean result on leave. insertOrUpdate chooses between update and
 * insert by first querying for an existing row, and getValues copies every key and value of one
 * record into a caller's ContentValues. Nothing in this class runs CREATE_STATEMENT, so the table
 * must exist before any call.
 */
package com.teltaria.android.pfscsdk.impl.pendeddatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.Utility;

class FloatPropertyDatabase implements PropertyDatabase<Float> {
    private static final String TABLE_NAME = "floatproperty";
    private static final String FIELD_DATASTOREID = "DATASTOREID";
    private static final String FIELD_ID = "ID";
    private static final String FIELD_KEY = "KEY";
    private static final String FIELD_VALUE = "VALUE";
    /**
     * Table schema: the UNIQUE clause allows at most one row per datastore id, record id and key,
     * and VALUE has no NOT NULL, so a null Float is kept as SQL NULL. IF NOT EXISTS lets the
     * statement run against a database that already has the table without failing.
     */
    public static final String CREATE_STATEMENT =
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + FIELD_DATASTOREID + " INTEGER NOT NULL,"
            + FIELD_ID + " TEXT NOT NULL,"
            + FIELD_KEY + " TEXT NOT NULL,"
            + FIELD_VALUE + " REAL,"
            + "UNIQUE (" + FIELD_DATASTOREID + "," + FIELD_ID + "," + FIELD_KEY + ")"
            + ");";

    private static FloatPropertyDatabase instance;
    /**
     * Returns the one shared instance, creating it on the first call that passes a non-null
     * helper. A later call with a different helper still gets the instance bound to the first
     * helper, and calls made with null before any instance exists return null.
     */
    public static FloatPropertyDatabase getInstance(SQLiteOpenHelper helper)
    {
        //helper to be null means to be in inappropriate state
        if(null != helper && null == instance)
        {
            instance = new FloatPropertyDatabase(helper);
        }
        FloatPropertyDatabase retval;
        retval = instance;
        return retval;
    }

    /**
     * Source of the readable and writable handles, which each public method fetches again on every
     * call instead of keeping one here.
     */
    private SQLiteOpenHelper helper;
    protected FloatPropertyDatabase(SQLiteOpenHelper helper)
    {
        this.helper = helper;
    }

    /**
     * Writes one property and returns true when a row was inserted or changed. For example,
     * insertOrUpdate(3, "r1", "size", 1.5f) on an empty table finds no row and inserts one; the
     * same call with 2.5f then finds that row through hasRecord, and only its VALUE is rewritten.
     */
    public boolean insertOrUpdate(int datastoreId, String recordId, String key, Float value) {
        final int logId = 0x00460000;
        if(LogUtility.isLoggable())
        {
            LogUtility.enter(logId);
        }
        boolean retval;
        SQLiteDatabase db = helper.getWritableDatabase();
        // Validation runs before hasRecord, so a null recordId or key never reaches the query
        // arguments.
        if(!isValidInserOrUpdate(db, datastoreId, recordId, key, value))
        {
            retval = false;
        }
        else if(hasRecord(db, datastoreId, recordId, key))
        {
            retval = update(db, datastoreId, recordId, key, value);
        }
        else
        {
            retval = insert(db, datastoreId, recordId, key, value);
        }
        if(LogUtility.isLoggable())
        {
            LogUtility.leave(logId, 0, Boolean.toString(retval));
        }
        return retval;
    }

    /**
     * Only db, recordId and key are checked. datastoreId may be any int, including zero or a
     * negative number, and a null value passes and is written as NULL.
     */
    private boolean isValidInserOrUpdate(SQLiteDatabase db, int datastoreId, String recordId, String key, Float value)
    {
        boolean retval = true;
        if(null == db)
        {
            if(LogUtility.isLoggable())
            {
                Log.w("PFSCSDK", "insertOrUpdate: db is null.");
            }
            retval = false;
        }
        else if(null == recordId)
        {
            if(LogUtility.isLoggable())
            {
                Log.w("PFSCSDK", "insertOrUpdate: recordId is null.");
            }
            retval = false;
        }
        else if (null == key)
        {
            if(LogUtility.isLoggable())
            {
                Log.w("PFSCSDK", "insertOrUpdate: key is null.");
            }
            retval = false;
        }
        return retval;
    }

    /**
     * True when a row with all three identifiers exists; the cursor is read only for its row count
     * and is closed before returning. A null cursor counts as no row, which sends insertOrUpdate
     * to insert.
     */
    private boolean hasRecord(SQLiteDatabase db, int datastoreId, String recordId, String key)
    {
        boolean retval;
        String[] columns = new String[] {FIELD_VALUE};
        String selection = FIELD_DATASTOREID + " = ? AND " + FIELD_ID + " = ? AND " + FIELD_KEY + " = ?";
        String[] selectionArgs = new String[] {Integer.toString(datastoreId), recordId, key};
        Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
        if(null != cursor)
        {
            retval = cursor.getCount() > 0 ? true : false;
            cursor.close();
        }
        else
        {
            retval = false;
        }
        return retval;
    }

    /**
     * Rewrites only VALUE on the matching row; success means at least one row changed, which under
     * the UNIQUE constraint is exactly one.
     */
    private boolean update(SQLiteDatabase db, int datastoreId, String recordId, String key, Float value)
    {
        boolean retval;
        String whereClause = FIELD_DATASTOREID + " = ? AND " + FIELD_ID + " = ? AND " + FIELD_KEY + " = ?";
        String[] whereArgs = new String[] {Integer.toString(datastoreId), recordId, key};
        ContentValues values = new ContentValues();
        values.put(FIELD_VALUE, value);
        int count = db.update(TABLE_NAME, values, whereClause, whereArgs);
        retval = count > 0 ? true : false;
        return retval;
    }

    /**
     * SQLiteDatabase.insert returns -1 when the row cannot be written, for example on a constraint
     * conflict, so any other row id counts as success.
     */
    private boolean insert(SQLiteDatabase db, int datastoreId, String recordId, String key, Float value)
    {
        boolean retval;
        ContentValues values = createContentValues(datastoreId, recordId, key, value);
        long _id = db.insert(TABLE_NAME, null, values);
        retval = -1 != _id ? true : false;
        return retval;
    }

    /**
     * Builds a complete row for insert; update does not use it because the identifying columns
     * stay as they are.
     */
    private ContentValues createContentValues(int datastoreId, String recordId, String key, Float value)
    {
        ContentValues values = new ContentValues();
        values.put(FIELD_DATASTOREID, datastoreId);
        values.put(FIELD_ID, recordId);
        values.put(FIELD_KEY, key);
        values.put(FIELD_VALUE, value);
        return values;
    }

    /**
     * Deletes every key stored for one record of one datastore, with the same validate-then-work
     * flow and logging as the other public operations.
     */
    public boolean deleteAll(int datastoreId, String recordId) {
        final int logId = 0x00460001;
        if(LogUtility.isLoggable())
        {
            LogUtility.enter(logId);
        }
        boolean retval;
        SQLiteDatabase db = helper.getWritableDatabase();
        if(!isValidDeleteAll(db, datastoreId, recordId))
        {
            retval = false;
        }
        else
        {
            retval = deleteAllInner(db, datastoreId, recordId);
        }
        if(LogUtility.isLoggable())
        {
            LogUtility.leave(logId, 0, Boolean.toString(retval));
        }
        return retval;
    }

    private boolean isValidDeleteAll(SQLiteDatabase db, int datastoreId, String recordId)
    {
        boolean retval = true;
        if(null == db)
        {
            if(LogUtility.isLoggable())
            {
                Log.w("PFSCSDK", "deleteAll: db is null.");
            }
            retval = false;
        }
        else if(null == recordId)
        {
            if(LogUtility.isLoggable())
            {
                Log.w("PFSCSDK", "deleteAll: recordId is null.");
            }
            retval = false;
        }
        return retval;
    }

    private boolean deleteAllInner(SQLiteDatabase db, int datastoreId, String recordId)
    {
        boolean retval;
        // The key is left out of the filter, so all properties of the record are removed in one
        // statement, while rows of other datastores that share the record id stay.
        String whereClause = FIELD_DATASTOREID + " = ? AND " + FIELD_ID + " = ?";
        String[] whereArgs = new String[] {Integer.toString(datastoreId), recordId};
        int count = db.delete(TABLE_NAME, whereClause, whereArgs);
        retval = count > -1 ? true : false;
        return retval;
    }

    /**
     * Fills outValues with the record's key-to-Float pairs and returns true whenever the query
     * ran, even if the record has no rows. It returns false for a null db, recordId or outValues,
     * or a null cursor.
     */
    public boolean getValues(int datastoreId, String recordId, ContentValues outValues) {
        final int logId = 0x00460002;
        if(LogUtility.isLoggable())
        {
            LogUtility.enter(logId);
        }
        boolean retval;
        // A readable handle is enough because this path only queries.
        SQLiteDatabase db = helper.getReadableDatabase();
        if(!isValidGetValues(db, datastoreId, recordId, outValues))
        {
            retval = false;
        }
        else
        {
            retval = getValuesInner(db, datastoreId, recordId, outValues);
        }
        if(LogUtility.isLoggable())
        {
            LogUtility.leave(logId, 0, Boolean.toString(retval));
        }
        return retval;
    }

    private boolean isValidGetValues(SQLiteDatabase db, int datastoreId, String recordId, ContentValues outValues)
    {
        boolean retval = true;
        if(null == db)
        {
            if(LogUtility.isLoggable())
            {
                Log.w("PFSCSDK", "deleteAll: db is null.");
            }
            retval = false;
        }
        else if(null == recordId)
        {
            if(LogUtility.isLoggable())
            {
                Log.w("PFSCSDK", "deleteAll: recordId is null.");
            }
            retval = false;
        }
        else if(null == outValues)
        {
            if(LogUtility.isLoggable())
            {
                Log.w("PFSCSDK", "deleteAll: outValues is null.");
            }
            retval = false;
        }
        return retval;
    }

    private boolean getValuesInner(SQLiteDatabase db, int datastoreId, String recordId, ContentValues outValues)
    {
        boolean retval;
        String[] columns = new String[] {FIELD_KEY, FIELD_VALUE};
        String selection = FIELD_DATASTOREID + " = ? AND " + FIELD_ID + " = ?";
        String[] selectionArgs = new String[] {Integer.toString(datastoreId), recordId};
        Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
        if(null != cursor)
        {
            getValuesFromCursor(cursor, outValues);
            // The cursor is closed only after the copy, because values are read from it while the
            // rows are walked.
            cursor.close();
            retval = true;
        }
        else
        {
            retval = false;
        }
        return retval;
    }

    /**
     * Walks the rows starting from the first; on an empty result moveToFirst is false, so the body
     * never runs and outValues is left as it was. Each key is put into outValues, replacing any
     * entry of the same name the caller already had, and unrelated entries stay.
     */
    private void getValuesFromCursor(Cursor cursor, ContentValues outValues)
    {
        if(cursor.moveToFirst())
        {
            do {
                int column_key_index = cursor.getColumnIndex(FIELD_KEY);
                int column_value_index = cursor.getColumnIndex(FIELD_VALUE);
                //column index to be negative number means to be inappropriate state
                if(column_key_index > -1 && column_value_index > -1)
                {
                    String key = cursor.getString(column_key_index);
                    // isNull is checked first so a stored NULL comes back as a null Float instead
                    // of whatever number getFloat would return for it.
                    Float value = cursor.isNull(column_value_index) ? null : new Float(cursor.getFloat(column_value_index));
                    outValues.put(key, value);
                }
            }while(cursor.moveToNext());
        }
    }

    public boolean hasValue(int datastoreId, String id) {
        return false;
    }

    /**
     * Removes every row of one datastore across all record ids and keys. Only the handle is
     * validated, because an int datastore id cannot be null.
     */
    public boolean deleteAllByDatastoreId(int datastoreId) {
        final int logId = 0x00460005;
        if(LogUtility.isLoggable())
        {
            LogUtility.enter(logId);
        }
        boolean retval;
        SQLiteDatabase db = helper.getWritableDatabase();
        if(!isValidDeleteAllByDatastoreId(db, datastoreId))
        {
            retval = false;
        }
        else
        {
            retval = deleteAllByDatastoreIdInner(db, datastoreId);
        }
        if(LogUtility.isLoggable())
        {
            LogUtility.leave(logId, 0, Boolean.toString(retval));
        }
        return retval;
    }

    private boolean isValidDeleteAllByDatastoreId(SQLiteDatabase db, int datastoreId)
    {
        boolean retval = true;
        if(null == db)
        {
            if(LogUtility.isLoggable())
            {
                Log.w("PFSCSDK", "deleteAllByDatastoreId: db is null.");
            }
            retval = false;
        }
        return retval;
    }

    private boolean deleteAllByDatastoreIdInner(SQLiteDatabase db, int datastoreId)
    {
        boolean retval;
        String whereClause = FIELD_DATASTOREID + " = ?";
        String[] whereArgs = new String[] {Integer.toString(datastoreId)};
        int count = db.delete(TABLE_NAME, whereClause, whereArgs);
        retval = count > -1 ? true : false;
        return retval;
    }

    /**
     * Passes this class's helper and table name to Utility.resetData and returns its result
     * unchanged, wrapped in the same enter and leave logging.
     */
    public boolean resetData() {
        final int logId = 0x00460006;
        if(LogUtility.isLoggable())
        {
            LogUtility.enter(logId);
        }
        boolean retval = Utility.resetData(helper, TABLE_NAME);
        if(LogUtility.isLoggable())
        {
            LogUtility.leave(logId, 0, Boolean.toString(retval));
        }
        return retval;
    }
}
