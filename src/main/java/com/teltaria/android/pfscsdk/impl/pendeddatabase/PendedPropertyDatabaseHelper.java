/*
 * Creates the SQLite file that holds pended property values, with one table per value type. Each
 * table allows only one row per datastore ID, record ID and property key, because of its UNIQUE
 * constraint. onUpgrade is empty, so existing tables keep their schema when the version changes.
 */
package com.teltaria.android.pfscsdk.impl.pendeddatabase;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The class to establish a contract between SQLite table and Java Object about pended properties.
 */
class PendedPropertyDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Constructor.
     * @param context Application context.
     */
    public PendedPropertyDatabaseHelper(final Context context) {
        // Opens version 1 with the default cursor factory; onCreate runs only when this file does
        // not exist yet.
        super(context, "pfscsdk-property.db", null, 1);
    }

    @Override
    public void onCreate(final SQLiteDatabase database) {
        // Booleans are stored in an INTEGER column.
        database.execSQL("CREATE TABLE IF NOT EXISTS booleanproperty (DATASTOREID INTEGER NOT NULL,ID TEXT NOT NULL,KEY TEXT NOT NULL,VALUE INTEGER,UNIQUE (DATASTOREID,ID,KEY));");
        database.execSQL("CREATE TABLE IF NOT EXISTS integerproperty (DATASTOREID INTEGER NOT NULL,ID TEXT NOT NULL,KEY TEXT NOT NULL,VALUE INTEGER,UNIQUE (DATASTOREID,ID,KEY));");
        database.execSQL("CREATE TABLE IF NOT EXISTS floatproperty (DATASTOREID INTEGER NOT NULL,ID TEXT NOT NULL,KEY TEXT NOT NULL,VALUE REAL,UNIQUE (DATASTOREID,ID,KEY));");
        database.execSQL("CREATE TABLE IF NOT EXISTS stringproperty (DATASTOREID INTEGER NOT NULL,ID TEXT NOT NULL,KEY TEXT NOT NULL,VALUE TEXT,UNIQUE (DATASTOREID,ID,KEY));");
        // A string array is stored in a single TEXT value per key.
        database.execSQL("CREATE TABLE IF NOT EXISTS stringarrayproperty (DATASTOREID INTEGER NOT NULL,ID TEXT NOT NULL,KEY TEXT NOT NULL,VALUE TEXT,UNIQUE (DATASTOREID,ID,KEY));");
        // Dates are stored as INTEGER values.
        database.execSQL("CREATE TABLE IF NOT EXISTS dateproperty (DATASTOREID INTEGER NOT NULL,ID TEXT NOT NULL,KEY TEXT NOT NULL,VALUE INTEGER,UNIQUE (DATASTOREID,ID,KEY));");
        // The binary table's schema is defined by BinaryPropertyDatabase rather than written
        // inline.
        database.execSQL(BinaryPropertyDatabase.CREATE_STATEMENT);
        database.execSQL("CREATE TABLE IF NOT EXISTS longproperty (DATASTOREID INTEGER NOT NULL,ID TEXT NOT NULL,KEY TEXT NOT NULL,VALUE INTEGER,UNIQUE (DATASTOREID,ID,KEY));");
        database.execSQL("CREATE TABLE IF NOT EXISTS filepathproperty (DATASTOREID INTEGER NOT NULL,ID TEXT NOT NULL,KEY TEXT NOT NULL,VALUE TEXT,UNIQUE (DATASTOREID,ID,KEY));");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Do nothing, because this is first version.
    }
}
