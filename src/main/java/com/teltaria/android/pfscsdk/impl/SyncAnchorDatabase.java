/*
 * Keeps sync anchors and next-nonce ids in a local SQLite database with two tables: one keyed by
 * store URI, sync mode and arrangement id, the other by store URI, sync mode and nonce key.
 * initiate creates one shared instance, getInstance returns it and dispose releases it, so
 * getInstance returns null until initiate has run and again after dispose. The public write
 * methods check their arguments and open the writable database. They then run an existence query
 * to choose between updating a row and inserting a new one. Each successful nonce insert trims old
 * nonce rows of that store URI toward ten, and the read methods return null when an argument, the
 * database or the single matching row is missing.
 */
package com.teltaria.android.pfscsdk.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import com.teltaria.android.andred.jni.data.NextNonceId;
import com.teltaria.android.andred.jni.data.SyncAnchor;

import java.util.List;

/**
 * SyncAnchor情報を保持するDatabaseへアクセスするクラス。
 * シングルトンオブジェクトであり、SyncAnchor情報の保存・取得を行う。
 * 端末内でのnonceIdの保存も行う。
 */
public final class SyncAnchorDatabase {
    /** Database名。 */
    private static final String DB_NAME = "pfscsdk-anchor.db";

    /** Databaseのバージョン。 */
    public static final int DB_VERSION = 2;

    /**
     * SyncAnchorテーブル名。
     * テーブル内容イメージ.<br>
     * ---------------------------------<br>
     * |STORE_URI|SYNC_MODE|ARRANGEMENT_ID|BASE_CONDITION|<br>
     * |---------+---------+--------------+--------------|<br>
     * | xxxx    | yyyy    | zzzz         | vvvvvvvv     |<br>
     * | xxxx    | yyyy    | yyyy         | wwwwwwww     |<br>
     * ---------------------------------<br>
     */
    private static final String ANCHOR_TABLE = "anchor";

    /**
     * NextNonceIdテーブル名。
     * テーブル内容イメージ.<br>
     * -----------------------------------------------------<br>
     * |STORE_URI|SYNC_MODE|NONCE_KEY|NONCE_ID                |<br>
     * |---------+---------+---------+------------------------|<br>
     * | xxxx    | uuuu    | mmmm    | vvvv                   |<br>
     * | xxxx    | yyyy    | nnnn    | ssss                   |<br>
     * -----------------------------------------------------<br>
     */
    private static final String NONCE_TABLE = "nonce";

    /**
     * STORE_URI列名。
     * StoreUri。<br>
     * NOT NULL。<br>
     */
    private static final String FIELD_STORE_URI = "STORE_URI";

    /**
     * SYNC_MODE列名。
     * 同期種別。<br>
     * NOT NULL。<br>
     */
    private static final String FIELD_SYNC_MODE = "SYNC_MODE";

    /**
     * ARRANGEMENT_ID列名。
     * アレンジメントID。<br>
     * NOT NULL。<br>
     */
    private static final String FIELD_ARRANGEMENT_ID = "ARRANGEMENT_ID";

    /**
     * BASE_CONDITION列名。
     * SyncAnchor。<br>
     * NULL許可。<br>
     */
    private static final String FIELD_BASE_CONDITION = "BASE_CONDITION";

    /**
     * NONCE_ID列名。
     * NextNonceId。<br>
     * NULL許可。<br>
     */
    private static final String FIELD_NONCE_ID = "NONCE_ID";

    /**
     * NONCE_KEY列名。
     * NonceKey。<br>
     * NULL許可。<br>
     */
    private static final String FIELD_NONCE_KEY = "NONCE_KEY";

    /**
     * SyncAnchorテーブルを作成するSQL文。
     */
    private static final String CREATE_ANCHOR_TABLE = "CREATE TABLE IF NOT EXISTS " + ANCHOR_TABLE + " (" +
            FIELD_STORE_URI + " TEXT NOT NULL," +
            FIELD_SYNC_MODE + " TEXT NOT NULL," +
            FIELD_ARRANGEMENT_ID + " TEXT NOT NULL," +
            FIELD_BASE_CONDITION + " TEXT," +
            "UNIQUE(" + FIELD_STORE_URI + ", " + FIELD_SYNC_MODE + ", " + FIELD_ARRANGEMENT_ID + ")" +
            ");";

    /**
     * NextNonceIdテーブルを作成するSQL文。
     */
    private static final String CREATE_NONCE_TABLE
            = "CREATE TABLE IF NOT EXISTS " + NONCE_TABLE + " ("
            + FIELD_STORE_URI + " TEXT NOT NULL,"
            + FIELD_SYNC_MODE + " TEXT NOT NULL,"
            + FIELD_NONCE_KEY + " INTEGER,"
            + FIELD_NONCE_ID + " INTEGER,"
            + "UNIQUE(" + FIELD_STORE_URI + ", "
            + FIELD_SYNC_MODE + ", "
            + FIELD_NONCE_KEY + ")" + ");";

    /** NextNonceIdテーブルを削除するSQL文。 */
    private static final String DROP_NONCE_TABLE = "DROP TABLE IF EXISTS " + NONCE_TABLE;

    /** SyncAnchorにデータがあるか否かの取得で利用するカラム名。 */
    private static final String[] HAS_SYNCANCHORDATA_COLUMNS = {
            FIELD_STORE_URI
    };

    /** SyncAnchorにデータがあるか否かの取得の検索条件。 */
    private static final String HAS_SYNCANCHORDATA_SELECTION = FIELD_STORE_URI + " = ? AND " + FIELD_SYNC_MODE + " = ? AND " + FIELD_ARRANGEMENT_ID + " = ?";

    /** SyncAnchor更新のwhereClause。 */
    private static final String UPDATE_SYNCANCHOR_WHERECLAUSE = FIELD_STORE_URI + " = ? AND " + FIELD_SYNC_MODE + " = ? AND " + FIELD_ARRANGEMENT_ID + " = ?";

    /** SyncAnchor削除のwhereClause。 */
    private static final String DELETE_SYNCANCHOR_WHERECLAUSE = FIELD_STORE_URI + " = ? AND " + FIELD_SYNC_MODE + " = ?";

