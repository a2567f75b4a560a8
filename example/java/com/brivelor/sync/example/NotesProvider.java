package com.brivelor.sync.example;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The example host's notes: a table of records the app keeps itself and syncs through the SDK
 * (PFSyncService with the notes settings). content://AUTHORITY/notes and .../notes/ID.
 */
public class NotesProvider extends ContentProvider {

    public static final String AUTHORITY = "com.brivelor.sync.example.notes";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "notes.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE notes (_id INTEGER PRIMARY KEY AUTOINCREMENT, UniqueKey TEXT, Title TEXT, Text TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** The selection for the uri: a note's id, and the caller's selection. */
    private static String where(Uri uri, String selection) {
        String id = uri.getPathSegments().size() > 1 ? "_id = " + ContentUris.parseId(uri) : null;
        if (id == null) {
            return selection;
        }
        return selection == null ? id : id + " AND (" + selection + ")";
    }

    /** The values without the keys the SDK adds for itself (data type, estimated size). */
    private static ContentValues columns(ContentValues values) {
        ContentValues cv = new ContentValues(values);
        cv.remove("_data_type");
        cv.remove("_estimate_size");
        return cv;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        return helper.getReadableDatabase().query("notes", projection, where(uri, selection), args, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert("notes", null, columns(values));
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return helper.getWritableDatabase().update("notes", columns(values), where(uri, selection), args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return helper.getWritableDatabase().delete("notes", where(uri, selection), args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

}
