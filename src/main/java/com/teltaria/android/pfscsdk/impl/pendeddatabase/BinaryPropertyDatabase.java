package com.teltaria.android.pfscsdk.impl.pendeddatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.Utility;

/**
 * Stores byte-array properties in one SQLite table, one row per datastore id, record id and key.
 * Invalid arguments make a public method return false instead of throwing.
 */
class BinaryPropertyDatabase implements PropertyDatabase<byte[]> {

    private static final String TABLE_NAME = "binaryproperty";
    private static final String FIELD_DATASTOREID = "DATASTOREID";
    private static final String FIELD_ID = "ID";
    private static final String FIELD_KEY = "KEY";
    private static final String FIELD_VALUE = "VALUE";


    // Hold the reference of BinaryPropertyDatabase class to provide a single instance of this class (Singleton pattern).
    private static BinaryPropertyDatabase instance = null;

    // This is an instance of those class which extends SQLiteOpenHelper class.
    private SQLiteOpenHelper helper;


    /**
     * To get the BinaryPropertyDatabase instance.
     * @param helper An instance of SQLiteOpenHelper class which can handle actual database.
     * @return Return the BinaryPropertyDatabase instance.
     */
    public static BinaryPropertyDatabase getInstance(SQLiteOpenHelper helper) {

        // The first non-null helper fixes the instance, and helpers passed later are ignored. A
        // null helper before any instance exists makes this return null.
        if(helper != null && instance == null) {

            instance = new BinaryPropertyDatabase(helper);
        }

        return instance;
    }


    /**
     * Initialize the BinaryPropertyDatabase class.
     * @param helper An instance of those class which extends SQLiteOpenHelper class.
     */
    protected BinaryPropertyDatabase(SQLiteOpenHelper helper) {

        // The argument should not be null. It must be the instance of those class which extends SQLiteOpenHelper class.

        this.helper = helper;
    }


    /**
     * The UNIQUE triple allows at most one row per datastore id, record id and key. That is why
     * hasRecord can treat any positive count as "exists" and why update touches a single row. IF
     * NOT EXISTS makes running the statement again on an existing database a no-op. VALUE has no
     * NOT NULL, so a null byte array is stored as NULL.
     */
    public static String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME
            + " (" + FIELD_DATASTOREID + " INTEGER NOT NULL"
            + "," + FIELD_ID + " TEXT NOT NULL"
            + "," + FIELD_KEY + " TEXT NOT NULL"
            + "," + FIELD_VALUE + " BLOB"
            + ",UNIQUE (" + FIELD_DATASTOREID + "," + FIELD_ID + "," + FIELD_KEY + ")"
            + ");";


    /**
     * The upsert runs in two steps: check for the row, then update or insert. A null recordId or
     * key, or a null database, returns false without touching the table.
     */
    @Override
    public boolean insertOrUpdate(int datastoreId, String recordId, String key, byte[] value) {

        // Log Enter.
        //
        int logId = 4325376;
        if(LogUtility.isLoggable()) LogUtility.enter(logId);

        // Define a return value.
        //   Return true: success.
        //   Return false: fail.
        //
        boolean retval = false;

        // Retrieve the writable database.
        //
        SQLiteDatabase db = helper.getWritableDatabase();


        /*** Main process start. ***/

        if(isValidInserOrUpdate(db, datastoreId, recordId, key, value) == false) {

            // Return false because of invalid argument.
            //
            // In this case, log already indicate what parameter was invalid.
            //
            retval = false;
        }
        else if(hasRecord(db, datastoreId, recordId, key) == true) {

            // There is a record in the database. Update it.
            //
            retval = update(db, datastoreId, recordId, key, value);
        }
        else {

            // There is no record in the database. Change to insert mode.
            //
            retval = insert(db, datastoreId, recordId, key, value);
        }

        /*** Main process end. ***/


        // Log Leave.
        //
        if(LogUtility.isLoggable()) LogUtility.leave(logId, 0, Boolean.toString(retval));


        // Return the return value.
        //
        return retval;
    }

