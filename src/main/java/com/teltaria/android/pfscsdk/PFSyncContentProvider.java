/*
 * Stub provider: query and getType return null, while insert, update and delete only write a
 * verbose log line under TAG and report that nothing changed, as a null URI or zero rows.
 */
package com.teltaria.android.pfscsdk;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class PFSyncContentProvider extends ContentProvider {
	public static final String TAG = "PFSCSDK";

	/**
	 * Returning false tells the platform the provider did not load successfully.
	 */
	public boolean onCreate() {
		return false;
	}

	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		return null;
	}

	public String getType(Uri uri) {
		return null;
	}

	public Uri insert(Uri uri, ContentValues values) {
		Log.v(TAG, "insert: uri=" + uri.toString() + " values={" + values.toString() + "}");
		return null;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		Log.v(TAG, "update: uri=" + uri.toString());
		// Zero rows reported as changed, as delete also reports.
		return 0;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Log.v(TAG, "delete: uri=" + uri.toString());
		return 0;
	}
}
