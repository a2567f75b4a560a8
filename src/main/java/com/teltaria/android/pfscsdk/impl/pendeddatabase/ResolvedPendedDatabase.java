/*
 * Stores pairs of a data store id and a record id in a single-table SQLite database, with one row
 * for each distinct pair. One instance is kept for the process: the first getInstance call with a
 * non-null Context creates it, and it owns one open helper that creates the table on first use.
 * insert, containsRecordId and delete all follow the same path: get the database, check the handle
 * and record id, run one SQL statement and report the result as a boolean. listAll returns a
 * cursor over every stored pair.
 */
package com.teltaria.android.pfscsdk.impl.pendeddatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.teltaria.android.pfscsdk.impl.LogUtility;

/**
 * This is a database class for resolved pended record.
 *
 */
public class ResolvedPendedDatabase {
    private static final String TABLE_NAME = "resolvedpended";
    public static final String COLUMN_DATASTOREID = "DATASTOREID";
    public static final String COLUMN_RECORDID = "RECORDID";
    
    private ResolvedPendedDatabaseOpenHelper helper;
    /**
     * Set once by getInstance and never replaced afterwards, so the Context passed to any later
     * call is ignored.
     */
    private static ResolvedPendedDatabase instance = null;
    
    /**
     * Get the instance of this class.
     * 
     * @param context
     * @return instance of this class
     */
    public static ResolvedPendedDatabase getInstance(Context context) {
        // If the Context is null before any instance exists, nothing is created and null is
        // returned. Once an instance exists, even a null Context gets that instance.
        if((context != null) && (instance == null)) {
            instance = new ResolvedPendedDatabase(context);
        }
        ResolvedPendedDatabase retval = instance;
        return retval;
    }

    /**
     * Constructor
     * 
     * @param context
     */
    protected ResolvedPendedDatabase(Context context) {
        // Constructing the helper does not open the database. The file is created or opened on the
        // first getReadableDatabase or getWritableDatabase call.
        helper = new ResolvedPendedDatabaseOpenHelper(context);
    }
    
    /**
     * Open helper class for the database.
     */
    private static class ResolvedPendedDatabaseOpenHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "resolvedpended.db";
        private static final int DATABASE_VERSION = 1;
        
        /**
         * The UNIQUE constraint makes a second insert of the same pair, e.g. (3, "abc") twice,
         * fail instead of adding a duplicate row. RECORDID is NOT NULL, which matches the null
         * checks done before each statement.
         */
        private static final String CREATE_STATEMENT = "CREATE TABLE IF NOT EXISTS resolvedpended ("
                + "DATASTOREID INTEGER NOT NULL,"
                + "RECORDID TEXT NOT NULL,"
                + "UNIQUE (DATASTOREID,RECORDID)"
                + ");";
        
        public ResolvedPendedDatabaseOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_STATEMENT);
        }
        
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
    
    /**
     * Adds one (dataStoreId, recordId) row. Returns false for a null record id, a null database or
     * a failed insert, including a pair that is already stored.
     */
    public boolean insert(int dataStoreId, String recordId) {
        final int logId = 0x4C0001;
        
        if(LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        
        boolean retval = false;
        // The do/while(false) block runs once. A break jumps past the insert, so the leave log
        // still runs and retval stays false.
        do {
            SQLiteDatabase db = helper.getWritableDatabase();
            
            if(!isValidInsert(db, dataStoreId, recordId)) {
                break;
            }
            
            retval = insertInner(db, dataStoreId, recordId);
        } while(false);
        
        if(LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0, Boolean.toString(retval));
        }
        
        return retval;
    }

    /**
     * dataStoreId is not checked, since any int fits the INTEGER column. Only the handle and the
     * record id can make the insert invalid.
     */
    private boolean isValidInsert(SQLiteDatabase db, int dataStoreId, String recordId) {
        boolean retval = false;
        do {
            if(db == null) {
                if(LogUtility.isLoggable()) {
                    Log.w("PFSCSDK", "ResolvedPendedDatabase.insert: db is null");
                }
                retval = false;
                break;
            }
            if(recordId == null) {
                if(LogUtility.isLoggable()) {
                    Log.w("PFSCSDK", "ResolvedPendedDatabase.insert: recordId is null");
                }
                retval = false;
                break;
            }
            
            retval = true;
        } while(false);
        
        return retval;
    }
    
    private boolean insertInner(SQLiteDatabase db, int dataStoreId, String recordId) {
        ContentValues value = createContentValues(dataStoreId, recordId);
        // SQLiteDatabase.insert returns -1 on failure instead of throwing, so a unique-constraint
        // conflict becomes a false return.
        long _id = db.insert(TABLE_NAME, null, value);
        boolean retval = (_id != -1);
        
        return retval;
    }
    
    private ContentValues createContentValues(int dataStoreId, String recordId) {
        ContentValues retval = new ContentValues();
        
        retval.put(COLUMN_DATASTOREID, dataStoreId);
        retval.put(COLUMN_RECORDID, recordId);
        
        return retval;
    }
    
    /**
     * Returns true only if a row with exactly this pair exists. A null record id or database gives
     * false, not an exception.
     */
    public boolean containsRecordId(int dataStoreId, String recordId) {
        final int logId = 0x4C0002;
        
        if(LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        
        boolean retval = false;
        do {
            SQLiteDatabase db = helper.getReadableDatabase();
            
            if(!isValidContainsRecordId(db, dataStoreId, recordId)) {
                break;
            }
            
            retval = containsRecordIdInner(db, dataStoreId, recordId);
        } while(false);
        
        if(LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0, Boolean.toString(retval));
        }
        
        return retval;
    }

    private boolean isValidContainsRecordId(SQLiteDatabase db, int dataStoreId, String recordId) {
        boolean retval = false;
        do {
            if(db == null) {
                if(LogUtility.isLoggable()) {
                    Log.w("PFSCSDK", "ResolvedPendedDatabase.containsRecordId: db is null");
                }
                retval = false;
                break;
            }
            if(recordId == null) {
                if(LogUtility.isLoggable()) {
                    Log.w("PFSCSDK", "ResolvedPendedDatabase.containsRecordId: recordId is null");
                }
                retval = false;
                break;
            }
            
            retval = true;
        } while(false);
        
        return retval;
    }

    private boolean containsRecordIdInner(SQLiteDatabase db, int dataStoreId, String recordId) {
        // Only the row count is used, so a single column is enough.
        String[] columns = {COLUMN_DATASTOREID};
        final String QUERY_WHERECLAUSE = "DATASTOREID = ? AND RECORDID = ?";
        // Selection arguments are strings, so the id is bound as text. SQLite applies
        // DATASTOREID's integer affinity when comparing, so "7" matches a stored 7.
        String[] selectionArgs = {Integer.toString(dataStoreId), recordId};
        Cursor cursor = db.query(TABLE_NAME, columns, QUERY_WHERECLAUSE, selectionArgs, null, null, null);
        boolean retval = false;
        if(cursor != null) {
            // The cursor is closed before returning, so no open cursor leaves this method.
            retval = cursor.getCount() > 0;
            cursor.close();
        }
        return retval;
    }
    
    /**
     * Removes the row for this pair if it exists. The result shows whether the statement ran, not
     * whether a row was found.
     */
    public boolean delete(int dataStoreId, String recordId) {
        final int logId = 0x4C0003;
        
        if(LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        
        boolean retval = false;
        do {
            SQLiteDatabase db = helper.getWritableDatabase();
            
            if(!isValidDelete(db, dataStoreId, recordId)) {
                break;
            }
            
            retval = deleteInner(db, dataStoreId, recordId);
        } while(false);
        
        if(LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0, Boolean.toString(retval));
        }
        
        return retval;
    }

    private boolean isValidDelete(SQLiteDatabase db, int dataStoreId, String recordId) {
        boolean retval = false;
        do {
            if(db == null) {
                if(LogUtility.isLoggable()) {
                    Log.w("PFSCSDK", "ResolvedPendedDatabase.delete: db is null");
                }
                retval = false;
                break;
            }
            if(recordId == null) {
                if(LogUtility.isLoggable()) {
                    Log.w("PFSCSDK", "ResolvedPendedDatabase.delete: recordId is null");
                }
                retval = false;
                break;
            }
            
            retval = true;
        } while(false);
        
        return retval;
    }
    
    private boolean deleteInner(SQLiteDatabase db, int dataStoreId, String recordId) {
        final String DELETE_WHERECLAUSE = "DATASTOREID = ? AND RECORDID = ?";
        String[] whereArgs = {Integer.toString(dataStoreId), recordId};
        int count = db.delete(TABLE_NAME, DELETE_WHERECLAUSE, whereArgs);
        // delete returns the number of rows removed. Deleting an absent pair gives 0, and since 0
        // > -1 that still makes retval true.
        boolean retval = (count > -1);
        return retval;
    }
    
    /**
     * Return all records in the database.
     * 
     * @return Cursor of all records.
     */
    public Cursor listAll() {
        // The caller owns the returned cursor and must close it. The result is null when no
        // readable database is available, and rows come back in no particular order.
        String[] columns = {COLUMN_DATASTOREID, COLUMN_RECORDID};
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor retval = (db == null) ? null : db.query(TABLE_NAME, columns, null, null, null, null, null);
        return retval;
    }
}