    /** SyncAnchor削除(URI指定)のwhereClause。 */
    private static final String DELETE_SYNCANCHORS_WHERECLAUSE = FIELD_STORE_URI + " = ?";

    /** SyncAnchor取得の検索条件。 */
    private static final String READ_SYNCANCHOR_SELECTION = FIELD_STORE_URI + " = ? AND " + FIELD_SYNC_MODE + " = ? AND " + FIELD_ARRANGEMENT_ID + " = ?";

    /** SyncAnchor取得対象の列名。 */
    private static final String[] READ_SYNCANCHOR_COLUMNS =
            {FIELD_BASE_CONDITION};

    /** NextNonceのデータが存在チェックで利用するカラム名。 */
    private static final String[] HAS_NONCEDATA_COLUMNS = {
            FIELD_STORE_URI
    };

    /** NextNonceのデータが存在チェックで利用する検索条件。 */
    private static final String HAS_NONCEDATA_SELECTION = FIELD_STORE_URI + " = ?" + " AND " +
            FIELD_SYNC_MODE + " = ?" + " AND " +
            FIELD_NONCE_KEY + " = ?";

    /** NextNonce更新のwhereClause。 */
    private static final String UPDATE_NONCE_WHERECLAUSE = FIELD_STORE_URI + " = ? AND " + FIELD_SYNC_MODE + " = ? AND " + FIELD_NONCE_KEY + " = ?";

    /** NextNonce削除のwhereClause。 */
    private static final String DELETE_NONCE_WHERECLAUSE = FIELD_STORE_URI + " = ? AND " + FIELD_SYNC_MODE + " = ?";

    /** NextNonce削除(URI指定)のwhereClause。 */
    private static final String DELETE_NONCES_WHERECLAUSE = FIELD_STORE_URI + " = ?";

    /** NextNonceの取得の検索条件。 */
    private static final String READ_NONCE_SELECTION = FIELD_STORE_URI + " = ? AND " + FIELD_SYNC_MODE + " = ? AND " + FIELD_NONCE_KEY + " = ?";

    /** NextNonce取得対象の列名。 */
    private static final String[] READ_NONCE_COLUMNS =
            {FIELD_NONCE_ID};

    /**
     * 同期種別の初期値。
     * 同期種別がnullの場合にこの空文字列を使用する。
     */
    private static final String DEFAULT_SYNCMODE = "";

    /**
     * SyncAnchorDatabaseクラスのhelper。
     * 内部クラスのSyncAnchorDatabaseOpenHelperが代入される。
     * これによりhelper.getReadableDatabase()やhelper.getWritableDatabase()を利用する。
     */
    private final SyncAnchorDatabaseOpenHelper helper;

    /**
     * SyncAnchorDatabaseクラスのインスタンス。
     * initiate()で作成され、dispose()でnullに戻される。
     */
    private static SyncAnchorDatabase instance = null;

    //********** SyncAnchorDatabaseOpenHelper 内部クラス **********

    /**
     * Databaseに対するOpenHelperクラス。
     * DBファイルの作成、テーブルの作成/破棄を行う.
     */
    private static final class SyncAnchorDatabaseOpenHelper extends SQLiteOpenHelper {

        /**
         * コンストラクタ。
         *
         * @param context Contextクラス
         */
        public SyncAnchorDatabaseOpenHelper(Context context) {
            // The helper is built with DB_VERSION, so opening a file stored at an older version
            // runs onUpgrade. The file itself is not opened here but by the first
            // getReadableDatabase or getWritableDatabase call.
            super(context, SyncAnchorDatabase.DB_NAME, null, SyncAnchorDatabase.DB_VERSION);
        }

        /**
         * DBファイルを作成した時のコールバック。
         * テーブルを作成する。
         *
         * @param db データベースインスタンス
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
        	if (LogUtility.isLoggable()) { LogUtility.enter(1835008); }
            // Both tables carry a UNIQUE constraint over their full key, so an insert that repeats
            // an existing key fails and SQLiteDatabase.insert returns -1, which insertSyncAnchor
            // and insertNonce report as false.
            db.execSQL(CREATE_ANCHOR_TABLE);
            db.execSQL(CREATE_NONCE_TABLE);
            if (LogUtility.isLoggable()) { LogUtility.leave(1835008, 0); }
        }

        /**
         * DBファイルのアップグレード時のコールバック。
         * NextNonceIdテーブルを破棄し、改めて作成する.
         *
         * @param db データベースインスタンス
         * @param oldVersion 旧バージョン番号
         * @param newVersion 新バージョン番号
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	if (LogUtility.isLoggable()) { LogUtility.enter(1835009); }
            // Only the nonce table is rebuilt on upgrade, so every stored nonce id is lost while
            // anchor rows survive untouched. The drop must come first, because CREATE TABLE IF NOT
            // EXISTS alone would leave the old nonce table as it was.
            db.execSQL(DROP_NONCE_TABLE);
            db.execSQL(CREATE_NONCE_TABLE);
            if (LogUtility.isLoggable()) { LogUtility.leave(1835009, 0); }
        }

    }

    /**
     * コンストラクタ。
     * @param context 使用するコンテキスト
     */
    private SyncAnchorDatabase(Context context) {
        // Each instance owns its own helper, and that helper is closed only through dispose acting
        // on the static instance.
        this.helper = new SyncAnchorDatabaseOpenHelper(context);
    }

    //********** public static メソッド **********

    //---------- 初期化/終了/取得 ----------

    /**
     * 初期化を行う。
     * この呼び出しによりシングルトンオブジェクトが作られる。
     * @param context 使用するコンテキスト
     * @return true=成功、false=失敗
     */
    public static boolean initiate(Context context) {
        if (LogUtility.isLoggable()) { LogUtility.enter(1769472); }
        // A second call replaces the stored instance with a new one holding a new helper, and only
        // dispose closes a helper. The result is true on every path, so callers never see a
        // failure from this method.
        SyncAnchorDatabase.instance = new SyncAnchorDatabase(context);
        if (LogUtility.isLoggable()) { LogUtility.leave(1769472, 0); }
        return true;
    }

