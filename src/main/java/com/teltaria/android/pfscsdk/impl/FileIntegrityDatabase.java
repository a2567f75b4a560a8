/*
 * Keeps an SQLite table that maps a (datastore ID, record ID, name) triple to a file path and a
 * value string, behind a lazily created shared instance. insertOrUpdate checks for an existing row
 * with the same triple and then updates or inserts. getFileIntegrityData copies a matching row
 * into a caller-supplied holder, and delete and deleteByDatastoreId remove rows for one record or
 * for a whole datastore. Each of these follows the same shape: log entry, open the database
 * through the helper, run a validator that logs and rejects null arguments, call an inner helper,
 * and log the boolean result.
 */
package com.teltaria.android.pfscsdk.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * ファイルの整合性確認に利用するファイル情報を管理するDataBaseクラスです。<br/>
 * また、シングルトンになっています。
 */
public class FileIntegrityDatabase {
    /**
     * Column names are shared by the schema and every query; DATASTOREID, RECORDID and NAME
     * together form the table's unique key.
     */
    private static final String TABLE_NAME = "fileintegrity";
    private static final String FIELD_DATASTOREID = "DATASTOREID";
    private static final String FIELD_RECORDID = "RECORDID";
    private static final String FIELD_NAME = "NAME";
    private static final String FIELD_FILEPATH = "FILEPATH";
    private static final String FIELD_VALUE = "VALUE";

    /**
     * Output holder filled by getFileIntegrityData; its fields are written only when a row matches
     * and are otherwise left as the caller set them.
     */
    public static class FileIntegrityData {
        public String filePath;
        public String value;
    }

    /**
     * Passed to the open helper as the schema version; onUpgrade has no body, so raising this
     * number runs no migration.
     */
    public static final int DB_VERSION = 1;

    /**
     * Created by the first getInstance call that has a non-null context, and returned unchanged by
     * all later calls.
     */
    private static FileIntegrityDatabase instance;

    private SQLiteOpenHelper helper;

    /**
     * Opens fileintegrity.db; SQLiteOpenHelper calls onCreate when the database file is first
     * created.
     */
    private static class FileIntegrityDatabaseOpenHelper extends SQLiteOpenHelper {


        // データベースファイル名の定数フィールド
        private static final String DATABASE_NAME = "fileintegrity.db";

        /**
         * コンストラクタ
         * @param context 現在のコンテキスト
         */
        public FileIntegrityDatabaseOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // テーブル作成
            final String STATEMENT = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                    FIELD_DATASTOREID + " INTEGER NOT NULL," +
                    FIELD_RECORDID + " TEXT NOT NULL," +
                    FIELD_NAME + " TEXT NOT NULL," +
                    FIELD_FILEPATH + " TEXT NOT NULL," +
                    FIELD_VALUE + " TEXT NOT NULL," +
                    "UNIQUE (" + FIELD_DATASTOREID + "," + FIELD_RECORDID + "," + FIELD_NAME + ")" +
                    ");";
            // Because of the UNIQUE constraint on the triple, a second plain insert for the same
            // triple fails, which is why insertOrUpdate looks for an existing row first.
            db.execSQL(STATEMENT);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * インスタンスを生成あるいは取得します。
     * @param context 現在のコンテキスト
     * @return {@link FileIntegrityDatabase}のインスタンスを返します。
     */
    public static FileIntegrityDatabase getInstance(Context context) {
        // A null context before the first creation yields null, so at least one call must supply a
        // context. Once the instance exists, the context argument is ignored.
        if (context != null && instance == null) {
            instance = new FileIntegrityDatabase(context);
        }
        FileIntegrityDatabase retval = instance;
        return retval;
    }

    /**
     * インスタンスを生成または取得するためにシングルトンパターンを適用しているので、コンストラクターはprotectedにします。
     * @param context 現在のコンテキスト
     */
    protected FileIntegrityDatabase(Context context) {
        // Only the helper is built here; the database itself is opened by each operation through
        // getWritableDatabase or getReadableDatabase.
        helper = new FileIntegrityDatabaseOpenHelper(context);
    }

    /**
     * ファイルの整合性確認に必要な情報をDBに追加または更新します。 <br>
     * @param datastoreId 追加したいDataStoreのID
     * @param recordId 追加したいレコードID
     * @param name 追加したい名前
     * @param filePath ファイルパス
     * @param value 値
     * @return 処理に成功した場合はtrueを返します。
     */
    boolean insertOrUpdate(int datastoreId, String recordId, String name, String filePath, String value) {
        int logId = 4784128;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        boolean retval = false;
        SQLiteDatabase db = helper.getWritableDatabase();

        // datastoreId is not checked, so any int is accepted; only the database and the string
        // arguments must be non-null.
        if (!isValidInserOrUpdate(db, datastoreId, recordId, name, filePath, value)) {
            retval = false;
        }
        else if (hasRecord(db, datastoreId, recordId, name)) {
            // For example, (1,"r1","n","/a","v1") on an empty table inserts a row. A later
            // (1,"r1","n","/b","v2") finds that row and overwrites FILEPATH and VALUE, so one row
            // remains.
            retval = update(db, datastoreId, recordId, name, filePath, value);
        }
        else {
            retval = insert(db, datastoreId, recordId, name, filePath, value);
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0,
                    Boolean.toString(retval));
        }
        return retval;
    }

