/*
 * Stores nullable INTEGER property values in one SQLite table, one row per datastore id, record id
 * and key, and serves them through the PropertyDatabase operations. Each public operation runs the
 * same sequence: optional enter logging, a database from the shared helper, a private validator, a
 * private worker that runs the SQL, then optional leave logging of the boolean result. The single
 * instance is built from the first non-null helper given to getInstance, and later calls keep
 * using that helper. The UNIQUE constraint on the id triple keeps at most one row per key, and
 * insertOrUpdate relies on it when choosing update or insert.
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
 * Long values are written to and read from an INTEGER column; a null Long is stored as SQL NULL
 * rather than rejected.
 */
class DatePropertyDatabase implements PropertyDatabase<Long> {
	private static final String TABLE_NAME = "dateproperty";
	private static final String FIELD_DATASTOREID = "DATASTOREID";
	private static final String FIELD_ID = "ID";
	private static final String FIELD_KEY = "KEY";
	private static final String FIELD_VALUE = "VALUE";
	/**
	 * Shared instance, created lazily by getInstance and never replaced once set.
	 */
	private static DatePropertyDatabase instance;
	private SQLiteOpenHelper helper;
	/**
	 * IF NOT EXISTS lets this statement run on a database that already has the table without
	 * failing. VALUE is the only nullable column, so a key can exist with no date.
	 */
	public static final String CREATE_STATEMENT = ""
			+ "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ FIELD_DATASTOREID + " INTEGER" + " NOT NULL,"
			+ FIELD_ID + " TEXT" + " NOT NULL,"
			+ FIELD_KEY + " TEXT" + " NOT NULL,"
			+ FIELD_VALUE + " INTEGER" + ","
			+ "UNIQUE ("
			+ "" + FIELD_DATASTOREID + ","
			+ "" + FIELD_ID + ","
			+ "" + FIELD_KEY + ""
			+ ")"
			+ ");";

	/**
	 * Creates the instance only when a helper is supplied, so calls with null before any
	 * successful call return null. After creation the argument is ignored, even if it is a
	 * different helper.
	 */
	public static DatePropertyDatabase getInstance(SQLiteOpenHelper helper) {
		if (helper != null) {
			if (instance == null) {
				instance = new DatePropertyDatabase(helper);
			}
		}
		return instance;
	}

	/**
	 * Keeps the helper; each operation opens its database from it on demand instead of holding one
	 * open.
	 */
	protected DatePropertyDatabase(SQLiteOpenHelper helper) {
		this.helper = helper;
	}
	
