/*
 * Stores nullable TEXT property values in one SQLite table, one row per datastore id, record id
 * and key, behind the PropertyDatabase operations. Every public operation follows the same order:
 * optional enter logging, a database from the shared helper, a private validator, a private SQL
 * worker, then optional leave logging of the boolean result. getInstance builds the single
 * instance from the first non-null helper and keeps it. The UNIQUE constraint on the id triple
 * allows one row per key, which is what lets insertOrUpdate pick update or insert from a row
 * count.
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
 * String values map to a TEXT column; a null String is stored as SQL NULL.
 */
class FilePathPropertyDatabase implements PropertyDatabase<String> {
	private static final String TABLE_NAME = "filepathproperty";
	private static final String FIELD_DATASTOREID = "DATASTOREID";
	private static final String FIELD_ID = "ID";
	private static final String FIELD_KEY = "KEY";
	private static final String FIELD_VALUE = "VALUE";
	/**
	 * Shared instance, set on the first getInstance call with a helper and kept from then on.
	 */
	private static FilePathPropertyDatabase instance;
	private SQLiteOpenHelper helper;
	/**
	 * IF NOT EXISTS lets the statement run again on an existing table without error. VALUE alone
	 * may be NULL, so a key may exist with no string.
	 */
	public static final String CREATE_STATEMENT = ""
			+ "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
			+ FIELD_DATASTOREID + " INTEGER" + " NOT NULL,"
			+ FIELD_ID + " TEXT" + " NOT NULL,"
			+ FIELD_KEY + " TEXT" + " NOT NULL,"
			+ FIELD_VALUE + " TEXT" + ","
			+ "UNIQUE ("
			+ "" + FIELD_DATASTOREID + ","
			+ "" + FIELD_ID + ","
			+ "" + FIELD_KEY + ""
			+ ")"
			+ ");";

	/**
	 * A null helper never creates the instance, so early calls with null return null. Once
	 * created, any helper passed later is ignored.
	 */
	public static FilePathPropertyDatabase getInstance(SQLiteOpenHelper helper) {
		if (helper != null) {
			if (instance == null) {
				instance = new FilePathPropertyDatabase(helper);
			}
		}
		return instance;
	}

	/**
	 * Keeps the helper and opens a database from it in each operation.
	 */
	protected FilePathPropertyDatabase(SQLiteOpenHelper helper) {
		this.helper = helper;
	}
	
	@Override
	public boolean insertOrUpdate(int datastoreId, String recordId, String key, String value) {
		// log
		// entering
		final int logId = 4915204;
		if (LogUtility.isLoggable()) {
			LogUtility.enter(logId);
		}
		// The database is null-checked by the validator below rather than here.
		SQLiteDatabase db = helper.getWritableDatabase();
		boolean retval = isValidInserOrUpdate(db, datastoreId, recordId, key, value);
		if (!retval) {
			// do nothing
		} else {
			// The existence check is needed because updating a missing row reports false, and
			// inserting a triple that already exists violates the UNIQUE constraint, making insert
			// return -1.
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
	 * Fails on a null database, record id or key and logs which one when logging is on. A null
	 * value passes, and any int datastoreId is accepted.
	 */
	private boolean isValidInserOrUpdate(SQLiteDatabase db, int datastoreId, String recordId, String key, String value) {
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
	 * Answers from the row count alone, never reading VALUE. For datastoreId 7, record "a" and key
	 * "path" the arguments bound are {"7", "a", "path"}.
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
		// A null cursor is treated as no row, which leads to insert.
		if (cursor != null) {
			retval = cursor.getCount() > 0 ? true : false;
			cursor.close();
		}
		return retval;
	}

	/**
	 * Changes only VALUE; true needs one changed row, and the UNIQUE constraint means no more than
	 * one can match.
	 */
	private boolean update(SQLiteDatabase db, int datastoreId, String recordId, String key, String value) {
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

	private boolean insert(SQLiteDatabase db, int datastoreId, String recordId, String key, String value) {
		ContentValues values = createContentValues(datastoreId, recordId, key, value);
		long _id = 0;
		_id = db.insert(TABLE_NAME, null, values);
		// insert returns -1 on an error such as a constraint conflict instead of throwing.
		boolean retval = _id != -1;
		return retval;
	}

	private ContentValues createContentValues(int datastoreId, String recordId, String key, String value) {
		ContentValues values = new ContentValues();
		values.put(FIELD_DATASTOREID, datastoreId);
		values.put(FIELD_ID, recordId);
		values.put(FIELD_KEY, key);
		values.put(FIELD_VALUE, value);
		return values;
	}
	
	/**
	 * Removes all keys for one record in one datastore; true whenever validation passes and the
	 * delete runs.
	 */
	@Override
	public boolean deleteAll(int datastoreId, String recordId) {
		// log
		// entering
		final int logId = 4915201;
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
		// delete returns the removed-row count, so zero passes as well and an empty record still
		// reports success.
		boolean retval = count > -1 ? true : false;
		return retval;
	}
	
	/**
	 * Fills outValues with each stored key and value for the record, leaving unrelated entries in
	 * place and overwriting any with the same key. Only reads, so a readable database is used.
	 */
	@Override
	public boolean getValues(int datastoreId, String recordId, ContentValues outValues) {
		// log
		// entering
		final int logId = 4915203;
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
	 * outValues is required as well, because results are written into it.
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
		// True whenever a cursor comes back, even with no rows and outValues untouched.
		boolean retval = false;
		if (cursor != null) {
			getValuesFromCursor(cursor, outValues);
			cursor.close();
			retval = true;
		}
		return retval;
	}

	/**
	 * Indexes are looked up per row, and rows where either column is missing (-1) are skipped.
	 * isNull is tested so a stored NULL is put as an explicit null entry instead of depending on
	 * how getString handles NULL.
	 */
	private void getValuesFromCursor(Cursor cursor, ContentValues outValues) {
		if (cursor.moveToFirst()) {
			do {
				int keyIndex = cursor.getColumnIndex(FIELD_KEY);
				int valueIndex = cursor.getColumnIndex(FIELD_VALUE);
				if (keyIndex > -1 && valueIndex > -1) {
					String key = cursor.getString(keyIndex);
					String value = cursor.isNull(valueIndex) ? null : cursor.getString(valueIndex);
					outValues.put(key, value);
				}
			} while (cursor.moveToNext());
		}
	}

	/**
	 * Always false, and no query runs.
	 */
	@Override
	public boolean hasValue(int datastoreId, String id) {
		// file path property database doesn't use this method.
		return false;
	}
	
	/**
	 * Deletes every row for the datastore id regardless of record or key. Only the database is
	 * validated, since the id is a primitive, and success does not depend on any rows being
	 * removed.
	 */
	@Override
	public boolean deleteAllByDatastoreId(int datastoreId) {
		// log
		// entering
		final int logId = 4915205;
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
	 * Passes the helper and this table's name to Utility.resetData and returns whatever it
	 * reports, with no validator first.
	 */
	@Override
	public boolean resetData() {
		// log
		// entering
		final int logId = 4915206;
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
