package com.brivelor.sync;

import android.database.Cursor;

/**
 * Cursor reads by column name.
 */
public class CursorHelper {

    /**
     * @return the column's value in the current row, or null when the cursor has no such column
     */
    public static String getString(Cursor c, String columnName) {
        int index = c.getColumnIndex(columnName);
        return index < 0 ? null : c.getString(index);
    }
}