    /**
     * Only recordId and key are required; datastoreId accepts any int, including 0 and negative
     * values. The checks stop at the first failure, so only one warning is logged.
     */
    private boolean isValidInserOrUpdate(SQLiteDatabase db, int datastoreId, String recordId, String key, byte[] value) {

        // Check arguments.
        //
        boolean retval = true;

        /*** Parameter check start. ***/

        if(db == null) {

            // db == null. Cannot handle database.
            //
            if(LogUtility.isLoggable()) Log.w("PFSCSDK", "insertOrUpdate: db is null.");
            retval = false;
        }
        else if(recordId == null) {

            // recordId == null. Required field is missing.
            //
            if(LogUtility.isLoggable()) Log.w("PFSCSDK", "insertOrUpdate: recordId is null.");
            retval = false;
        }
        else if(key == null) {

            // key == null. Required field is missing.
            //
            if(LogUtility.isLoggable()) Log.w("PFSCSDK", "insertOrUpdate: key is null.");
            retval = false;
        }
        else {

            // value may be null. In that case the VALUE column is stored as NULL.
        }

        /*** Parameter check end. ***/


        return retval;
    }

    /**
     * Only the row count matters, and the fetched VALUE column is never read. A null cursor is
     * reported as "no record", which sends the caller to insert.
     */
    private boolean hasRecord(SQLiteDatabase db, int datastoreId, String recordId, String key) {

        // Check if there is a record which specified by recordId and key.
        //
        String column = FIELD_VALUE;    // Just find the existence in the database.
        String[] columns = { column };

        String selection = FIELD_DATASTOREID + " = ? AND " + FIELD_ID + " = ? AND " + FIELD_KEY + " = ?";
        // The arguments are bound as strings. SQLite applies the INTEGER column's numeric affinity
        // to the bound text, so "42" still matches a stored 42.
        String[] selectionArgs = { Integer.toString(datastoreId), recordId, key };

        String groupBy = null;
        String having = null;

        String orderBy = null;

        Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy);

        boolean retval = false;

        if(cursor != null) {

            retval = (cursor.getCount() > 0);
            cursor.close();
        }