    /**
     * インスタンス取得を行う。
     * 実際に特別なことは何も行わず、オブジェクトを返すだけ。
     * @return インスタンス(未作成の場合はnull)
     */
    public static SyncAnchorDatabase getInstance() {
        if (LogUtility.isLoggable()) { LogUtility.enter(1769473); }
        if (LogUtility.isLoggable()) { LogUtility.leave(1769473, 0); }
        // Nothing is created here, so callers get null before initiate and after dispose and must
        // check for it before calling any instance method.
        return SyncAnchorDatabase.instance;
    }

    /**
     * 破棄を行う。
     * helperをクローズし、インスタンスをnullにする。
     */
    public static void dispose() {
        if (LogUtility.isLoggable()) { LogUtility.enter(1769474); }
        // Closing the helper closes any database it has opened. The static field is set to null
        // afterwards even when it already was null, so a repeated dispose only clears it again.
        if (SyncAnchorDatabase.instance != null) {
            if (SyncAnchorDatabase.instance.helper != null) {
                SyncAnchorDatabase.instance.helper.close();
            }
        }
        SyncAnchorDatabase.instance = null;
        if (LogUtility.isLoggable()) { LogUtility.leave(1769474, 0); }
    }

    //********** public メソッド **********

    //********** SyncAnchor更新 **********

    /**
     * SyncAnchor情報を更新する。
     * @param syncAnchor SyncAnchor
     * @return true=成功 false=失敗
     */
    public boolean updateAnchor(Uri storeUri, String syncMode, String arrId, SyncAnchor syncAnchor) {
        if (LogUtility.isLoggable()) { LogUtility.enter(1769477); }
        // Only a null anchor is rejected at this point; the store URI, the arrangement id and the
        // ContentValues are checked later in updateSyncAnchorData.
        if (syncAnchor == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769477, -1); }
            return false;
        }

        // A null sync mode becomes DEFAULT_SYNCMODE, and read applies the same conversion, so an
        // anchor saved with a null mode is found again by a read that also passes null.
        syncMode = changeSyncMode(syncMode);

        ContentValues cv = new ContentValues();
        // Only BASE_CONDITION goes into cv here. insertSyncAnchor adds the key columns if no row
        // exists, and an update leaves them as they are. A null baseRetrievalCondition is stored
        // as SQL NULL, which the column allows.
        cv.put(FIELD_BASE_CONDITION, syncAnchor.baseRetrievalCondition);