    /**
     * Checks db, recordId, name, filePath and value in that order. The first null is logged under
     * the PFSCSDK tag when LogUtility allows logging, and the method returns false. Empty strings
     * pass.
     */
    private boolean isValidInserOrUpdate(SQLiteDatabase db, int datastoreId, String recordId,
            String name, String filePath, String value) {
        boolean retval = false;
        if (db == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "insertOrUpdate: db is null.");
            }
        }
        else if (recordId == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "insertOrUpdate: recordId is null.");
            }
        }
        else if (name == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "insertOrUpdate: name is null.");
            }
        }
        else if (filePath == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "insertOrUpdate: filePath is null.");
            }
        }
        else if (value == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "insertOrUpdate: value is null.");
            }
        }
        else {
            retval = true;
        }
        return retval;
    }

    /**
     * Only the row count matters, so a single column is selected; the int key is bound as a string
     * because query takes String arguments.
     */
    private boolean hasRecord(SQLiteDatabase db, int datastoreId, String recordId, String name) {
        String[] columns = {FIELD_VALUE};
        String selection = FIELD_DATASTOREID + " = ?" + " AND " + FIELD_RECORDID + " = ?" + " AND "
                + FIELD_NAME + " = ?";
        String[] selectionArgs = {Integer.toString(datastoreId), recordId, name};
        // DB検索処理
        Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
        boolean retval = false;
        if (cursor != null) {
            // A null cursor counts as no existing row, which sends insertOrUpdate to insert.
            retval = cursor.getCount() > 0;
            // カーソルクローズ
            cursor.close();
        }
        return retval;
    }

    private boolean update(SQLiteDatabase db, int datastoreId, String recordId, String name, String filePath, String value) {
        String whereClause = FIELD_DATASTOREID + " = ?"
                           + " AND " + FIELD_RECORDID + " = ?"
                           + " AND " + FIELD_NAME + " = ?";
        String[] whereArgs = {
                Integer.toString(datastoreId),
                recordId,
                name};
        ContentValues values = new ContentValues();
        values.put(FIELD_FILEPATH, filePath);
        values.put(FIELD_VALUE, value);
        // Only FILEPATH and VALUE are rewritten and the key columns stay as they are; success
        // means at least one row matched the triple.
        int count = db.update(TABLE_NAME, values, whereClause, whereArgs);
        boolean retval = count > 0;
        return retval;
    }

    private boolean insert(SQLiteDatabase db, int datastoreId, String recordId, String name, String filePath, String value) {
        ContentValues values = createContentValues(datastoreId, recordId, name, filePath, value);
        // SQLiteDatabase.insert reports failure, such as a constraint violation, by returning -1
        // rather than throwing.
        long _id = db.insert(TABLE_NAME, null, values);
        boolean retval = (_id != -1);
        return retval;
    }

    private ContentValues createContentValues(int datastoreId, String recordId, String name, String filePath, String value) {
        ContentValues values = new ContentValues();
        // Stored as an int so it matches the INTEGER column.
        values.put(FIELD_DATASTOREID, datastoreId);
        values.put(FIELD_RECORDID, recordId);
        values.put(FIELD_NAME, name);
        values.put(FIELD_FILEPATH, filePath);
        values.put(FIELD_VALUE, value);
        return values;
    }

    /**
     * ファイルの整合性確認に必要な情報を取得します。 <br>
     * @param datastoreId 取得したいDataStoreのID
     * @param recordId 取得したいレコードID
     * @param name 取得したい名前
     * @param outData 取得したデータが格納される
     * @return 1件でも取得に成功した場合はtrueを返します。
     */
    boolean getFileIntegrityData(int datastoreId, String recordId, String name,FileIntegrityData outData) {
        int logId = 4784129;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        boolean retval = false;
        SQLiteDatabase db = helper.getReadableDatabase();
        // recordId, name and outData must be non-null; datastoreId takes any value.
        if (!isValidGetFileIntegrityData(db, datastoreId, recordId, name, outData)) {
            retval = false;
        }
        else {
            retval = getFileIntegrityDataInner(db, datastoreId, recordId, name, outData);
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0,
                    Boolean.toString(retval));
        }
        return retval;
    }

    /**
     * Same null checks as the insert validator, but outData replaces filePath and value.
     */
    private boolean isValidGetFileIntegrityData(SQLiteDatabase db, int datastoreId, String recordId,
            String name, FileIntegrityData outData) {
        boolean retval = false;
        if (db == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "getFileIntegrityData: db is null.");
            }
        }
        else if (recordId == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "getFileIntegrityData: recordId is null.");
            }
        }
        else if (name == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "getFileIntegrityData: name is null.");
            }
        }
        else if (outData == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "getFileIntegrityData: outData is null.");
            }
        }
        else {
            retval = true;
        }
        return retval;
    }

    private boolean getFileIntegrityDataInner(SQLiteDatabase db, int datastoreId, String recordId,
            String name, FileIntegrityData outData) {
        String[] columns = {FIELD_FILEPATH, FIELD_VALUE};
        String selection = FIELD_DATASTOREID + " = ?" + " AND " + FIELD_RECORDID + " = ?" + " AND "
                + FIELD_NAME + " = ?";
        String[] selectionArgs = {Integer.toString(datastoreId), recordId, name};
        // DB検索処理
        Cursor cursor = db.query(TABLE_NAME, columns, selection, selectionArgs, null, null, null);
        boolean retval = false;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                // 移動処理
                cursor.moveToFirst();
                // Indexes are looked up by name rather than assumed from the order of the columns
                // array.
                int filePathIndex = cursor.getColumnIndex(FIELD_FILEPATH);
                int valueIndex = cursor.getColumnIndex(FIELD_VALUE);
                outData.filePath = cursor.getString(filePathIndex);
                outData.value = cursor.getString(valueIndex);
                retval = true;
            }
            else {
                retval = false;
            }
            // カーソルクローズ
            cursor.close();
        }
        return retval;
    }

    /**
     * 指定されたデータを削除します。<br/>
     * @param datastoreId 削除したいDataStoreのID
     * @param recordId 削除したいレコードID
     * @return 処理に成功した場合はtrueを返します。<br>
     *         ※ delete()の処理結果が負(-1)の場合、エラーとする
     */
    boolean delete(int datastoreId, String recordId) {
        int logId = 4784130;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        boolean retval = false;
        SQLiteDatabase db = helper.getWritableDatabase();

        if ( !isValidDelete(db, datastoreId, recordId) ) {
            retval = false;
        }
        else {
            // Rows are matched on datastore ID and record ID only, so every name under that record
            // is removed.
            retval = deleteInner(db, datastoreId, recordId);
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0,
                    Boolean.toString(retval));
        }
        return retval;
    }

    /**
     * Only db and recordId are checked; no name is involved in deletion.
     */
    private boolean isValidDelete(SQLiteDatabase db, int datastoreId, String recordId) {
        boolean retval = false;
        if (db == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "delete: db is null.");
            }
        }
        else if (recordId == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "delete: recordId is null.");
            }
        }
        else {
            retval = true;
        }
        return retval;
    }

    private boolean deleteInner(SQLiteDatabase db, int datastoreId, String recordId) {
        String whereClause = FIELD_DATASTOREID + " = ?" + " AND " + FIELD_RECORDID + " = ?";
        String[] whereArgs = {Integer.toString(datastoreId), recordId};
        int count = db.delete(TABLE_NAME, whereClause, whereArgs);
        // Deleting a record that has no rows still returns true, since zero rows removed passes
        // this check.
        boolean retval = count > -1;
        return retval;
    }

    /**
     * 指定されたdatastoreidのデータを削除します。<br/>
     * @param datastoreId 削除したいDataStoreのID
     * @return 処理に成功した場合はtrueを返します。<br>
     *         ※ delete()の処理結果が負(-1)の場合、エラーとする
     */
    boolean deleteByDatastoreId(int datastoreId) {
        int logId = 4784131;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        boolean retval = false;
        SQLiteDatabase db = helper.getWritableDatabase();

        if ( !isValidDeleteByDatastoreId(db, datastoreId) ) {
            retval = false;
        }
        else {
            retval = deleteByDatastoreIdInner(db, datastoreId);
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0,
                    Boolean.toString(retval));
        }
        return retval;
    }

    /**
     * No arguments need checking beyond db, because datastoreId is an int.
     */
    private boolean isValidDeleteByDatastoreId(SQLiteDatabase db, int datastoreId) {
        boolean retval = false;
        if (db == null) {
            if (LogUtility.isLoggable()) {
                Log.w("PFSCSDK", "deleteByDatastoreId: db is null.");
            }
        }
        else {
            retval = true;
        }
        return retval;
    }

    private boolean deleteByDatastoreIdInner(SQLiteDatabase db, int datastoreId) {
        // Removes every row of the datastore, whatever its record ID or name.
        String whereClause = FIELD_DATASTOREID + " = ?";
        String[] whereArgs = { Integer.toString(datastoreId) };
        int count = db.delete(TABLE_NAME, whereClause, whereArgs);
        boolean retval = count > -1;
        return retval;
    }

    /**
     * DBの全データをクリアします。
     * @return 成功した場合はtrue
     */
    public boolean resetData() {
        int logId = 4784132;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        // Clearing is left to Utility.resetData with this helper and the table name, and its
        // result is returned unchanged.
        boolean retval = Utility.resetData(helper, TABLE_NAME);
        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 0,
                    Boolean.toString(retval));
        }
        return retval;
    }
}
