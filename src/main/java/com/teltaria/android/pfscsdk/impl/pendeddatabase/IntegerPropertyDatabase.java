/*
 * Keeps integer-valued properties in an SQLite table keyed by datastore id, record id and key,
 * with the same layout as the float store except for an INTEGER value column that is read back
 * through getInt. A single instance is created from the first non-null SQLiteOpenHelper and then
 * reused. Public methods log entry, take a handle from the helper, validate it and the object
 * arguments, hand off to a private worker and log the boolean outcome. insertOrUpdate probes for
 * an existing row before it chooses update or insert, and getValues merges one record's rows into
 * a ContentValues the caller supplies. CREATE_STATEMENT is exposed but not run here, so the table
 * has to exist first.
 */
package com.teltaria.android.pfscsdk.impl.pendeddatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.Utility;

class IntegerPropertyDatabase implements PropertyDatabase<Integer> {
    private static final String TABLE_NAME = "integerproperty";
    private static final String FIELD_DATASTOREID = "DATASTOREID";
    private static final String FIELD_ID = "ID";
    private static final String FIELD_KEY = "KEY";
    private static final String FIELD_VALUE = "VALUE";
    /**
     * The UNIQUE clause over datastore id, record id and key keeps at most one value per property,
     * and VALUE may hold NULL for a null Integer.
     */
    public static final String CREATE_STATEMENT =
        "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
            + FIELD_DATASTOREID + " INTEGER NOT NULL,"
            + FIELD_ID + " TEXT NOT NULL,"
            + FIELD_KEY + " TEXT NOT NULL,"
            + FIELD_VALUE + " INTEGER,"
            + "UNIQUE (" + FIELD_DATASTOREID + "," + FIELD_ID + "," + FIELD_KEY + ")"
            + ");";

    private static IntegerPropertyDatabase instance;
    /**
     * Lazily builds the shared instance from the first non-null helper; until then a null helper
     * yields null, and any later helper argument is ignored.
     */
    public static IntegerPropertyDatabase getInstance(SQLiteOpenHelper helper)
    {
        if(null != helper && null == instance)
        {
            instance = new IntegerPropertyDatabase(helper);
        }
        IntegerPropertyDatabase retval;
        retval = instance;
        return retval;
    }

    /**
     * Handles are obtained from this helper on every public call, not cached in the object.
     */
    private SQLiteOpenHelper helper;
    protected IntegerPropertyDatabase(SQLiteOpenHelper helper)
    {
        this.helper = helper;
    }

    /**
     * Returns true when the property ends up written. For example, insertOrUpdate(1, "user",
     * "count", 7) inserts a new row; calling it again with 8 finds that row via hasRecord and
     * updates VALUE to 8, leaving the row count at one.
     */
    public boolean insertOrUpdate(int datastoreId, String recordId, String key, Integer value) {
        final int logId = 0x00410000;
        if(LogUtility.isLoggable())
        {
            LogUtility.enter(logId);
        }
        boolean retval;
        SQLiteDatabase db = helper.getWritableDatabase();
        // The null checks come first, so hasRecord is never given a null recordId or key as a
        // selection argument.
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
     * datastoreId is not range-checked and value may be null; only the handle, recordId and key
     * must be non-null.
     */
    private boolean isValidInserOrUpdate(SQLiteDatabase db, int datastoreId, String recordId, String key, Integer value)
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
     * Counts the rows matching all three identifiers and closes the cursor at once; a null cursor
     * is treated as no existing row.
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
     * Changes VALUE alone on the row matched by the three identifiers and reports success when the
     * affected count is above zero.
     */
    private boolean update(SQLiteDatabase db, int datastoreId, String recordId, String key, Integer value)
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
     * A row id of -1 from SQLiteDatabase.insert signals failure, for example a clash with the
     * UNIQUE constraint; anything else is success.
     */
    private boolean insert(SQLiteDatabase db, int datastoreId, String recordId, String key, Integer value)
    {
        boolean retval;
        ContentValues values = createContentValues(datastoreId, recordId, key, value);
        long _id = db.insert(TABLE_NAME, null, values);
        retval = -1 != _id ? true : false;
        return retval;
    }

    /**
     * Holds all four columns because a new row needs its identifiers as well as its value.
     */
    private ContentValues createContentValues(int datastoreId, String recordId, String key, Integer value)
    {
        ContentValues values = new ContentValues();
        values.put(FIELD_DATASTOREID, datastoreId);
        values.put(FIELD_ID, recordId);
        values.put(FIELD_KEY, key);
        values.put(FIELD_VALUE, value);
        return values;
    }

    /**
     * Removes all keys for one datastore and record id pair after the handle and recordId pass
     * validation.
     */
    public boolean deleteAll(int datastoreId, String recordId) {
        final int logId = 0x00410001;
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
        // Filtering without the key column deletes every property of the record in one statement.
        String whereClause = FIELD_DATASTOREID + " = ? AND " + FIELD_ID + " = ?";
        String[] whereArgs = new String[] {Integer.toString(datastoreId), recordId};
        int count = db.delete(TABLE_NAME, whereClause, whereArgs);
        retval = count > -1 ? true : false;
        return retval;
    }

    /**
     * Merges the record's key-to-Integer pairs into outValues; true means the query ran, including
     * when the record has no rows.
     */
    public boolean getValues(int datastoreId, String recordId, ContentValues outValues) {
        final int logId = 0x00410002;
        if(LogUtility.isLoggable())
        {
            LogUtility.enter(logId);
        }
        boolean retval;
        // Only queries follow, so a readable handle is requested.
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
            // Rows are copied before the cursor is closed, since getValuesFromCursor reads
            // straight from it.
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
     * Empty results leave outValues untouched because moveToFirst returns false; otherwise each
     * row's key overwrites any same-named entry the caller already had.
     */
    private void getValuesFromCursor(Cursor cursor, ContentValues outValues)
    {
        if(cursor.moveToFirst())
        {
            do {
                int column_key_index = cursor.getColumnIndex(FIELD_KEY);
                int column_value_index = cursor.getColumnIndex(FIELD_VALUE);
                if(column_key_index > -1 && column_value_index > -1)
                {
                    String key = cursor.getString(column_key_index);
                    // A NULL column is mapped to a null Integer rather than passed through getInt,
                    // which would produce a number for it.
                    Integer value = cursor.isNull(column_value_index) ? null : new Integer(cursor.getInt(column_value_index));
                    outValues.put(key, value);
                }
            }while(cursor.moveToNext());
        }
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


    public boolean hasValue(int datastoreId, String id) {
        return false;
    }
    /**
     * Clears every row of one datastore, whatever the record id or key; only the database handle
     * needs checking.
     */
    public boolean deleteAllByDatastoreId(int datastoreId) {
        final int logId = 0x00410005;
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
        // Filtering on the datastore id alone removes rows across all records of that datastore.
        String whereClause = FIELD_DATASTOREID + " = ?";
        String[] whereArgs = new String[] {Integer.toString(datastoreId)};
        int count = db.delete(TABLE_NAME, whereClause, whereArgs);
        retval = count > -1 ? true : false;
        return retval;
    }


    /**
     * Hands the helper and this table's name to Utility.resetData and returns its result, logged
     * on enter and leave.
     */
    public boolean resetData() {
        final int logId = 0x00410006;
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