        boolean retval = updateSyncAnchorData(storeUri, syncMode, arrId, cv);
        if (LogUtility.isLoggable()) { LogUtility.leave(1769477, 0); }
        return retval;
    }

    /**
     * 同期種別の変換。
     * @param syncMode 同期種別
     * @return 変換後の同期種別
     */
    private String changeSyncMode(String syncMode) {
        // nullの場合は空文字列を返す。
        String retval = (syncMode != null)? syncMode : DEFAULT_SYNCMODE;
        return retval;
    }

    /**
     * SyncAnchor情報を更新する。
     * 引数の整合性チェックはインタフェースの入口ではあえて行わず、ここで行う。
     * @param storeUri StoreUri
     * @param syncMode 同期種別
     * @param arrId アレンジメントID
     * @param cv ContentValuesインスタンス
     */
    private boolean updateSyncAnchorData(Uri storeUri, String syncMode, String arrId, ContentValues cv) {
        if (LogUtility.isLoggable()) { LogUtility.enter(1769489); }

        // Each null check returns false before any database access; the order of the checks only
        // decides which early-exit log entry is written.
        if (storeUri == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769489, 0); }
            return false;
        }
        if (syncMode == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769489, 1); }
            return false;
        }
        if (arrId == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769489, 5); }
            return false;
        }
        if (cv == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769489, 2); }
            return false;
        }

        // On its first call getWritableDatabase may create the file or upgrade it, so the first
        // write after initiate can run onCreate or onUpgrade.
        SQLiteDatabase db = this.helper.getWritableDatabase();
        if (db == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769489, 3); }
            return false;
        }

        boolean retval = false;

        // This is a two-step upsert: an existence query picks update or insert. The UNIQUE
        // constraint keeps each key at most once, so in practice the query finds zero rows, which
        // leads to an insert, or one row, which leads to an update.
        if (hasSyncAnchorData(db,storeUri, syncMode, arrId)) {
            retval = updateSyncAnchor(db,storeUri, syncMode, arrId, cv);
        } else {
            retval = insertSyncAnchor(db,storeUri, syncMode, arrId, cv);
        }
        if (LogUtility.isLoggable()) { LogUtility.leave(1769489, 4); }
        return retval;
    }

    /**
     * SyncAnchorデータの存在チェック。
     * @param db データベース
     * @param storeUri StoreUri
     * @param syncMode 同期種別
     * @param arrId アレンジメントID
     * @return true=存在する false=存在しない
     */
    private boolean hasSyncAnchorData(SQLiteDatabase db, Uri storeUri, String syncMode, String arrId) {
        if (LogUtility.isLoggable()) { LogUtility.enter(1769479); }

        // Store URIs are compared as their toString text, so two Uri objects with the same string
        // form address the same rows.
        String uriStr = getStoreUriStr(storeUri);
        String[] selectionArgs = {uriStr, syncMode, arrId};

        // Only the row count matters, so just one key column is selected, and the cursor is closed
        // as soon as it has been counted.
        Cursor cursor = db.query(ANCHOR_TABLE,
                HAS_SYNCANCHORDATA_COLUMNS, HAS_SYNCANCHORDATA_SELECTION,
                selectionArgs, null, null, null);

        if (cursor == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769479, 0); }
            return false;
        }

        int count = cursor.getCount();
        cursor.close();

        // A count of exactly one is the only case that returns true. For example, with no row for
        // the key the count is 0 and the caller inserts; with the one row the constraint allows,
        // the count is 1 and the caller updates.
        if (count <= 0) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769479, 1); }
            return false;
        } else if(count > 1) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769479, 2); }
            return false;
        }

        if (LogUtility.isLoggable()) { LogUtility.leave(1769479, 3); }
        return true;
    }

    /**
     * Uriをキー値に利用する文字列に変換する。
     * @param storeUri StoreUri、nullは許可されない
     * @return 変換後のstoreUri文字列
     */
    private String getStoreUriStr(Uri storeUri) {
        if (LogUtility.isLoggable()) { LogUtility.enter(1769480); }
        // storeUri must be non-null, because toString on null throws NullPointerException. Every
        // caller in this class checks for null before reaching this call.
        String retval = storeUri.toString();
        if (LogUtility.isLoggable()) { LogUtility.leave(1769480, 0); }
        return retval;
    }

    /**
     * SyncAnchorデータの更新。
     * 前提として、対象のデータが存在すること。
     * @param db データベース
     * @param storeUri StoreUri
     * @param syncMode 同期種別
     * @param arrId アレンジメントID
     * @param cv ContentValuesインスタンス
     * @return true=成功 false=失敗
     */
    private boolean updateSyncAnchor(SQLiteDatabase db, Uri storeUri, String syncMode, String arrId, ContentValues cv) {
        if (LogUtility.isLoggable()) { LogUtility.enter(1769481); }

        String uriStr = getStoreUriStr(storeUri);
        String[] whereArgs = {uriStr, syncMode, arrId};
        // The where clause covers the full unique key, so at most one row changes. Since
        // SQLiteDatabase.update returns the number of rows changed, a count of zero gives false.
        int count = db.update(ANCHOR_TABLE, cv,
                UPDATE_SYNCANCHOR_WHERECLAUSE, whereArgs);

        if (count <= 0) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769481, 0, Integer.toString(count)); }
            return false;
        }

        if (LogUtility.isLoggable()) { LogUtility.leave(1769481, 1); }
        return true;
    }

    /**
     * SyncAnchorデータの新規保存。
     * キーは入っているものとする。
     * @param db データベース
     * @param storeUri StoreUri
     * @param syncMode 同期種別
     * @param arrId アレンジメントID
     * @param cv ContentValuesインスタンス
     * @return true=成功 false=失敗
     */
    private boolean insertSyncAnchor(SQLiteDatabase db, Uri storeUri, String syncMode, String arrId, ContentValues cv) {
        if (LogUtility.isLoggable()) { LogUtility.enter(1769488); }

        String uriStr = getStoreUriStr(storeUri);
        // The key columns are written into the caller's ContentValues object, which afterwards
        // holds them too; updateAnchor builds a new one on each call, so nothing carries over
        // between calls.
        cv.put(FIELD_STORE_URI, uriStr);
        cv.put(FIELD_SYNC_MODE, syncMode);
        cv.put(FIELD_ARRANGEMENT_ID, arrId);
        // cv always holds the three key columns here, so the row is never empty and no
        // nullColumnHack is needed. A negative id signals a failed insert, for example a duplicate
        // key.
        long id = db.insert(ANCHOR_TABLE, null, cv);

        if (id < 0) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769488, 0); }
            return false;
        }

        if (LogUtility.isLoggable()) { LogUtility.leave(1769488, 1); }
        return true;
    }

    //********** NextNonceId更新 **********

    /**
     * NextNonce情報を更新する。
     * @param storeUri ストアユニークID
     * @param syncMode 同期種別
     * @param nonceKey NonceKey
     * @param nextNonceId NextNonceId
     * @return true=成功 false=失敗
     */
    public boolean updateNextNonceId(Uri storeUri, String syncMode, String nonceKey, NextNonceId nextNonceId) {
        if (LogUtility.isLoggable()) { LogUtility.enter(1769478); }

        ContentValues cv = new ContentValues();
        // A null nextNonceId is stored as SQL NULL rather than skipped, and readNonce later
        // returns null for such a row, just as for a missing one. The sync mode is not converted
        // here, so a null syncMode makes updateNonceData return false.
        if (nextNonceId != null) {
            cv.put(FIELD_NONCE_ID, nextNonceId.value);
        } else {
            cv.putNull(FIELD_NONCE_ID);
        }

        boolean retval = updateNonceData(storeUri, syncMode, nonceKey, cv);
        if (LogUtility.isLoggable()) { LogUtility.leave(1769478, 0); }
        return retval;
    }

    //********** SyncAnchor削除 **********

    /**
     * SyncAnchorを削除する。
     * 引数のstoreUri, syncModeのデータを削除する。
     * @param storeUri StoreUri
     * @param syncMode 同期種別
     * @return true=成功 false=失敗
     */
    public boolean deleteSyncAnchor(Uri storeUri, String syncMode) {
        if (LogUtility.isLoggable()) { LogUtility.enter(1769475); }

        // Unlike read and updateAnchor, this method does not map a null sync mode to
        // DEFAULT_SYNCMODE; a null mode returns false instead.
        if (storeUri == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769475, 0); }
            return false;
        }

        if (syncMode == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769475, 1); }
            return false;
        }

        SQLiteDatabase db = this.helper.getWritableDatabase();
        if (db == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769475, 2); }
            return false;
        }

        String uriStr = getStoreUriStr(storeUri);
        String[] whereArgs = {uriStr, syncMode};
        // Removes every anchor of this store URI and sync mode across all arrangement ids. Since
        // delete returns the number of removed rows, zero matches still end in true below, unlike
        // deleteNonce, which reports zero as false.
        int count = db.delete(ANCHOR_TABLE,
                DELETE_SYNCANCHOR_WHERECLAUSE, whereArgs);

        if (count < 0) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769475, 3, Integer.toString(count)); }
            return false;
        }

        if (LogUtility.isLoggable()) { LogUtility.leave(1769475, 4); }
        return true;
    }

    /**
     * 指定したUriに関連する全てのSyncAnchorを削除する。
     * @param storeUri StoreUri
     * @return true=成功 false=失敗
     */
    public boolean deleteSyncAnchors(Uri storeUri) {
        if (LogUtility.isLoggable()) { LogUtility.enter(1769499); }

        if (storeUri == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769499, -1); }
            return false;
        }

        SQLiteDatabase db = this.helper.getWritableDatabase();
        if (db == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769499, -2); }
            return false;
        }

        String uriStr = getStoreUriStr(storeUri);
        String[] whereArgs = {uriStr};
        // Removes the anchors of every sync mode and arrangement id under the URI. The result is
        // true whatever the count, including zero.
        int count = db.delete(ANCHOR_TABLE, DELETE_SYNCANCHORS_WHERECLAUSE, whereArgs);

        // 何件消えるかは状況による。

        if (LogUtility.isLoggable()) { LogUtility.leave(1769499, 0, Integer.toString(count)); }
        return true;
    }

    //********** SyncAnchor取得 **********

    /**
     * SyncAnchorを取得する。
     * @param storeUri Uri
     * @param syncMode 同期種別
     * @param arrId アレンジメントID
     * @return 取得成功SyncAnchor、失敗=null
     */
    public SyncAnchor read(Uri storeUri, String syncMode, String arrId) {
        if (LogUtility.isLoggable()) { LogUtility.enter(1769476); }

        // Converting before the checks means a null mode reads the rows saved under
        // DEFAULT_SYNCMODE, which is the same key that updateAnchor writes for a null mode.
        syncMode = changeSyncMode(syncMode);

        if (storeUri == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769476, 0); }
            return null;
        }

        if (syncMode == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769476, 1); }
            return null;
        }

        SQLiteDatabase db = helper.getReadableDatabase();
        if (db == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769476, 2); }
            return null;
        }

        String baseVersion = null;
        // A null arrangement id skips the query entirely, and the method ends with a null result.
        if (arrId != null) {
            baseVersion = readSyncAnchor(db,storeUri, syncMode, arrId);
        }

        SyncAnchor anchor = null;
        // A stored NULL BASE_CONDITION comes back as null and is reported like a missing row. For
        // example, after updateAnchor with a null baseRetrievalCondition, read returns null rather
        // than an anchor with a null field.
        if (baseVersion != null) {
            anchor = new SyncAnchor();
            anchor.baseRetrievalCondition = baseVersion;
        }
        if (LogUtility.isLoggable()) { LogUtility.leave(1769476, 3); }
        return anchor;
    }

    /**
     * SyncAnchorを取得する。
     * @param db データベース
     * @param storeUri Uri
     * @param syncMode 同期種別
     * @param arrId アレンジメントID
     * @return 取得成功BaseRetrievalCondition、失敗=null
     */
    private String readSyncAnchor(SQLiteDatabase db, Uri storeUri, String syncMode, String arrId) {
        String uriStr = getStoreUriStr(storeUri);
        String[] selectionArgs = {uriStr, syncMode, arrId};

        Cursor cursor = db.query(ANCHOR_TABLE,
                READ_SYNCANCHOR_COLUMNS, READ_SYNCANCHOR_SELECTION, selectionArgs,
                null, null, null);

        // On false the cursor is already closed or was null, so this method returns without
        // closing it. On true this method owns the open cursor and must close it after reading.
        if (!checkCursorAndMoveToFirst(cursor)) {
            return null;
        }

        // 1件のCursor情報を取得
        int index = cursor.getColumnIndex(FIELD_BASE_CONDITION);
        // The projection holds only BASE_CONDITION, so the index found above is that single column
        // and the value is read from the first and only row.
        String retval = cursor.getString(index);
        cursor.close();
        return retval;
    }

    /**
     * Cursorが1件のデータを持つか確認し、先頭に移動する。
     * 1件でない場合はCursorをクローズする。
     * @param cursor Cursor
     * @return true=1件のデータあり、false=それ以外
     */
    private boolean checkCursorAndMoveToFirst(Cursor cursor) {
        // Ownership rule: on false the cursor has been closed or was null; on true it stays open
        // on its first row and the caller must close it. Requiring exactly one row suits lookups
        // by a full unique key, where zero rows means not found.
        if (cursor == null) {
            return false;
        }
        int count = cursor.getCount();
        if (count != 1) {
            cursor.close();
            return false;
        }
        cursor.moveToFirst();
        return true;
    }

    /**
     * Nonce取得インタフェース。
     * 指定のstoreUri, syncMode, nonceKeyのNonceを取得する。
     * ここで引数の整合性チェックをsyncMode含めて行う。
     * @param storeUri ストアユニークID
     * @param syncMode 同期種別、nullは不可
     * @param nonceKey NonceKey、nullは不可
     * @return 取得成功NextNonceId、失敗=null (valueがnullの時もnullを返す)
     */
    public NextNonceId readNonce(Uri storeUri, String syncMode, String nonceKey) {
        if (LogUtility.isLoggable()) { LogUtility.enter(1769496); }

        // All three arguments must be non-null. Unlike read, the sync mode is not mapped to
        // DEFAULT_SYNCMODE here, so a null mode returns null.
        if (this.isValidReadNonceArgs(storeUri, syncMode, nonceKey) == false) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769496, -1); }
            return null;
        }

        SQLiteDatabase db = helper.getReadableDatabase();
        if (db == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769496, -3); }
            return null;
        }

        // This calls the private overload that takes the open database as its first parameter and
        // does the actual query.
        NextNonceId retval = readNonce(db,storeUri, syncMode, nonceKey);

        if (LogUtility.isLoggable()) { LogUtility.leave(1769496, 0); }
        return retval;
    }

    /**
     * Nonce取得用の引数チェック。
     * @param storeUri ストアユニークID
     * @param syncMode 同期種別
     * @param nonceKey NonceKey、nullは不可
     * @return true=引数整合性OK、false=NG
     */
    private boolean isValidReadNonceArgs(Uri storeUri, String syncMode, String nonceKey) {
        if (LogUtility.isLoggable()) { LogUtility.enter(1769497); }

        if (storeUri == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769497, -1); }
            return false;
        }
        if (syncMode == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769497, -2); }
            return false;
        }
        if (nonceKey == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769497, -3); }
            return false;
        }

        if (LogUtility.isLoggable()) { LogUtility.leave(1769497, 0); }
        return true;
    }

    /**
     * Nonceを読み出す。
     * @param db データベース
     * @param storeUri StoreUri
     * @param syncMode 同期種別
     * @param nonceKey NonceKey、非null
     * @return 成功=NextNonceId、失敗=null (valueがnullの時もnullを返す)
     */
    private NextNonceId readNonce(SQLiteDatabase db, Uri storeUri, String syncMode, String nonceKey) {
        String uriStr = getStoreUriStr(storeUri);
        String[] selectionArgs = {uriStr, syncMode, nonceKey};

        Cursor cursor = db.query(NONCE_TABLE,
                READ_NONCE_COLUMNS, READ_NONCE_SELECTION, selectionArgs,
                null, null, null);

        if (!checkCursorAndMoveToFirst(cursor)) {
            return null;
        }

        // 1件のCursor情報を取得
        NextNonceId retval = null;
        // The projection holds only NONCE_ID; checking isNull before reading keeps a stored NULL
        // as a null result rather than turning it into a number.
        int index = cursor.getColumnIndex(FIELD_NONCE_ID);

        // NONCE_IDがNULLの場合はnullを返す。
        if(cursor.isNull(index))
            retval = null;
        else{
            retval = new NextNonceId();
            // The id is read back with getInt, so it arrives as an int whatever form it was stored
            // in.
            retval.value = cursor.getInt(index);
        }
        cursor.close();
        return retval;
    }

    /**
     * NextNonce情報を更新する。
     * @param storeUri ストアユニークID
     * @param syncMode 同期種別、非null
     * @param nonceKey NonceKey、非null
     * @param cv ContentValuesインスタンス
     * @return true=成功 false=失敗
     */
    private boolean updateNonceData(Uri storeUri, String syncMode, String nonceKey, ContentValues cv) {
        if (LogUtility.isLoggable()) { LogUtility.enter(1769490); }

        // All four arguments are validated before the database is opened, so invalid input never
        // creates or upgrades the file.
        if (this.isValidUpdateNonceDataArgs(storeUri, syncMode, nonceKey, cv) == false) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769490, -1); }
            return false;
        }

        SQLiteDatabase db = this.helper.getWritableDatabase();
        if (db == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769490, -2); }
            return false;
        }

        boolean retval = false;
        // Same two-step upsert as the anchor path, keyed by store URI, sync mode and nonce key.
        // Only the insert branch trims old nonces, so rewriting an existing key never removes
        // other rows.
        if (hasNonceData(db,storeUri, syncMode, nonceKey)) {
            retval = updateNonce(db,storeUri, syncMode, nonceKey, cv);
        } else {
            retval = insertNonce(db,storeUri, syncMode, nonceKey, cv);
        }
        if (LogUtility.isLoggable()) { LogUtility.leave(1769490, 0); }
        return retval;
    }

    /**
     * NextNonceの更新用の引数チェック。
     * @param storeUri ストアユニークID
     * @param syncMode 同期種別
     * @param nonceKey NonceKey、nullを許可しない
     * @param cv ContentValuesインスタンス
     * @return true=引数整合性OK、false=NG
     */
    private boolean isValidUpdateNonceDataArgs(Uri storeUri, String syncMode, String nonceKey, ContentValues cv) {
        if (LogUtility.isLoggable()) { LogUtility.enter(1769498); }

        if (storeUri == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769498, -1); }
            return false;
        }
        if (syncMode == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769498, -2); }
            return false;
        }
        if (cv == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769498, -3); }
            return false;
        }
        if (nonceKey == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769498, -4); }
            return false;
        }

        if (LogUtility.isLoggable()) { LogUtility.leave(1769498, 0); }
        return true;
    }

    /**
     * NextNonceデータの存在チェック。
     * @param db データベース
     * @param storeUri StoreUri
     * @param syncMode 同期種別
     * @param nonceKey NonceKey
     * @return true=存在する false=存在しない
     */
    private boolean hasNonceData(SQLiteDatabase db, Uri storeUri, String syncMode, String nonceKey) {
        if (LogUtility.isLoggable()) { LogUtility.enter(1769491); }

        String uriStr = getStoreUriStr(storeUri);
        String[] selectionArgs = {uriStr, syncMode, nonceKey};
        Cursor cursor = db.query(NONCE_TABLE,
                HAS_NONCEDATA_COLUMNS, HAS_NONCEDATA_SELECTION,
                selectionArgs, null, null, null);

        if (cursor == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769491, -1); }
            return false;
        }

        // The count is taken before closing. As with anchors, only exactly one row returns true,
        // and the UNIQUE constraint keeps a key from existing more than once.
        int count = cursor.getCount();
        cursor.close();

        if (count <= 0) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769491, -2); }
            return false;

        } else if (count > 1) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769491, -3); }
            return false;
        }

        if (LogUtility.isLoggable()) { LogUtility.leave(1769491, 0); }
        return true;
    }


    /**
     * Nonceデータの更新。
     * 前提として、対象のデータが存在すること。
     * @param db データベース
     * @param storeUri StoreUri
     * @param syncMode 同期種別
     * @param nonceKey NonceKey
     * @param cv ContentValuesインスタンス
     * @return true=成功 false=失敗
     */
    private boolean updateNonce(SQLiteDatabase db, Uri storeUri, String syncMode, String nonceKey, ContentValues cv) {
        if (LogUtility.isLoggable()) { LogUtility.enter(1769492); }

        String uriStr = getStoreUriStr(storeUri);
        String[] whereArgs = {uriStr, syncMode, nonceKey};
        // The where clause covers the full unique key, so at most one row changes, and zero
        // changed rows gives false.
        int count = db.update(NONCE_TABLE, cv,
                UPDATE_NONCE_WHERECLAUSE, whereArgs);

        if (count <= 0) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769492, -1, "0"); }
            return false;
        }

        if (LogUtility.isLoggable()) { LogUtility.leave(1769492, 0); }
        return true;
    }

    /**
     * NextNonceデータの新規保存。
     * キーは入っているものとする。
     * @param db データベース
     * @param storeUri StoreUri
     * @param syncMode 同期種別
     * @param nonceKey NonceKey
     * @param cv ContentValuesインスタンス
     * @return true=成功 false=失敗
     */
    private boolean insertNonce(SQLiteDatabase db, Uri storeUri, String syncMode, String nonceKey, ContentValues cv) {
        if (LogUtility.isLoggable()) { LogUtility.enter(1769493); }

        String uriStr = getStoreUriStr(storeUri);
        // The key columns are added to the caller's ContentValues; updateNextNonceId builds a new
        // one on each call, so they do not carry over.
        cv.put(FIELD_STORE_URI, uriStr);
        cv.put(FIELD_SYNC_MODE, syncMode);
        cv.put(FIELD_NONCE_KEY, nonceKey);
        long id = db.insert(NONCE_TABLE, null, cv);

        // A failed insert, such as a duplicate key, returns before trimming, so trimming runs only
        // after a row has actually been added.
        if (id < 0) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769493, -1); }
            return false;
        }

        // NextNonceの最大保持数を超える場合があるので、古いデータを削除

        deleteOldNextNonce(db, uriStr);
        if (LogUtility.isLoggable()) { LogUtility.leave(1769493, 0); }
        return true;
    }

    /**
     * 古いNextNonceの削除。
     *
     * 最大保持数(10)とDB内のnonceデータ個数を比較して
     * 最大保持数を超える場合は最大保持数に収まるように古いnonce idから削除していく
     *
     * @param db データベース
     * @param storeUri StoreUri
     */
    private void deleteOldNextNonce(SQLiteDatabase db, String storeUri) {
        // The count covers every row under the store URI, across all sync modes and nonce keys, so
        // they all share one limit of ten. For example, 12 rows give removeSize 2 and two deletion
        // passes, while 10 or fewer give zero or a negative value and the loop does nothing.
        int nonceDataCount = getNonceDataCount(db, storeUri);
        int removeSize = nonceDataCount - 10;
        // The count is not re-read between passes, and each pass deletes every row tied at the
        // current minimum id. For example, with ids 1, 1, 2 and nine higher ids, 12 rows give two
        // passes that remove both 1s and then the 2, leaving 9 rows.
        for(int i=0; i<removeSize; i++) {
            deleteOldestNextNonce(db, storeUri);
        }
    }

    /**
     * NextNonceの個数取得.
     *
     * 指定されたStoreUriのnonceデータ個数を数える.
     *
     * @param db データベース
     * @param storeUri StoreUri
     * @return StoreUriに登録されているNextNonceIdの個数
     */
    private int getNonceDataCount(SQLiteDatabase db, String storeUri) {
        // Only the number of rows matters, so a single column is selected; rows whose NONCE_ID is
        // NULL are counted too.
        final String[] COLUMNS = {
                FIELD_NONCE_KEY
        };

        final String SELECTION = FIELD_STORE_URI + " = ?";

        String[] selectionArgs = {
                storeUri
        };

        Cursor cursor = db.query(
                NONCE_TABLE, COLUMNS, SELECTION, selectionArgs,
                null, null, null
                );

        int retval = cursor.getCount();
        cursor.close();

        return retval;
    }

    /**
     * 最古のNextNonceの削除.
     *
     * DB内の指定したStoreUriにおいてnonceIdが最小のものを探してそのnonceIdを持つレコードを削除する.
     *
     * @param db データベース
     * @param storeUri StoreUri
     */
    private void deleteOldestNextNonce(SQLiteDatabase db, String storeUri) {

        // Deletes every row of this store URI whose NONCE_ID equals the smallest NONCE_ID stored
        // under it. MIN ignores NULL, so rows with a NULL id are never chosen here. When all ids for
        // the URI are NULL, the subquery yields NULL and nothing is deleted.
        String WHERECLAUSE = FIELD_STORE_URI + " = ? AND " + FIELD_NONCE_ID + " = (SELECT MIN(NONCE_ID) FROM NONCE WHERE STORE_URI = ?)";

        // The same URI is bound twice, once for the outer filter and once inside the subquery, so
        // the minimum is taken only among this URI's rows.
        String[] whereArgs = {
          storeUri, storeUri
        };

        // The number of deleted rows is not used, so a pass that removes nothing goes unnoticed by
        // deleteOldNextNonce.
        db.delete(NONCE_TABLE, WHERECLAUSE, whereArgs);
    }

    /**
     * NextNonce情報を削除する。
     *
     * 引数のstoreUri, syncModeのデータをNextNonce情報から削除する.<br>
     * nonceKeyは指定しないので、指定したstoreUriと同期種別に格納されている全てのnonceKeyのデータが削除されることに注意.
     *
     * @param storeUri ストアユニークID
     * @param syncMode 同期種別
     * @return true=成功 false=失敗
     */
    public boolean deleteNonce(Uri storeUri, String syncMode) {
        if (LogUtility.isLoggable()) { LogUtility.enter(1769494); }
        // Both the store URI and the sync mode must be non-null, and the sync mode is not
        // converted to DEFAULT_SYNCMODE here.
        if (this.isValidDeleteNonceArgs(storeUri, syncMode) == false) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769494, -1); }
            return false;
        }

        SQLiteDatabase db = this.helper.getWritableDatabase();
        if (db == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769494, -2); }
            return false;
        }

        String uriStr = getStoreUriStr(storeUri);
        String[] whereArgs = {uriStr, syncMode};
        // Removes every nonce key stored under this store URI and mode. If no row matched, the
        // method returns false, unlike deleteSyncAnchor, which returns true for zero rows.
        int count = db.delete(NONCE_TABLE,
                DELETE_NONCE_WHERECLAUSE, whereArgs);

        if (count <= 0) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769494, -3, Integer.toString(count)); }
            return false;
        }

        if (LogUtility.isLoggable()) { LogUtility.leave(1769494, 0); }
        return true;
    }

    /**
     * NextNonce情報を削除する(URI指定)。
     * 指定したUriに関連する全てのNextNonceを削除する。
     * @param storeUri StoreUri
     * @return true=成功 false=失敗
     */
    public boolean deleteNonces(Uri storeUri) {
        if (LogUtility.isLoggable()) { LogUtility.enter(1769500); }

        if (storeUri == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769500, -1); }
            return false;
        }

        SQLiteDatabase db = this.helper.getWritableDatabase();
        if (db == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769500, -2); }
            return false;
        }

        String uriStr = getStoreUriStr(storeUri);
        String[] whereArgs = {uriStr};
        // Removes the nonces of all sync modes and nonce keys under the URI, and returns true
        // whatever the count.
        int count = db.delete(NONCE_TABLE, DELETE_NONCES_WHERECLAUSE, whereArgs);

        // 何件消えるかは状況による。

        if (LogUtility.isLoggable()) { LogUtility.leave(1769500, 0, Integer.toString(count)); }
        return true;
    }

    /**
     * NextNonce削除用の引数チェック。
     * @param storeUri ストアユニークID
     * @param syncMode 同期種別
     * @return true=引数整合性OK、false=NG
     */
    private boolean isValidDeleteNonceArgs(Uri storeUri, String syncMode) {
        if (LogUtility.isLoggable()) { LogUtility.enter(1769495); }

        if (storeUri == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769495, -1); }
            return false;
        }

        if (syncMode == null) {
            if (LogUtility.isLoggable()) { LogUtility.leave(1769495, -2); }
            return false;
        }

        if (LogUtility.isLoggable()) { LogUtility.leave(1769495, 0); }
        return true;
    }

    /**
     * 共有SyncAnchorを削除する。
     * 同期種別="" かつ、ArrangementIDごとに定義された同期情報SyncAnchorを削除する。
     * @param storeUri StoreUri(nullは不可)。
     * @param arrangementIdList 共有SyncAnchorを削除するArrangementIDのリスト。
     * @return true=成功 false=失敗
     */
    public boolean deleteSheardSyncAnchors(Uri storeUri, List<String> arrangementIdList) {
        if (LogUtility.isLoggable()) { LogUtility.enter(1835010); }

        // The writable database is opened before the arguments are validated, so even a call with
        // invalid arguments may create or upgrade the file; the resulting db is then checked
        // together with the arguments.
        SQLiteDatabase db = this.helper.getWritableDatabase();
        boolean isValid = isValidDeleteSheardSyncAnchorsArgs(storeUri, arrangementIdList, db);
        boolean retval = false;
        if (isValid == false) {
            retval = false;
        } else {
            retval = true;
            String storeUriStr = getStoreUriStr(storeUri);
            // Null entries are skipped, and the result of each single deletion is ignored. So once
            // validation passes the method returns true even if nothing matched; for example, a
            // list of "a" and null with no row for "a" still gives true.
            for (String arrangementId : arrangementIdList) {
                if (arrangementId != null) {
                    deleteSheardSyncAnchor(db, storeUriStr, arrangementId);
                }
            }
        }

        if (LogUtility.isLoggable()) { LogUtility.leave(1835010, 0, Boolean.toString(retval)); }
        return retval;
    }

    /**
     * 共有SyncAnchorを削除するインタフェースで利用する引数のチェック。
     *
     * 入力パラメータの次の内容をチェックする。
     *
     * <ul>
     * <li>StoreUriが非null。</li>
     * <li>共有SyncAnchorを削除するArrangementIDのリスト(arrangementIdList)が非nullかつ非空。</li>
     * <li>データベースが非null。</li>
     * </ul>
     *
     * @param storeUri StoreUri
     * @param arrangementIdList 共有SyncAnchorを削除するArrangementIDのリスト
     * @param db データベース
     * @return true=引数整合性OK、false=NG
     */
    private boolean isValidDeleteSheardSyncAnchorsArgs(Uri storeUri, List<String> arrangementIdList, SQLiteDatabase db) {
        boolean retval = true;
        // The else-if chain stops at the first failing check, so only that one is logged. An empty
        // list fails just like a null one.
        if (storeUri == null) {
            if (LogUtility.isLoggable()) {
                Log.e("PFSCSDK", "isValidDeleteSheardSyncAnchorsArgs: storeUri is null.");
            }
            retval = false;
        } else if (arrangementIdList == null) {
            if (LogUtility.isLoggable()) {
                Log.e("PFSCSDK", "isValidDeleteSheardSyncAnchorsArgs: anchorStoreIds is null.");
            }
            retval = false;
        } else if (arrangementIdList.isEmpty()) {
            if (LogUtility.isLoggable()) {
                Log.e("PFSCSDK", "isValidDeleteSheardSyncAnchorsArgs: anchorStoreIds is empty.");
            }
            retval = false;
        } else if (db == null) {
            if (LogUtility.isLoggable()) {
                Log.e("PFSCSDK", "isValidDeleteSheardSyncAnchorsArgs: db is null.");
            }
            retval = false;
        }
        return retval;
    }


    /**
     * 共有SyncAnchorを削除する。
     * 同期種別="" かつ、ArrangementID単位で指定した同期情報SyncAnchorを削除する。
     * @param db データベース
     * @param storeUri Uri
     * @param arrangementId アレンジメントID
     * @return true=成功 false=失敗
     */
    private boolean deleteSheardSyncAnchor(SQLiteDatabase db, String storeUri, String arrangementId) {
        String deleteSheardSyncAnchorWhereClause = FIELD_STORE_URI + " = ? AND "
                                                 + FIELD_SYNC_MODE + " = ? AND "
                                                 + FIELD_ARRANGEMENT_ID + " = ?";
        // Only rows whose sync mode is DEFAULT_SYNCMODE are removed, which are the anchors
        // updateAnchor saved with a null mode. Anchors of named sync modes for the same
        // arrangement id stay.
        String syncMode = DEFAULT_SYNCMODE;
        String[] whereArgs = {storeUri, syncMode, arrangementId};
        int count = db.delete(ANCHOR_TABLE, deleteSheardSyncAnchorWhereClause, whereArgs);
        // 何件削除されるかは状況による。
        boolean retval = (count > 0);
        return retval;
    }

    /**
     * データ削除のインタフェース。
     * @return true=成功
     */
    public boolean resetData() {
        if (LogUtility.isLoggable()) { LogUtility.enter(1835011); }
        // The nonce table is reset only if the anchor table reset succeeded, and the result is
        // true only when both calls return true. Both failures log the same warning text, so the
        // log does not show which table failed.
        boolean retval = Utility.resetData(this.helper, ANCHOR_TABLE);
        if (retval == false) {
            if (LogUtility.isLoggable()) { Log.w("PFSCSDK", "fail to reset Anchor Datbase."); }
        } else {
            retval = Utility.resetData(this.helper, NONCE_TABLE);
            if (retval == false) {
                if (LogUtility.isLoggable()) {
                    Log.w("PFSCSDK", "fail to reset Anchor Datbase.");
                }
            }
        }
        if (LogUtility.isLoggable()) { LogUtility.leave(1835011, 0, Boolean.toString(retval)); }
        return retval;
    }

}
