/*
 * Keeps an SQLite table that maps a store ID plus a LUID path to a file path and a chunk index,
 * with at most one row per pair because of the UNIQUE constraint. initiate creates the shared
 * instance, getInstance fetches it and dispose closes it, so getInstance returns null before
 * initiate or after dispose. Both writers, update and updateChunkIndex, go through
 * updateOrInsertRecord, which asks hasRecord and then updates or inserts, so they fill different
 * columns of one row. Reads go through getOneRecordCursor or a store-wide query, and both pass
 * through checkCursorAndMoveToFirst.
 */
package com.teltaria.android.pfscsdk.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public final class FilePathDatabase {

	/**
	 * SQLiteOpenHelper compares this with the version stored in the database file, and a higher
	 * value triggers onUpgrade.
	 */
	public static final int DB_VERSION			= 2;
	
	private static final String DB_NAME	 		= "pfscsdk-writingfile.db";
	private static final String DB_TABLE	 	= "writingfile";
	
	private static final String FIELD_STORE_ID	 	= "STORE_ID";
	private static final String FIELD_LUID	 		= "LUID";
	private static final String FIELD_FILE_PATH	 	= "FILE_PATH";
	private static final String FIELD_CHUNKINDEX  	= "CHUNKINDEX";
	
	/**
	 * UNIQUE(STORE_ID, LUID) lets hasRecord treat a count of exactly one as "present", and
	 * CHUNKINDEX defaults to 0 for rows inserted with only a file path.
	 */
	private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + DB_TABLE + " (" +
												FIELD_STORE_ID		+ " INTEGER NOT NULL,"	+ 
												FIELD_LUID			+ " TEXT NOT NULL," 	+
												FIELD_FILE_PATH			+ " TEXT NOT NULL,"
												+ FIELD_CHUNKINDEX + " INTEGER DEFAULT 0,"
												+ "UNIQUE("+FIELD_STORE_ID+","+FIELD_LUID+")"+
												");";
    
	private static final String DROP_TABLE = "DROP TABLE IF EXISTS " + DB_TABLE;
	
	/**
	 * Only the row count matters for the existence check, so one cheap column is enough.
	 */
	private static final String[] HAS_RECORD_COLUMNS =
			new String[] { FIELD_STORE_ID };
    	
	private static final String HAS_RECORD_SELECTION = FIELD_STORE_ID + " = ? AND " + FIELD_LUID + " = ?";
	
	/**
	 * Update, delete, existence and single-read filters all bind the same two arguments, the store
	 * ID as a string and the LUID path, in that order.
	 */
	private static final String UPDATE_RECORD_WHERECLAUSE = 
			FIELD_STORE_ID + " = ? AND " + FIELD_LUID + " = ?";
	
	private static final String DELETE_RECORD_WHERECLAUSE =
			FIELD_STORE_ID + " = ? AND " + FIELD_LUID + " = ?";
	
	/**
	 * Matches every row of one store, whatever its LUID.
	 */
	private static final String DELETE_ALL_RECORD_WHERECLAUSE =
			FIELD_STORE_ID + " = ?";
	
	private static final String READ_RECORD_SELECTION = FIELD_STORE_ID + " = ? AND " + FIELD_LUID + " = ?";
	
	private static final String[] READ_RECORD_COLUMNS =
			new String[] { FIELD_FILE_PATH };
	
	private static final String READ_ALL_RECORD_SELECTION = FIELD_STORE_ID + " = ?";
	
	private static final String[] READ_ALL_RECORD_COLUMNS =
			new String[] { FIELD_FILE_PATH };
	
	/**
	 * The helper opens the database lazily on the first getReadableDatabase or getWritableDatabase
	 * call, not in the constructor.
	 */
	private final FilePathDatabaseOpenHelper helper;
	
	/**
	 * Shared singleton; initiate replaces it and dispose clears it.
	 */
	private static FilePathDatabase instance;
	
	// SQLiteOpenHelper
	private static final class FilePathDatabaseOpenHelper extends SQLiteOpenHelper {
		public FilePathDatabaseOpenHelper(Context context) {
			// A null cursor factory makes SQLite use its default cursors.
			super(context, DB_NAME, null, DB_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			if (LogUtility.isLoggable()) LogUtility.enter(3342336);
			
			// CREATE TABLE IF NOT EXISTS leaves an existing table untouched.
			db.execSQL(CREATE_TABLE);
			
			if (LogUtility.isLoggable()) LogUtility.leave(3342336, 0);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if (LogUtility.isLoggable()) LogUtility.enter(3342337);
			
			// Any version change drops the table and builds it again, so every stored path and
			// chunk index is lost.
			db.execSQL(DROP_TABLE);
			db.execSQL(CREATE_TABLE);
			
			if (LogUtility.isLoggable()) LogUtility.leave(3342337, 0);
		}
	}
	
	
	// Constructor
	public FilePathDatabase(Context context) {
		helper = new FilePathDatabaseOpenHelper(context);
	}
	
	public static boolean initiate(Context context) {
		if (LogUtility.isLoggable()) LogUtility.enter(3407872);
		
		// A second call builds a fresh helper and replaces the stored instance.
		instance = new FilePathDatabase(context);
		
		if (LogUtility.isLoggable()) LogUtility.leave(3407872, 0);
		
		// The method has no failure path, so it always returns true.
		return true;
	}
	
	public static FilePathDatabase getInstance() {
		
		return instance;
	}
	
	public static void dispose() {
		if (LogUtility.isLoggable()) LogUtility.enter(3407873);
		
		// Closing the helper closes any database it opened, and clearing the field makes later
		// getInstance calls return null.
		if (null != instance && instance.helper != null) {
			instance.helper.close();
		}
		
		instance = null;
		
		if (LogUtility.isLoggable()) LogUtility.leave(3407873, 0);
	}

	public boolean update(int storeID, String destFileLUIDPath, String filePath){
		if (LogUtility.isLoggable()) LogUtility.enter(3407874);
		// Both arguments are bound into SQL or stored in a NOT NULL column, so a null is rejected
		// before the database is touched.
		if (destFileLUIDPath == null) {
			if (LogUtility.isLoggable()) LogUtility.leave(3407874, -1);
			return false;
		}
		if (filePath == null) {
			if (LogUtility.isLoggable()) LogUtility.leave(3407874, -2);
			return false;
		}
		// Make data
		ContentValues cv = new ContentValues();
		cv.put(FIELD_FILE_PATH, filePath);
		
		// update or insert 
		boolean retval = updateOrInsertRecord(storeID, destFileLUIDPath, cv);
				
		if (LogUtility.isLoggable()) LogUtility.leave(3407874, 0, Boolean.toString(retval));
		
		return retval;
	}
	
	/**
	 * The caller's ContentValues is changed: on the insert path, insertRecord adds STORE_ID and
	 * LUID to it.
	 */
	public boolean updateOrInsertRecord(int storeID, String destFileLUIDPath,ContentValues cv) {
			
		SQLiteDatabase db = helper.getWritableDatabase();
		
		if (db == null) {
			return false;
		}


		boolean retval = false;
		// Existence is checked and then the row is written in a separate statement; nothing here
		// wraps the two in a transaction.
		if (hasRecord(db, storeID, destFileLUIDPath)) {
			retval = updateRecord(db, storeID, destFileLUIDPath, cv);
		} else {
			retval = insertRecord(db, storeID, destFileLUIDPath, cv);
		}
		
		return retval;
	}

	private boolean hasRecord(SQLiteDatabase db, int storeID,
			String destFileLUIDPath){
		if (LogUtility.isLoggable()) LogUtility.enter(3407875);
		
		// With storeID 5 and path "a/b", the arguments are {"5", "a/b"}.
		String[] selectionArgs = new String[] {
				Integer.toString(storeID), destFileLUIDPath
			};
	
		Cursor cursor = db.query(DB_TABLE, HAS_RECORD_COLUMNS, HAS_RECORD_SELECTION, selectionArgs, null, null, null);
		if (cursor == null) {
			if (LogUtility.isLoggable()) LogUtility.leave(3407875, -1);
			return false;
		}
		
		boolean retval = false;
		int count = cursor.getCount();
		cursor.close();
		// The UNIQUE constraint allows zero or one matching row, so one means present.
		if (count == 1) {
			retval = true;
		} else {
			retval = false;
		}
	
		if (LogUtility.isLoggable()) LogUtility.leave(3407875, 0,  Boolean.toString(retval));
		
		return retval;
	}
	
	private boolean updateRecord(SQLiteDatabase db, int storeID, String destFileLUIDPath,
			ContentValues cv) {
		if (LogUtility.isLoggable()) LogUtility.enter(3407876);
		
		String[] whereArgs = new String[] { Integer.toString(storeID), destFileLUIDPath };
		
		// Only the columns in cv change, so updating the chunk index keeps the stored file path,
		// and updating the file path keeps the chunk index.
		int count = db.update(DB_TABLE, cv, UPDATE_RECORD_WHERECLAUSE, whereArgs);
		if (count == 0) {
			if (LogUtility.isLoggable()) LogUtility.leave(3407876, -1);
			return false;
		}
	
		if (LogUtility.isLoggable()) LogUtility.leave(3407876, 0, Integer.toString(count));
		
		return true;
	}
	
	private boolean insertRecord(SQLiteDatabase db, int storeID, String destFileLUIDPath,
			ContentValues cv) {
		if (LogUtility.isLoggable()) LogUtility.enter(3407877);
		
		// The key columns are added here because an update matches on them through the where
		// clause and does not need them in cv.
		cv.put(FIELD_STORE_ID, storeID);
		cv.put(FIELD_LUID, destFileLUIDPath);
		// SQLiteDatabase.insert returns the new row ID, or -1 on failure such as a NOT NULL or
		// UNIQUE violation.
		long id = db.insert(DB_TABLE, null,  cv);
		// -1 means insert error
		if (id < 0) {
			if (LogUtility.isLoggable()) LogUtility.leave(3407877, -1);
			return false;
		}
		
		if (LogUtility.isLoggable()) LogUtility.leave(3407877, 0);
		return true;
	}
	
	public boolean delete(int storeID, String destFileLUIDPath) {
		if (LogUtility.isLoggable()) LogUtility.enter(3407878);
		
		if (destFileLUIDPath == null) {
			if (LogUtility.isLoggable()) LogUtility.leave(3407878, -1);
			return false;
		}
		
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db == null) {
			if (LogUtility.isLoggable()) LogUtility.leave(3407878, -2);
			return false;
		}
	
		
		String[] whereArgs = new String[] { Integer.toString(storeID), destFileLUIDPath };
		
		int count = db.delete(DB_TABLE, DELETE_RECORD_WHERECLAUSE, whereArgs);
		// Returns false when no row matched as well as on other failures, so callers cannot tell
		// "absent" from "not deleted".
		if (count == 0) {
			if (LogUtility.isLoggable()) LogUtility.leave(3407878, -3);
			return false;
		}
	
		if (LogUtility.isLoggable()) LogUtility.leave(3407878, 0, Integer.toString(count));
		
		return true;
	}
	
	public boolean deleteAll(int storeID) {
		if (LogUtility.isLoggable()) LogUtility.enter(3407879);
		
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db == null) {
			if (LogUtility.isLoggable()) LogUtility.leave(3407879, -1);
			return false;
		}
	
		
		String[] whereArgs = new String[] { Integer.toString(storeID) };
		
		int count = db.delete(DB_TABLE, DELETE_ALL_RECORD_WHERECLAUSE, whereArgs);
		// A store with no rows gives false here even though nothing went wrong.
		if (count == 0) {
			if (LogUtility.isLoggable()) LogUtility.leave(3407879, -2);
			return false;
		}
	
		if (LogUtility.isLoggable()) LogUtility.leave(3407879, 0, Integer.toString(count));
		
		return true;
	}

	
	public String read(int storeID, String destFileLUIDPath) {
		if (LogUtility.isLoggable()) LogUtility.enter(3407880);
		
		String retval = null;
		
		// The returned cursor is already on its first row, and this method closes it after
		// reading.
		Cursor cursor = getOneRecordCursor(storeID, destFileLUIDPath, READ_RECORD_COLUMNS);
		if (cursor != null) {
			int index = cursor.getColumnIndex(FIELD_FILE_PATH);
			retval = cursor.getString(index);
			cursor.close();
		}
		
		if (LogUtility.isLoggable()) LogUtility.leave(3407880, 0, null == retval ? "null" : retval);
		
		return retval;
	}
	
	/**
	 * Returns a cursor on the first matching row, and the caller must close it; on a null path, no
	 * database or no match it returns null, with any empty cursor already closed.
	 */
	public Cursor getOneRecordCursor(int storeID, String destFileLUIDPath, String[] columns){
		if (LogUtility.isLoggable()) LogUtility.enter(3407882);
		
		if (destFileLUIDPath == null) {
			if (LogUtility.isLoggable()) LogUtility.leave(3407882, -1);
			return null;
		}
		
		SQLiteDatabase db = helper.getReadableDatabase();
		if (db == null) {
			if (LogUtility.isLoggable()) LogUtility.leave(3407882, -2);
			return null;
		}
	
		String[] selectionArgs = new String[] {
			Integer.toString(storeID), destFileLUIDPath
		};
		// Because of the UNIQUE key the query yields at most one row.
		Cursor cursor = db.query(DB_TABLE, columns, FilePathDatabase.READ_RECORD_SELECTION, selectionArgs, null, null, null);
		if (! checkCursorAndMoveToFirst(cursor)) {
			if (LogUtility.isLoggable()) LogUtility.leave(3407882, -3);
			return null;
		}
		
		if (LogUtility.isLoggable()) LogUtility.leave(3407882, 0);
		
		return cursor;
	}
	
	private boolean checkCursorAndMoveToFirst(Cursor cursor) {
	
		if (cursor == null) {
			return false;
		}
		// An empty result is closed here so callers that receive false have nothing to release.
		int count = cursor.getCount();
		if (count < 1) {
			cursor.close();
			return false;
		}
		
		cursor.moveToFirst();
	
		return true;
	}
		
	/**
	 * Returns null, not an empty list, when the store has no rows or the database cannot be
	 * opened.
	 */
	public List<String> readAll(int storeID) {
		if (LogUtility.isLoggable()) LogUtility.enter(3407881);
		
		SQLiteDatabase db = helper.getReadableDatabase();
		if (db == null) {
			if (LogUtility.isLoggable()) LogUtility.leave(3407881, -2);
			return null;
		}
		
		String[] selectionArgs = new String[] {
				Integer.toString(storeID)
			};
		Cursor cursor = db.query(DB_TABLE, READ_ALL_RECORD_COLUMNS, FilePathDatabase.READ_ALL_RECORD_SELECTION, selectionArgs, null, null, null);
		if (! checkCursorAndMoveToFirst(cursor)) {
			if (LogUtility.isLoggable()) LogUtility.leave(3407881, -3);
			return null;
		}
		
		List<String> retval = new ArrayList<String>();
		
		int index = cursor.getColumnIndex(FIELD_FILE_PATH);
		do {
			String filePath = cursor.getString(index);
			// FILE_PATH is declared NOT NULL, but the check also keeps nulls out of the result if
			// a null is ever read.
			if (filePath != null) {
				retval.add(filePath);
			}
		} while (cursor.moveToNext());
		
		cursor.close();
		
		if (LogUtility.isLoggable()) LogUtility.leave(3407881, 0);
		
		return retval;
	}
	

	/**
	 * update chunk index
	 * @param storeID
	 * @param destFileLUIDPath
	 * @param chunkIndex
	 * @return true if the record was updated or inserted
	 */
	public boolean updateChunkIndex(int storeID, String destFileLUIDPath,int chunkIndex) {
		// Precondition: an insert from here carries no FILE_PATH, which the table declares NOT
		// NULL, so the row is expected to exist already through update.
		if (LogUtility.isLoggable()) LogUtility.enter(3407884);
		if (destFileLUIDPath == null) {
			if (LogUtility.isLoggable()) LogUtility.leave(3407884, -1);
			return false;
		}

		// Make data
		ContentValues cv = new ContentValues();
		cv.put(FIELD_CHUNKINDEX, chunkIndex);
		
		// update or insert 
		boolean retval = updateOrInsertRecord(storeID, destFileLUIDPath, cv);
				
		if (LogUtility.isLoggable()) LogUtility.leave(3407884, 0, Boolean.toString(retval));
		
		return retval;
	}

	/**
	 * read chunk index
	 * @param storeID
	 * @param destFileLUIDPath
	 * @return chunkIndex, or -1 if there is no record
	 */
	public int readChunkIndex(int storeID, String destFileLUIDPath) {
		// The column array is built on each call because it is a local, unlike the static arrays
		// used by the other reads.
		if (LogUtility.isLoggable()) LogUtility.enter(3407883);
		final String[] CHUNKINDEX_COLUMNS =
				new String[] { FIELD_CHUNKINDEX };
		
		// Stays -1 when getOneRecordCursor returns null, so a missing row is told apart from the
		// default index 0.
		int retval = -1;
		
		Cursor cursor = getOneRecordCursor(storeID, destFileLUIDPath, CHUNKINDEX_COLUMNS);
		if (cursor != null) {
			int index = cursor.getColumnIndex(FIELD_CHUNKINDEX);
			retval = cursor.getInt(index);
			cursor.close();
		}
		
		if (LogUtility.isLoggable()) LogUtility.leave(3407883, 0, Integer.toString(retval));
		
		return retval;
	}
	
	public boolean resetData() {
		if (LogUtility.isLoggable()) LogUtility.enter(3407885);

		// The work is left to Utility.resetData, given this helper and table name, and its result
		// is passed through unchanged.
		boolean retval = Utility.resetData(helper, DB_TABLE);

		if (LogUtility.isLoggable()) LogUtility.leave(3407885, 0, Boolean.toString(retval));
		return retval;
	}

}
