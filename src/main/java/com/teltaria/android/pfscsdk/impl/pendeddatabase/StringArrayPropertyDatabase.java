/*
 * Keeps string properties for records as rows keyed by data store id, record id and property key,
 * in a table reached through an SQLiteOpenHelper passed in from outside. insertOrUpdate writes one
 * key of a record and getValues reads all keys of a record into a ContentValues. deleteAll,
 * deleteAllByDatastoreId and resetData remove rows for one record, one data store or the whole
 * table. Most public operations get the database from the shared helper, check their arguments,
 * run their SQL and return success as a boolean, wrapped in enter and leave log calls that share
 * one id. One instance is kept for the process.
 */
package com.teltaria.android.pfscsdk.impl.pendeddatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.Utility;

/**
 * This is a database for record property.
 *
 */
class StringArrayPropertyDatabase implements PropertyDatabase<String> {
    private static final String TABLE_NAME = "stringarrayproperty";
    private static final String FIELD_DATASTOREID = "DATASTOREID";
    private static final String FIELD_ID = "ID";
    private static final String FIELD_KEY = "KEY";
    private static final String FIELD_VALUE = "VALUE";

    /**
     * This class never runs CREATE_STATEMENT itself, so the database this helper opens must
     * already contain the table that statement describes.
     */
    private SQLiteOpenHelper helper;
    
