/*
 * Stores nullable long property values in an SQLite table, one row per datastore id, record id and
 * key. Each public operation logs its entry and exit when logging is on and gets a database from
 * the shared helper. It then runs a validation method that rejects a null database or null
 * arguments, and only after that calls a private worker method. insertOrUpdate probes with
 * hasRecord to choose between an update and an insert, while getValues copies every key and value
 * of one record into a ContentValues that the caller supplies. One instance is built from the
 * first non-null helper and is reused after that.
 */
package com.teltaria.android.pfscsdk.impl.pendeddatabase;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.Utility;

class LongPropertyDatabase implements PropertyDatabase<Long> {
	private static final String TABLE_NAME = "longproperty";
	private static final String FIELD_DATASTOREID = "DATASTOREID";
	private static final String FIELD_ID = "ID";
	private static final String FIELD_KEY = "KEY";
	private static final String FIELD_VALUE = "VALUE";
	
	/**
	 * Once set, this never changes, so every later getInstance call shares the first helper.
	 */
	private static LongPropertyDatabase instance = null;
	
	private SQLiteOpenHelper helper = null;
	
	/**
	 * VALUE may be NULL, so a null Long is stored as SQL NULL. The UNIQUE triple means a second
	 * plain insert for the same datastore, record and key fails, which is why insertOrUpdate
	 * checks for the row first.
	 */
	public static final String CREATE_STATEMENT =
			"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " " +
					"(" + FIELD_DATASTOREID + " INTEGER NOT NULL," +
					FIELD_ID + " TEXT NOT NULL," +
					FIELD_KEY + " TEXT NOT NULL," +
					FIELD_VALUE + " INTEGER," +
					"UNIQUE (DATASTOREID,ID,KEY)" +
					");";
	
	/**
	 * A null helper on the first call returns null and creates nothing. Once an instance exists,
	 * the argument is ignored: getInstance(a) followed by getInstance(b) returns the object
	 * wrapping a both times.
	 */
	public static LongPropertyDatabase getInstance(final SQLiteOpenHelper helper)
	{
		if(helper != null && LongPropertyDatabase.instance == null)
		{
			LongPropertyDatabase.instance = new LongPropertyDatabase(helper);
		}
		return LongPropertyDatabase.instance;
	}
	
	protected LongPropertyDatabase(final SQLiteOpenHelper helper)
	{
		this.helper = helper;
	}

	@Override
    public boolean insertOrUpdate(final int datastoreId, final String recordId, final String key, final Long value)
    {
		if(LogUtility.isLoggable())
		{
			LogUtility.enter(4521984);
		}
	    boolean retval = false;
	    // The database is fetched before validation, so a null result from the helper is caught by
	    // the db null check in the validator.
	    SQLiteDatabase db = this.helper.getWritableDatabase();
	    
	    // Only db, recordId and key are checked; a null value passes and is written as SQL NULL.
	    if(this.isValidInserOrUpdate(db, datastoreId, recordId, key, value) == false)
	    {
	    	retval = false;
	    }
	    else if(this.hasRecord(db, datastoreId, recordId, key))
	    {
	    	// A row for this triple already exists, so only its VALUE column is rewritten and the
	    	// key columns stay as they are.
	    	retval = this.update(db, datastoreId, recordId, key, value);
	    }
	    else
	    {
	    	// There is no row yet, so a full row is created with all four columns.
	    	retval = this.insert(db, datastoreId, recordId, key, value);
	    }
		if(LogUtility.isLoggable())
		{
			LogUtility.leave(4521984, 0, Boolean.toString(retval));
		}
	    return retval;
    }
	
    private boolean isValidInserOrUpdate(final SQLiteDatabase db, final int datastoreId, final String recordId, final String key, final Long value)
    {
	    boolean retval = false;
	    if(db == null)
	    {
			if(LogUtility.isLoggable())
			{
				Log.w("PFSCSDK", "insertOrUpdate: db is null.");
			}
	    }
	    else if(recordId == null)
	    {
			if(LogUtility.isLoggable())
			{
				Log.w("PFSCSDK", "insertOrUpdate: recordId is null.");
			}
	    }
	    else if(key == null)
	    {
			if(LogUtility.isLoggable())
			{
				Log.w("PFSCSDK", "insertOrUpdate: key is null.");
			}
	    }
	    else
	    {
	    	retval = true;
	    }
	    return retval;
    }