        // Return the return value.
        //
        return retval;
    }

    /**
     * This changes only VALUE; the matched key columns stay as they are. It returns false when no
     * row matched, for example when the row was deleted after hasRecord saw it.
     */
    private boolean update(SQLiteDatabase db, int datastoreId, String recordId, String key, byte[] value) {

        // Define arguments for database.
        //
        String tableName = TABLE_NAME;
        String whereClause = FIELD_DATASTOREID + " = ? AND " + FIELD_ID + " = ? AND " + FIELD_KEY + " = ?";
        String[] whereArgs = { Integer.toString(datastoreId), recordId, key };

        ContentValues values = new ContentValues();

        // If there is a record in the table, the record is going to be updated.
        //
        values.put(FIELD_VALUE, value);


        // Execute the update query.
        //
        int count = db.update(tableName, values, whereClause, whereArgs);


        // Check the result.
        //
        boolean retval = (count > 0);


        // Return the return value.
        //
        return retval;
    }

    /**
     * If a row with the same triple exists anyway, the UNIQUE constraint makes the insert fail.
     * db.insert then returns -1, so this returns false.
     */
    private boolean insert(SQLiteDatabase db, int datastoreId, String recordId, String key, byte[] value) {

        // Retrieve the column values.
        //
        ContentValues values = createContentValues(datastoreId, recordId, key, value);


        // Execute the insert query.
        //
        String tableName = TABLE_NAME;
        // No hack column is needed because values always holds DATASTOREID, ID and KEY, so the
        // insert is never empty.
        String nullColumnHack = null;

        long _id = db.insert(tableName, nullColumnHack, values);


        // Check the result.
        //
        boolean retval = (_id != -1);   // Be cautious the type of _id.


        // Return the return value.
        //
        return retval;
    }

    private ContentValues createContentValues(int datastoreId, String recordId, String key, byte[] value) {

        ContentValues values = new ContentValues();

        values.put(FIELD_DATASTOREID, datastoreId);
        values.put(FIELD_ID, recordId);
        values.put(FIELD_KEY, key);
        values.put(FIELD_VALUE, value);

        return values;
    }

    @Override
    public boolean deleteAll(int datastoreId, String recordId) {

        // Log Enter.
        //
        int logId = 4325377;
        if(LogUtility.isLoggable()) LogUtility.enter(logId);

        // Define a return value.
        //   Return true: success.
        //   Return false: fail.
        //
        boolean retval = false;

        // Retrieve the writable database.
        //
        SQLiteDatabase db = helper.getWritableDatabase();


        /*** Main process start. ***/

        if(isValidDeleteAll(db, datastoreId, recordId) == false) {

            // Return false because of invalid argument.
            //
            // In this case, log already indicate what parameter was invalid.
            //
            retval = false;
        }
        else {

            // The caller is going to delete all records which has the specified recordId.
            //
            retval = deleteAllInner(db, datastoreId, recordId);

        }

        /*** Main process end. ***/


        // Log Leave.
        //
        if(LogUtility.isLoggable()) LogUtility.leave(logId, 0, Boolean.toString(retval));


        // Return the return value.
        //
        return retval;
    }

    private boolean isValidDeleteAll(SQLiteDatabase db, int datastoreId, String recordId) {

        // Check arguments.
        //
        boolean retval = true;

        /*** Parameter check start. ***/

        if(db == null) {

            // db == null. Cannot handle database.
            //
            if(LogUtility.isLoggable()) Log.w("PFSCSDK", "deleteAll: db is null.");
            retval = false;
        }
        else if(recordId == null) {

            // recordId == null. Required field is missing.
            //
            if(LogUtility.isLoggable()) Log.w("PFSCSDK", "deleteAll: recordId is null.");
            retval = false;
        }
        else {

            // All arguments are valid.
        }

        /*** Parameter check end. ***/


        return retval;
    }

    /**
     * db.delete returns the number of removed rows and never a negative one. A delete that matches
     * no rows therefore still reports success. Every key of the record within the datastore is
     * removed at once.
     */
    private boolean deleteAllInner(SQLiteDatabase db, int datastoreId, String recordId) {

        // Define arguments for database.
        //
        String tableName = TABLE_NAME;
        String whereClause = FIELD_DATASTOREID + " = ? AND " + FIELD_ID + " = ?";
        String[] whereArgs = { Integer.toString(datastoreId), recordId };


        // Execute the delete query.
        //
        int count = db.delete(tableName, whereClause, whereArgs);


        // Check the result.
        //
        boolean retval = (count > -1);


        // Return the return value.
        //
        return retval;
    }


    @Override
    public boolean getValues(int datastoreId, String recordId, ContentValues outValues) {

        // Log Enter.
        //
        int logId = 4325378;
        if(LogUtility.isLoggable()) LogUtility.enter(logId);

        // Define a return value.
        //   Return true: success.
        //   Return false: fail.
        //
        boolean retval = false;

        // Retrieve the readable database.
        //
        SQLiteDatabase db = helper.getReadableDatabase();


        /*** Main process start. ***/

        if(isValidGetValues(db, datastoreId, recordId, outValues) == false) {

            // Return false because of invalid argument.
            //
            // In this case, log already indicate what parameter was invalid.
            //
            retval = false;
        }
        else {

            // Read all key/value pairs of the specified recordId into outValues.
            //
            retval = getValuesInner(db, datastoreId, recordId, outValues);

        }

        /*** Main process end. ***/


        // Log Leave.
        //
        if(LogUtility.isLoggable()) LogUtility.leave(logId, 0, Boolean.toString(retval));


        // Return the return value.
        //
        return retval;
    }

    private boolean isValidGetValues(SQLiteDatabase db, int datastoreId, String recordId, ContentValues outValues) {

        // Check arguments.
        //
        boolean retval = true;

        /*** Parameter check start. ***/

        if(db == null) {

            // db == null. Cannot handle database.
            //
            if(LogUtility.isLoggable()) Log.w("PFSCSDK", "deleteAll: db is null.");
            retval = false;
        }
        else if(recordId == null) {

            // recordId == null. Required field is missing.
            //
            if(LogUtility.isLoggable()) Log.w("PFSCSDK", "deleteAll: recordId is null.");
            retval = false;
        }
        else if(outValues == null) {

            // outValues == null. Required field is missing.
            //
            if(LogUtility.isLoggable()) Log.w("PFSCSDK", "deleteAll: outValues is null.");
            retval = false;
        }
        else {

            // All arguments are valid.
        }

        /*** Parameter check end. ***/


        return retval;
    }

    /**
     * This returns true whenever a cursor came back, even when it has no rows. In that case
     * outValues is left unchanged.
     */
    private boolean getValuesInner(SQLiteDatabase db, int datastoreId, String recordId, ContentValues outValues) {

        // Set arguments for database.
        //
        String[] columns = { FIELD_KEY, FIELD_VALUE };

        String selection = FIELD_DATASTOREID + " = ? AND " + FIELD_ID + " = ?";
        String[] selectionArgs = { Integer.toString(datastoreId), recordId };

        String groupBy = null;
        String having = null;

        String orderBy = null;


        // Execute the query method of database.
        //
        Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, groupBy, having, orderBy);


        // Retrieve the result.
        //
        boolean retval = false;

        if(cursor != null) {

            getValuesFromCursor(cursor, outValues);
            cursor.close();

            retval = true;
        }

        // Return the return value.
        //
        return retval;
    }

    /**
     * Each row becomes one entry of outValues, named by its KEY. outValues is not cleared first,
     * so an entry already present under the same key is overwritten and any other entries are
     * kept. Keys are unique within one record, so no row overwrites another row.
     */
    private void getValuesFromCursor(Cursor cursor, ContentValues outValues) {

        if(cursor.moveToFirst() == true) {

            do {

                int keyIndex = cursor.getColumnIndex(FIELD_KEY);
                int valIndex = cursor.getColumnIndex(FIELD_VALUE);

                if(keyIndex > -1 && valIndex > -1) {

                    // These indexes are valid.

                    String key = cursor.getString(keyIndex);
                    // isNull is checked first so that a NULL VALUE becomes a null entry instead of
                    // going through getBlob.
                    byte[] value = (cursor.isNull(valIndex)) ? null : cursor.getBlob(valIndex);

                    outValues.put(key, value);
                }

            } while(cursor.moveToNext() == true);
        }
    }


    /**
     * This returns false for every input, so false here says nothing about whether a value is
     * stored.
     */
    @Override
    public boolean hasValue(int datastoreId, String id) {

        // Not supported.

        // Return the false.
        //
        return false;
    }


    @Override
    public boolean deleteAllByDatastoreId(int datastoreId) {

        // Log Enter.
        //
        int logId = 4325381;
        if(LogUtility.isLoggable()) LogUtility.enter(logId);

        // Define a return value.
        //   Return true: success.
        //   Return false: fail.
        //
        boolean retval = false;

        // Retrieve the writable database.
        //
        SQLiteDatabase db = helper.getWritableDatabase();


        /*** Main process start. ***/

        if(isValidDeleteAllByDatastoreId(db, datastoreId) == false) {

            // Return false because of invalid argument.
            //
            // In this case, log already indicate what parameter was invalid.
            //
            retval = false;
        }
        else {

            // The caller is going to delete all records which has the specified datastoreId.
            //
            retval = deleteAllByDatastoreIdInner(db, datastoreId);

        }

        /*** Main process end. ***/


        // Log Leave.
        //
        if(LogUtility.isLoggable()) LogUtility.leave(logId, 0, Boolean.toString(retval));


        // Return the return value.
        //
        return retval;
    }

    private boolean isValidDeleteAllByDatastoreId(SQLiteDatabase db, int datastoreId) {

        // Check arguments.
        //
        boolean retval = true;

        /*** Parameter check start. ***/

        if(db == null) {

            // db == null. Cannot handle database.
            //
            if(LogUtility.isLoggable()) Log.w("PFSCSDK", "deleteAllByDatastoreId: db is null.");
            retval = false;
        }
        else {

            // All arguments are valid.
        }

        /*** Parameter check end. ***/


        return retval;
    }

    /**
     * Clears every record and key of the datastore in one statement. As in deleteAllInner, zero
     * matched rows still counts as success.
     */
    private boolean deleteAllByDatastoreIdInner(SQLiteDatabase db, int datastoreId) {

        // Define arguments for database.
        //
        String tableName = TABLE_NAME;
        String whereClause = FIELD_DATASTOREID + " = ?";
        String[] whereArgs = { Integer.toString(datastoreId) };


        // Execute the delete query.
        //
        int count = db.delete(tableName, whereClause, whereArgs);


        // Check the result.
        //
        boolean retval = (count > -1);


        // Return the return value.
        //
        return retval;
    }


    @Override
    public boolean resetData() {

        // Log Enter.
        //
        int logId = 4325382;
        if(LogUtility.isLoggable()) LogUtility.enter(logId);


        // This method remove all records from the table.
        //
        boolean retval = Utility.resetData(helper, TABLE_NAME);


        // Log Leave.
        //
        if(LogUtility.isLoggable()) LogUtility.leave(logId, 0, Boolean.toString(retval));


        // Return the return value.
        //
        return retval;
    }


}