    /**
     * Each (data store, record, key) triple can hold only one row. VALUE is the only column that
     * may be NULL, so a property can exist without a value.
     */
    public static final String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS stringarrayproperty ("
            + FIELD_DATASTOREID + " INTEGER NOT NULL,"
            + FIELD_ID + " TEXT NOT NULL,"
            + FIELD_KEY + " TEXT NOT NULL,"
            + FIELD_VALUE + " TEXT,"
            + "UNIQUE (" + FIELD_DATASTOREID + "," + FIELD_ID + "," + FIELD_KEY + ")"
            + ");";

    private static StringArrayPropertyDatabase instance = null;
    
    /**
     * The first non-null helper fixes the instance and helpers passed later are ignored. A null
     * helper before the instance exists returns null.
     */
    public static StringArrayPropertyDatabase getInstance(SQLiteOpenHelper helper) {
        if((helper != null) && (instance == null)) {
            instance = new StringArrayPropertyDatabase(helper);
        }
        StringArrayPropertyDatabase retval = instance;
        return retval;
    }

    protected StringArrayPropertyDatabase(SQLiteOpenHelper helper) {
        this.helper = helper;
    }
    
    /**
     * value is not checked and may be null, in which case it is stored as SQL NULL. Only the
     * handle, record id and key must be present.
     */
    @Override
    public boolean insertOrUpdate(int dataStoreId, String recordId, String key, String value) {
        final int logId = 0x480000;
        
        if(LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        
        boolean retval = false;
        // The do/while(false) block runs once. A break skips the write, so the leave log still
        // records a false result.
        do {
            SQLiteDatabase db = helper.getWritableDatabase();
            
            if(!isValidInserOrUpdate(db, dataStoreId, recordId, key, value)) {
                break;
            }
            
            // The existence check picks the statement. With a row for (1, "r", "color") already
            // stored, its VALUE is updated; otherwise a new row is inserted. The check and the
            // write are separate statements and no transaction surrounds them.
            if(hasRecord(db, dataStoreId, recordId, key)) {
                retval = update(db, dataStoreId, recordId, key, value);
            } else {
                retval = insert(db, dataStoreId, recordId, key, value);
            }
        } while(false);
        
        if(LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0, Boolean.toString(retval));
        }
        
        return retval;
    }

    private boolean isValidInserOrUpdate(SQLiteDatabase db, int dataStoreId, String recordId, String key, String value) {
        boolean retval = false;
        do {
            if(db == null) {
                if(LogUtility.isLoggable()) {
                    Log.w("PFSCSDK", "insertOrUpdate: db is null.");
                }
                retval = false;
                break;
            }
            if(recordId == null) {
                if(LogUtility.isLoggable()) {
                    Log.w("PFSCSDK", "insertOrUpdate: recordId is null.");
                }
                retval = false;
                break;
            }
            if(key == null) {
                if(LogUtility.isLoggable()) {
                    Log.w("PFSCSDK", "insertOrUpdate: key is null.");
                }
                retval = false;
                break;
            }
            
            retval = true;
        } while(false);
        
        return retval;
    }
    
    private boolean hasRecord(SQLiteDatabase db, int dataStoreId, String recordId, String key) {
        String[] columns = {FIELD_VALUE};
        // Matches the full unique triple, so at most one row can satisfy it.
        final String WHERECALUSE = FIELD_DATASTOREID + " = ? "
                + "AND " + FIELD_ID + " = ? "
                + "AND " + FIELD_KEY + " = ?";
        String[] selectionArgs = {Integer.toString(dataStoreId), recordId, key};
        // Only the row count is read from this cursor. The selected VALUE column is never used.
        Cursor cursor = db.query(TABLE_NAME, columns, WHERECALUSE, selectionArgs, null, null, null);
        boolean retval = false;
        if(cursor != null) {
            retval = cursor.getCount() > 0;
            cursor.close();
        }
        return retval;
    }

    private boolean update(SQLiteDatabase db, int dataStoreId, String recordId, String key, String value) {
        final String WHERECALUSE = FIELD_DATASTOREID + " = ? "
                + "AND " + FIELD_ID + " = ? "
                + "AND " + FIELD_KEY + " = ?";
        String[] whereArgs = {Integer.toString(dataStoreId), recordId, key};
        ContentValues values = new ContentValues();
        values.put(FIELD_VALUE, value);
        int count = db.update(TABLE_NAME, values, WHERECALUSE, whereArgs);
        // Success means at least one row changed, which, given the unique triple, is exactly one.
        boolean retval = (count > 0);
        return retval;
    }

    private boolean insert(SQLiteDatabase db, int dataStoreId, String recordId, String key, String value) {
        ContentValues values = createContentValues(dataStoreId, recordId, key, value);
        long _id = db.insert(TABLE_NAME, null, values);
        // insert returns -1 instead of throwing on failure, for example a conflict on the unique
        // triple.
        boolean retval = (_id != -1);
        return retval;
    }
    
    private ContentValues createContentValues(int dataStoreId, String recordId, String key, String value) {
        ContentValues values = new ContentValues();
        values.put(FIELD_DATASTOREID, dataStoreId);
        values.put(FIELD_ID, recordId);
        values.put(FIELD_KEY, key);
        values.put(FIELD_VALUE, value);
        return values;
    }
    
    /**
     * Removes every key of one record within one data store. It returns true even when nothing
     * matched, because a count of 0 still exceeds -1.
     */
    @Override
    public boolean deleteAll(int dataStoreId, String recordId) {
        final int logId = 0x480001;
        
        if(LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        
        boolean retval = false;
        do {
            SQLiteDatabase db = helper.getWritableDatabase();
            
            if(!isValidDeleteAll(db, dataStoreId, recordId)) {
                break;
            }
            
            retval = deleteAllInner(db, dataStoreId, recordId);
        } while(false);
        
        if(LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0, Boolean.toString(retval));
        }
        
        return retval;
    }

    private boolean isValidDeleteAll(SQLiteDatabase db, int dataStoreId, String recordId) {
        boolean retval = false;
        do {
            if(db == null) {
                if(LogUtility.isLoggable()) {
                    Log.w("PFSCSDK", "deleteAll: db is null.");
                }
                retval = false;
                break;
            }
            if(recordId == null) {
                if(LogUtility.isLoggable()) {
                    Log.w("PFSCSDK", "deleteAll: recordId is null.");
                }
                retval = false;
                break;
            }
            retval = true;
        } while(false);
        
        return retval;
    }

    private boolean deleteAllInner(SQLiteDatabase db, int dataStoreId, String recordId) {
        final String WHERECLAUSE = FIELD_DATASTOREID + " = ? "
                + "AND " + FIELD_ID + " = ?";
        String[] whereArgs = {Integer.toString(dataStoreId), recordId};
        int count = db.delete(TABLE_NAME, WHERECLAUSE, whereArgs);
        boolean retval = (count > -1);
        return retval;
    }
    
    /**
     * Puts each of the record's keys into outValues as a key-to-value entry. A key already in
     * outValues is overwritten, and all other existing entries are kept. A record with no rows
     * still returns true and leaves outValues unchanged.
     */
    @Override
    public boolean getValues(int dataStoreId, String recordId, ContentValues outValues) {
        final int logId = 0x480002;
        
        if(LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        
        boolean retval = false;
        do {
            SQLiteDatabase db = helper.getReadableDatabase();
            
            if(!isValidGetValues(db, dataStoreId, recordId, outValues)) {
                break;
            }
            
            retval = getValuesInner(db, dataStoreId, recordId, outValues);
        } while(false);
        
        if(LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0, Boolean.toString(retval));
        }
        
        return retval;
    }

    private boolean isValidGetValues(SQLiteDatabase db, int dataStoreId, String recordId, ContentValues outValues) {
        boolean retval = false;
        do {
            if(db == null) {
                if(LogUtility.isLoggable()) {
                    Log.w("PFSCSDK", "deleteAll: db is null.");
                }
                retval = false;
                break;
            }
            if(recordId == null) {
                if(LogUtility.isLoggable()) {
                    Log.w("PFSCSDK", "deleteAll: recordId is null.");
                }
                retval = false;
                break;
            }
            if(outValues == null) {
                if(LogUtility.isLoggable()) {
                    Log.w("PFSCSDK", "deleteAll: outValues is null.");
                }
                retval = false;
                break;
            }
            retval = true;
        } while(false);
        
        return retval;
    }

    private boolean getValuesInner(SQLiteDatabase db, int dataStoreId, String recordId, ContentValues outValues) {
        boolean retval;
        String[] columns = {FIELD_KEY, FIELD_VALUE};
        final String WHERECALUSE = FIELD_DATASTOREID + " = ? "
                + "AND " + FIELD_ID + " = ?";
        String[] selectionArgs = {Integer.toString(dataStoreId), recordId};
        Cursor cursor = db.query(TABLE_NAME, columns, WHERECALUSE, selectionArgs, null, null, null);
        if(cursor != null) {
            getValuesFromCursor(cursor, outValues);
            cursor.close();
            retval = true;
        } else {
            retval = false;
        }
        
        return retval;
    }

    /**
     * moveToFirst returns false on an empty cursor, so nothing is added. Otherwise the loop visits
     * each row once.
     */
    private void getValuesFromCursor(Cursor cursor, ContentValues outValues) {
        if(cursor.moveToFirst()) {
            do {
                // Column indexes are looked up by name for every row. A row is skipped if either
                // column is absent from the result.
                int keyIndex = cursor.getColumnIndex(FIELD_KEY);
                int valIndex = cursor.getColumnIndex(FIELD_VALUE);
                if((keyIndex > -1)&&(valIndex > -1)) {
                    String key = cursor.getString(keyIndex);
                    String value;
                    // A NULL VALUE is put as null, so the key is still present. For example, key
                    // "note" stored as NULL gives outValues an entry mapping "note" to null.
                    if(cursor.isNull(valIndex)) {
                        value = null;
                    } else {
                        value = cursor.getString(valIndex);
                    }
                    outValues.put(key, value);
                }
            } while(cursor.moveToNext());
        }
    }

    @Override
    public boolean hasValue(int dataStoreId, String id) {
        boolean retval = false;
        
        return retval;
    }

    /**
     * Deletes every property row of every record in the data store. Only the database handle is
     * checked, since no record id is involved.
     */
    @Override
    public boolean deleteAllByDatastoreId(int dataStoreId) {
        final int logId = 0x480005;
        
        if(LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }

        boolean retval = false;
        do {
            SQLiteDatabase db = helper.getWritableDatabase();

            if(!isValidDeleteAllByDatastoreId(db, dataStoreId)) {
                break;
            }

            retval = deleteAllByDatastoreIdInner(db, dataStoreId);
        } while(false);

        if(LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0, Boolean.toString(retval));
        }

        return retval;
    }

    private boolean isValidDeleteAllByDatastoreId(SQLiteDatabase db, int dataStoreId) {
        boolean retval = false;
        do {
            if(db == null) {
                if(LogUtility.isLoggable()) {
                    Log.w("PFSCSDK", "deleteAllByDatastoreId: db is null.");
                }
                retval = false;
                break;
            }
            retval = true;
        } while(false);

        return retval;
    }

    private boolean deleteAllByDatastoreIdInner(SQLiteDatabase db, int dataStoreId) {
        final String WHERECLAUSE = FIELD_DATASTOREID + " = ?";
        String[] whereArgs = {Integer.toString(dataStoreId)};
        int count = db.delete(TABLE_NAME, WHERECLAUSE, whereArgs);
        // A data store with no rows gives count 0 and still returns true.
        boolean retval = (count > -1);
        return retval;
    }

    @Override
    public boolean resetData() {
        final int logId = 0x480006;
        
        if(LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }

        // Clearing the table is delegated to Utility.resetData with this helper and table name. No
        // arguments are checked here, and its result is returned as is.
        boolean retval = Utility.resetData(helper, TABLE_NAME);

        if(LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0, Boolean.toString(retval));
        }

        return retval;
    }
    
}