	private boolean hasRecord(final SQLiteDatabase db, final int datastoreId,  final String recordId, final String key)
    {
	    boolean retval = false;
		// Only the existence of a row matters here, so a single column is enough for the
		// projection.
		String[] projection = { FIELD_VALUE };
		String selection = FIELD_DATASTOREID + " = ? AND " + FIELD_ID + " = ? AND " + FIELD_KEY + " = ?";
		// The int is bound as text; SQLite compares it numerically because the DATASTOREID column
		// has INTEGER affinity.
		String[] selectionArgs = { Integer.toString(datastoreId), recordId, key};
		Cursor cursor = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, null);
		if(cursor != null)
		{
			// Because of the UNIQUE constraint, the count here is either 0 or 1.
			retval = (cursor.getCount() > 0);
			cursor.close();
		}
	    return retval;
    }
	
	private boolean update(final SQLiteDatabase db, final int datastoreId, final String recordId, final String key, final Long value)
	{
	    boolean retval = false;
		
		String whereClause = FIELD_DATASTOREID + " = ? AND " + FIELD_ID + " = ? AND " + FIELD_KEY + " = ?";
		String[] whereArgs = {Integer.toString(datastoreId), recordId, key};

		ContentValues values = new ContentValues();
		values.put(FIELD_VALUE, value);
		
		// update returns the number of rows changed, so the result is false when no row matched
		// the triple.
		int count = db.update(TABLE_NAME, values, whereClause, whereArgs);
		retval = (count > 0);
	    return retval;
    }

	private boolean insert(final SQLiteDatabase db, final int datastoreId, final String recordId, final String key, final Long value)
    {
	    boolean retval = false;
		ContentValues values = this.createContentValues(datastoreId, recordId, key, value);
		
		// insert returns -1 on failure, for example when a concurrent writer has already created
		// the same triple and the UNIQUE constraint rejects this row.
		long _id = db.insert(TABLE_NAME, null, values);
		retval = (_id != -1);

	    return retval;
    }

	private ContentValues createContentValues( int datastoreId, String recordId, String key, Long value)
    {
	    ContentValues retval = new ContentValues();
	    retval.put(FIELD_DATASTOREID, datastoreId);
	    retval.put(FIELD_ID, recordId);
	    retval.put(FIELD_KEY, key);
	    retval.put(FIELD_VALUE, value);
	    return retval;
    }

	@Override
    public boolean deleteAll(int datastoreId, String recordId)
    {
		if(LogUtility.isLoggable())
		{
			LogUtility.enter(4521985);
		}
	    boolean retval = false;
	    // Removes every key stored for one record within one datastore; the key is not part of the
	    // filter.
	    SQLiteDatabase db = this.helper.getWritableDatabase();
	    
	    if(this.isValidDeleteAll(db, datastoreId, recordId) == false)
	    {
	    	retval = false;
	    }
	    else
	    {
	    	retval = this.deleteAllInner(db, datastoreId, recordId);
	    }
		if(LogUtility.isLoggable())
		{
			LogUtility.leave(4521985, 0, Boolean.toString(retval));
		}
	    return retval;
    }

	private boolean isValidDeleteAll(final SQLiteDatabase db, final int datastoreId, final String recordId)
    {
	    boolean retval = false;
	    if(db == null)
	    {
			if(LogUtility.isLoggable())
			{
				Log.w("PFSCSDK", "deleteAll: db is null.");
			}
	    }
	    else if(recordId == null)
	    {
			if(LogUtility.isLoggable())
			{
				Log.w("PFSCSDK", "deleteAll: recordId is null.");
			}
	    }
	    else
	    {
	    	retval = true;
	    }
	    return retval;
    }

	private boolean deleteAllInner(final SQLiteDatabase db, final int datastoreId, final String recordId)
    {
	    boolean retval = false;

		String whereClause = FIELD_DATASTOREID + " = ? AND " + FIELD_ID + " = ?";
		String[] whereArgs = { Integer.toString(datastoreId), recordId};
		int count = db.delete(TABLE_NAME, whereClause, whereArgs);
		// delete returns the number of removed rows, so deleting zero rows still counts as
		// success.
		retval = (count > -1);
	    return retval;
    }

	@Override
    public boolean getValues(int datastoreId, String recordId, ContentValues outValues)
    {
		if(LogUtility.isLoggable())
		{
			LogUtility.enter(4521986);
		}
	    boolean retval = false;
	    // Only reads are done here, so a readable database is enough.
	    SQLiteDatabase db = this.helper.getReadableDatabase();
	    if(this.isValidGetValues(db, datastoreId, recordId, outValues) == false)
	    {
	    	retval = false;
	    }
	    else
	    {
	    	retval = this.getValuesInner(db, datastoreId, recordId, outValues);
	    }
		if(LogUtility.isLoggable())
		{
			LogUtility.leave(4521986, 0, Boolean.toString(retval));
		}
	    return retval;
    }

	private boolean isValidGetValues(final SQLiteDatabase db, final int datastoreId, final String recordId, final ContentValues outValues)
    {
	    boolean retval = false;
	    if(db == null)
	    {
			if(LogUtility.isLoggable())
			{
				Log.w("PFSCSDK", "deleteAll: db is null.");
			}
	    }
	    else if(recordId == null)
	    {
			if(LogUtility.isLoggable())
			{
				Log.w("PFSCSDK", "deleteAll: recordId is null.");
			}
	    }
	    else if(outValues == null)
	    {
			if(LogUtility.isLoggable())
			{
				Log.w("PFSCSDK", "deleteAll: outValues is null.");
			}
	    }
	    else
	    {
	    	retval = true;
	    }
	    return retval;
    }

	private boolean getValuesInner(final SQLiteDatabase db, final int datastoreId, final String recordId, final ContentValues outValues)
    {
	    boolean retval = false;
		String[] projection = { FIELD_KEY, FIELD_VALUE };
		String selection = FIELD_DATASTOREID + " = ? AND " + FIELD_ID + " = ?";
		String[] selectionArgs = { Integer.toString(datastoreId), recordId};
		Cursor cursor = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, null);
		if(cursor != null)
		{
			retval = true;
			// Entries are added to outValues without clearing it first. Matching keys are
			// overwritten and any other entries stay. A record with no rows still returns true and
			// leaves outValues unchanged.
			this.getValuesFromCursor(cursor, outValues);
			cursor.close();
		}
	    return retval;
    }
	
	private void getValuesFromCursor(final Cursor cursor, final ContentValues values)
    {
	    // moveToFirst is false on an empty cursor, so the loop is skipped entirely.
	    if(cursor.moveToFirst())
	    {
	    	do
	    	{
	    		// A column index is -1 when the column is missing, and such rows are skipped by
	    		// the check below.
	    		int keyIndex = cursor.getColumnIndex(FIELD_KEY);
	    		int valIndex = cursor.getColumnIndex(FIELD_VALUE);
	    		if(keyIndex > -1 && valIndex > -1)
	    		{
	    			String key = cursor.getString(keyIndex);
	    			Long value = null;
	    			// This keeps a SQL NULL as a null Long instead of reading it as a number, so
	    			// callers can tell a stored null apart from a stored value.
	    			if(cursor.isNull(valIndex) == false)
	    			{
	    				value = new Long(cursor.getLong(valIndex));
	    			}
	    			// A key with a NULL value is still put into the map, with null as its value.
	    			values.put(key, value);
	    		}
	    	} while (cursor.moveToNext());
	    }
    }

	@Override
    public boolean hasValue(int datastoreId, String id)
    {
	    return false;
    }

	@Override
    public boolean deleteAllByDatastoreId(int datastoreId)
    {
		if(LogUtility.isLoggable())
		{
			LogUtility.enter(4521989);
		}
	    boolean retval = false;
	    SQLiteDatabase db = this.helper.getWritableDatabase();
	    if(this.isValidDeleteAllByDatastoreId(db, datastoreId) == false)
	    {
	    	retval = false;
	    }
	    else
	    {
	    	retval = this.deleteAllByDatastoreIdInner(db, datastoreId);
	    }
		if(LogUtility.isLoggable())
		{
			LogUtility.leave(4521989, 0, Boolean.toString(retval));
		}
	    return retval;
    }

	private boolean isValidDeleteAllByDatastoreId(final SQLiteDatabase db, final int datastoreId)
    {
	    boolean retval = false;
	    if(db == null)
	    {
			if(LogUtility.isLoggable())
			{
				Log.w("PFSCSDK", "deleteAllByDatastoreId: db is null.");
			}
	    }
	    else
	    {
	    	retval = true;
	    }
	    return retval;
    }
	
	/**
	 * Removes every record and key in the datastore, whatever their record id.
	 */
	private boolean deleteAllByDatastoreIdInner(final SQLiteDatabase db, final int datastoreId)
	{
	    boolean retval = false;

		String whereClause = FIELD_DATASTOREID + " = ?";
		String[] whereArgs = { Integer.toString(datastoreId)};
		int count = db.delete(TABLE_NAME, whereClause, whereArgs);
		// As in deleteAllInner, any row count, including zero, is reported as success.
		retval = (count > -1);
	    return retval;
	}

	@Override
	public boolean resetData()
	{
		if(LogUtility.isLoggable())
		{
			LogUtility.enter(4521990);
		}
		// Delegates to the shared Utility.resetData with this helper and this table's name, and
		// returns its result unchanged.
		boolean retval = Utility.resetData(this.helper, TABLE_NAME);
		if(LogUtility.isLoggable())
		{
			LogUtility.leave(4521990, 0, Boolean.toString(retval));
		}
		return retval;
	}
}