	@Override
	public boolean insertOrUpdate(int datastoreId, String recordId, String key, Long value) {
		// log
		// entering
		final int logId = 4456448;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}
		// The database is null-checked by the validator below rather than here.
		SQLiteDatabase db = helper.getWritableDatabase();
		boolean retval = isValidInserOrUpdate(db, datastoreId, recordId, key, value);
		if (!retval) {
			// do nothing
		} else {
			// Checking first matters: updating a missing row changes nothing and reports false,
			// and inserting an existing triple breaks the UNIQUE constraint, so insert returns -1.
			retval = hasRecord(db, datastoreId, recordId, key);
			if (retval) {
				retval = update(db, datastoreId, recordId, key, value);
			} else {
				retval = insert(db, datastoreId, recordId, key, value);
			}
		}
		// log
		// return
		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, Boolean.toString(retval));
		}
		return retval;
	}

	/**
	 * Rejects a null database, record id or key, logging which one when logging is on. The value
	 * may be null, and datastoreId is not range-checked, so zero or negative ids are accepted.
	 */
	private boolean isValidInserOrUpdate(SQLiteDatabase db, int datastoreId, String recordId, String key, Long value) {
		boolean retval = false;
		if (db == null) {
			if (LogUtility.isLoggable()) {
				Log.w("PFSCSDK", "insertOrUpdate: db is null.");
			}
		} else if (recordId == null) {
			if (LogUtility.isLoggable()) {
				Log.w("PFSCSDK", "insertOrUpdate: recordId is null.");
			}
		} else if (key == null) {
			if (LogUtility.isLoggable()) {
				Log.w("PFSCSDK", "insertOrUpdate: key is null.");
			}
		} else {
			retval = true;
		}
		return retval;
	}

	/**
	 * Only the row count is used; the selected VALUE column is never read. For datastoreId 3,
	 * record "r1" and key "start" the bound arguments are {"3", "r1", "start"}.
	 */
	private boolean hasRecord(SQLiteDatabase db, int datastoreId, String recordId, String key) {
		String[] columns = { FIELD_VALUE };
		String selection = ""
				+ FIELD_DATASTOREID + " = ?"
				+ " AND "
				+ FIELD_ID + " = ?"
				+ " AND "
				+ FIELD_KEY + " = ?"
				+ "";
		String[] selectionArgs = { Integer.toString(datastoreId), recordId, key };
		Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs,
				null, null, null);
		boolean retval = false;
		// A null cursor counts as no row, which sends the caller to insert.
		if (cursor != null) {
			retval = cursor.getCount() > 0 ? true : false;
			cursor.close();
		}
		return retval;
	}

	/**
	 * Rewrites only VALUE for the matching triple. Success needs at least one changed row, and the
	 * UNIQUE constraint allows at most one.
	 */
	private boolean update(SQLiteDatabase db, int datastoreId, String recordId, String key, Long value) {
		String whereClause = ""
				+ FIELD_DATASTOREID + " = ?"
				+ " AND "
				+ FIELD_ID + " = ?"
				+ " AND "
				+ FIELD_KEY + " = ?"
				+ "";
		String[] whereArgs = { Integer.toString(datastoreId), recordId, key };
		ContentValues values = new ContentValues();
		values.put(FIELD_VALUE, value);
		int count = 0;
		count = db.update(TABLE_NAME, values, whereClause, whereArgs);
		boolean retval = count > 0 ? true : false;
		return retval;
	}

	private boolean insert(SQLiteDatabase db, int datastoreId, String recordId, String key, Long value) {
		ContentValues values = createContentValues(datastoreId, recordId, key, value);
		long _id = 0;
		_id = db.insert(TABLE_NAME, null, values);
		// SQLiteDatabase.insert reports errors such as a constraint violation by returning -1
		// instead of throwing.
		boolean retval = _id != -1;
		return retval;
	}

	private ContentValues createContentValues(int datastoreId, String recordId, String key, Long value) {
		ContentValues values = new ContentValues();
		values.put(FIELD_DATASTOREID, datastoreId);
		values.put(FIELD_ID, recordId);
		values.put(FIELD_KEY, key);
		values.put(FIELD_VALUE, value);
		return values;
	}
	
	/**
	 * Removes every key stored for one record in one datastore. The value is true whenever
	 * validation passes and the delete runs.
	 */
	@Override
	public boolean deleteAll(int datastoreId, String recordId) {
		// log
		// entering
		final int logId = 4456449;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		boolean retval = isValidDeleteAll(db, datastoreId, recordId);
		if (!retval) {
			// do nothing
		} else {
			retval = deleteAllInner(db, datastoreId, recordId);
		}
		// log
		// return
		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, Boolean.toString(retval));
		}
		return retval;
	}

	private boolean isValidDeleteAll(SQLiteDatabase db, int datastoreId, String recordId) {
		boolean retval = false;
		if (db == null) {
			if (LogUtility.isLoggable()) {
				Log.w("PFSCSDK", "deleteAll: db is null.");
			}
		} else if (recordId == null) {
			if (LogUtility.isLoggable()) {
				Log.w("PFSCSDK", "deleteAll: recordId is null.");
			}
		} else {
			retval = true;
		}
		return retval;
	}

	private boolean deleteAllInner(SQLiteDatabase db, int datastoreId, String recordId) {
		String whereClause = ""
				+ FIELD_DATASTOREID + " = ?"
				+ " AND "
				+ FIELD_ID + " = ?"
				+ "";
		String[] whereArgs = { Integer.toString(datastoreId), recordId };
		int count = 0;
		count = db.delete(TABLE_NAME, whereClause, whereArgs);
		// delete returns the number of removed rows, so zero also passes; a record with no stored
		// dates still counts as deleted.
		boolean retval = count > -1 ? true : false;
		return retval;
	}
	
	/**
	 * Copies each stored key and value of the record into outValues, keyed by property key.
	 * Entries already in outValues stay unless a stored key overwrites them. A readable database
	 * is enough because nothing is written.
	 */
	@Override
	public boolean getValues(int datastoreId, String recordId, ContentValues outValues) {
		// log
		// entering
		final int logId = 4456450;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}
		SQLiteDatabase db = helper.getReadableDatabase();
		boolean retval = isValidGetValues(db, datastoreId, recordId, outValues);
		if (!retval) {
			// do nothing
		} else {
			retval = getValuesInner(db, datastoreId, recordId, outValues);
		}
		// log
		// return
		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, Boolean.toString(retval));
		}
		return retval;
	}

	/**
	 * outValues must be non-null too, because the results are written into it.
	 */
	private boolean isValidGetValues(SQLiteDatabase db, int datastoreId, String recordId, ContentValues outValues) {
		boolean retval = false;
		if (db == null) {
			if (LogUtility.isLoggable()) {
				Log.w("PFSCSDK", "deleteAll: db is null.");
			}
		} else if (recordId == null) {
			if (LogUtility.isLoggable()) {
				Log.w("PFSCSDK", "deleteAll: recordId is null.");
			}
		} else if (outValues == null) {
			if (LogUtility.isLoggable()) {
				Log.w("PFSCSDK", "deleteAll: outValues is null.");
			}
		} else {
			retval = true;
		}
		return retval;
	}

	private boolean getValuesInner(SQLiteDatabase db, int datastoreId, String recordId, ContentValues outValues) {
		String[] columns = {
				FIELD_KEY,
				FIELD_VALUE,
		};
		String selection = ""
				+ FIELD_DATASTOREID + " = ?"
				+ " AND "
				+ FIELD_ID + " = ?"
				+ "";
		String[] selectionArgs = { Integer.toString(datastoreId), recordId };
		Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs,
				null, null, null);
		// True once the query returns a cursor, even with no rows, in which case outValues is left
		// as it was.
		boolean retval = false;
		if (cursor != null) {
			getValuesFromCursor(cursor, outValues);
			cursor.close();
			retval = true;
		}
		return retval;
	}

	/**
	 * Column indexes are looked up on every row, and a row is skipped when either is -1, meaning
	 * the column is absent from the cursor. isNull is checked first because getLong returns a
	 * primitive and cannot report NULL.
	 */
	private void getValuesFromCursor(Cursor cursor, ContentValues outValues) {
		if (cursor.moveToFirst()) {
			do {
				int keyIndex = cursor.getColumnIndex(FIELD_KEY);
				int valueIndex = cursor.getColumnIndex(FIELD_VALUE);
				if (keyIndex > -1 && valueIndex > -1) {
					String key = cursor.getString(keyIndex);
					Long value = cursor.isNull(valueIndex) ? null : cursor.getLong(valueIndex);
					outValues.put(key, value);
				}
			} while (cursor.moveToNext());
		}
	}

	/**
	 * Returns false for any arguments without querying the table.
	 */
	@Override
	public boolean hasValue(int datastoreId, String id) {
		// date property database doesn't use this method.
		return false;
	}
	
	/**
	 * Deletes every row under one datastore id, whatever its record id or key. Only the database
	 * is validated, since the id is a primitive; the result is true whenever the delete runs,
	 * including when it removes nothing.
	 */
	@Override
	public boolean deleteAllByDatastoreId(int datastoreId) {
		// log
		// entering
		final int logId = 4456453;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		boolean retval = isValidDeleteAllByDatastoreId(db, datastoreId);
		if (!retval) {
			// do nothing
		} else {
			retval = deleteAllByDatastoreIdInner(db, datastoreId);
		}
		// log
		// return
		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, Boolean.toString(retval));
		}
		return retval;
	}

	private boolean isValidDeleteAllByDatastoreId(SQLiteDatabase db, int datastoreId) {
		boolean retval = false;
		if (db == null) {
			if (LogUtility.isLoggable()) {
				Log.w("PFSCSDK", "deleteAllByDatastoreId: db is null.");
			}
		} else {
			retval = true;
		}
		return retval;
	}

	private boolean deleteAllByDatastoreIdInner(SQLiteDatabase db, int datastoreId) {
		String whereClause = ""
				+ FIELD_DATASTOREID + " = ?"
				+ "";
		String[] whereArgs = { Integer.toString(datastoreId) };
		int count = 0;
		count = db.delete(TABLE_NAME, whereClause, whereArgs);
		boolean retval = count > -1 ? true : false;
		return retval;
	}

	/**
	 * Hands this table's name and the helper to Utility.resetData and returns its result
	 * unchanged; no validator runs first.
	 */
	@Override
	public boolean resetData() {
		// log
		// entering
		final int logId = 4456454;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}
		boolean retval = Utility.resetData(helper, TABLE_NAME);
		// log
		// return
		if (LogUtility.isLoggable()) {
			LogUtility.leave(logId, 0, Boolean.toString(retval));
		}
		return retval;
	}
}
