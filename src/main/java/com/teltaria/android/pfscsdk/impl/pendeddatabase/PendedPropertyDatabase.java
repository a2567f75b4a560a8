/*
 * Stores a record's pending properties in nine per-type stores (binary, boolean, date, float,
 * integer, long, string, string array and file path) that share one SQLiteOpenHelper, and reads,
 * deletes and resets them across all of those stores. getInstance hands out one process-wide
 * instance. Record-level methods check their arguments first. The methods that touch several
 * stores run the per-type calls between beginTransaction and endTransaction, and commit only if
 * every step returned true. insertOrUpdate picks a store by the exact runtime class of each
 * Property and takes the matching typed value from a ContentValues. getContentValues goes the
 * other way, letting each store add its rows to one ContentValues that the caller supplies.
 */
package com.teltaria.android.pfscsdk.impl.pendeddatabase;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.teltaria.android.pfscsdk.impl.LogUtility;
import com.teltaria.android.pfscsdk.impl.data2.Property;
import com.teltaria.android.pfscsdk.impl.data2.PropertyBinary;
import com.teltaria.android.pfscsdk.impl.data2.PropertyBool;
import com.teltaria.android.pfscsdk.impl.data2.PropertyDateTime;
import com.teltaria.android.pfscsdk.impl.data2.PropertyFilePath;
import com.teltaria.android.pfscsdk.impl.data2.PropertyFloat;
import com.teltaria.android.pfscsdk.impl.data2.PropertyInt;
import com.teltaria.android.pfscsdk.impl.data2.PropertyLong;
import com.teltaria.android.pfscsdk.impl.data2.PropertyString;
import com.teltaria.android.pfscsdk.impl.data2.PropertyStringArray;

import java.util.List;

/**
 * Holds no property data of its own, because all rows live in the per-type stores. The constructor
 * is protected, so callers outside a subclass or the package get an instance only through
 * getInstance.
 */
public class PendedPropertyDatabase {

    public static final int DB_VERSION = 1;
    /**
     * Created lazily by getInstance and never cleared in this class, so it lasts for the rest of
     * the process once built.
     */
    private static PendedPropertyDatabase instance;

    /**
     * Tag for the Log.w warnings below, which are written only when LogUtility.isLoggable() is
     * true.
     */
    private static final String TAG = "PFSCSDK";

    /**
     * Each operation has an id that is passed to LogUtility.enter and a paired _OUT id that is
     * passed to LogUtility.leave together with the boolean result as text.
     */
    private static final int LOGID_PPDB_INSERTORUPDATE = 4194304;
    private static final int LOGID_PPDB_INSERTORUPDATE_OUT = 0;
    private static final int LOGID_PPDB_DELETE = 4194305;
    private static final int LOGID_PPDB_DELETE_OUT = 0;
    private static final int LOGID_PPDB_GETCONTENTVALUES = 4194306;
    private static final int LOGID_PPDB_GETCONTENTVALUES_OUT = 0;
    private static final int LOGID_PPDB_INSERTORUPDATEPROPERTYFILEPAHT = 4194307;
    private static final int LOGID_PPDB_INSERTORUPDATEPROPERTYFILEPAHT_OUT = 0;
    private static final int LOGID_PPDB_BEGINTRANSACTION = 4194308;
    private static final int LOGID_PPDB_BEGINTRANSACTION_OUT = 0;
    private static final int LOGID_PPDB_ENDTRANSACTION = 4194309;
    private static final int LOGID_PPDB_ENDTRANSACTION_OUT = 0;
    private static final int LOGID_PPDB_DELETEALLBYDATASTOREID = 4194310;
    private static final int LOGID_PPDB_DELETEALLBYDATASTOREID_OUT = 0;
    private static final int LOGID_PPDB_RESETDATA = 4194311;
    private static final int LOGID_PPDB_RESETDATA_OUT = 0;

    /**
     * Shared with every per-type store. The transaction helpers ask it for the writable database,
     * and SQLiteOpenHelper returns its cached open database on repeated calls, so begin and end
     * work on the same connection.
     */
    private final SQLiteOpenHelper helper;

    /**
     * One store per property type, each obtained from its own getInstance with the shared helper.
     * The multi-store methods visit them in the fixed order binary, boolean, date, float, integer,
     * long, string, string array, file path.
     */
    private final BooleanPropertyDatabase booleanPropertyDatabase;
    private final IntegerPropertyDatabase integerPropertyDatabase;
    private final FloatPropertyDatabase floatPropertyDatabase;
    private final StringPropertyDatabase stringPropertyDatabase;
    private final StringArrayPropertyDatabase stringArrayPropertyDatabase;
    private final DatePropertyDatabase datePropertyDatabase;
    private final BinaryPropertyDatabase binaryPropertyDatabase;
    private final LongPropertyDatabase longPropertyDatabase;
    private final FilePathPropertyDatabase filePathPropertyDatabase;

    protected PendedPropertyDatabase(Context context) {
        // The helper must exist before the stores, because every getInstance call below receives
        // it.
        helper = new PendedPropertyDatabaseHelper(context);
        booleanPropertyDatabase = BooleanPropertyDatabase.getInstance(helper);
        integerPropertyDatabase = IntegerPropertyDatabase.getInstance(helper);
        floatPropertyDatabase = FloatPropertyDatabase.getInstance(helper);
        stringPropertyDatabase = StringPropertyDatabase.getInstance(helper);
        stringArrayPropertyDatabase = StringArrayPropertyDatabase.getInstance(helper);
        datePropertyDatabase = DatePropertyDatabase.getInstance(helper);
        binaryPropertyDatabase = BinaryPropertyDatabase.getInstance(helper);
        longPropertyDatabase = LongPropertyDatabase.getInstance(helper);
        filePathPropertyDatabase = FilePathPropertyDatabase.getInstance(helper);
    }

    /**
     * Synchronized, so two threads calling at once cannot build two instances.
     */
    public static synchronized PendedPropertyDatabase getInstance(Context context) {
        // A null context never creates the instance. It returns whatever already exists, which is
        // null before any call with a non-null context.
        if (context != null) {
            if (instance == null) {
                // Only the first non-null context is used. Later calls get this same object, and
                // the context they pass is ignored.
                instance = new PendedPropertyDatabase(context);
            }
        }
        return instance;
    }

    /**
     * Writes every property of one record that has a value in values, all inside one transaction.
     * Returns false on invalid arguments or when any single write fails, and in the second case
     * nothing from this call is kept.
     */
    public boolean insertOrUpdate(int datastoreId, String recordId, List<Property> properties, ContentValues values) {
        boolean retval = false;
        int logId = LOGID_PPDB_INSERTORUPDATE;
        // Logging calls are guarded, so when logging is off they cost only the isLoggable check.
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        // The loop runs once. A break jumps to the shared leave-logging and return, which gives
        // the method a single exit point.
        do {
            // Arguments are checked before any database work, so invalid input returns false
            // without opening a transaction.
            retval = isValidInsertOrUpdate(datastoreId, recordId, properties, values);
            if (!retval) break;

            retval = true;

            // All writes in this call share one transaction. If, for example, the third property
            // fails, endTransaction(false) also rolls back the first two.
            beginTransaction();
            for (Property property : properties) {
                // A property whose name is not a key in values is skipped and does not count as a
                // failure. If no property matches, nothing is written and the empty transaction is
                // committed with a true result.
                if (values.containsKey(property.name)) {
                    // This returns false, and the loop stops, when the key is present but its
                    // value is null or cannot be converted, or when the Property's class is not
                    // one of the nine handled types.
                    if (!insertOrUpdateInner(datastoreId, recordId, property, values)) {
                        retval = false;
                        break;
                    }
                }
            }
            // Runs on both outcomes, so the transaction opened above is closed either way. retval
            // decides between commit and rollback.
            endTransaction(retval);
        }
        while (false);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, LOGID_PPDB_INSERTORUPDATE_OUT, Boolean.toString(retval));
        }

        return retval;
    }

    /**
     * datastoreId is not checked, so any int passes, including zero and negative values. The
     * checks stop at the first failure, so only that one is logged.
     */
    private boolean isValidInsertOrUpdate(int datastoreId, String recordId, List<Property> properties, ContentValues values) {
        boolean retval = true;

        do {
            if (recordId == null) {
                retval = false;
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "insertOrUpdate: recordId is null.");
                }
                break;
            }
            if (properties == null) {
                retval = false;
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "insertOrUpdate: properties is null.");
                }
                break;
            }
            if (properties.isEmpty()) {
                retval = false;
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "insertOrUpdate: properties is empty.");
                }
                break;
            }
            if (values == null) {
                retval = false;
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "insertOrUpdate: values is null.");
                }
                break;
            }
        }
        while (false);

        return retval;
    }

    /**
     * Chooses the store by identity comparison of getClass(), so a subclass of one of these nine
     * types matches none of the branches and the result stays false. A null value from the typed
     * getter also means no write and a false result.
     */
    private boolean insertOrUpdateInner(int datastoreId, String recordId, Property property, ContentValues values) {
        boolean retval = false;
        do {
            String key = property.name;
            Class clazz = property.getClass();
            // Binary values must already be a byte array in values. getAsByteArray yields null for
            // any other type, and that counts as a failure.
            if (clazz == PropertyBinary.class) {
                byte[] value = values.getAsByteArray(key);
                if (value != null) {
                    retval = binaryPropertyDatabase.insertOrUpdate(datastoreId, recordId, key, value);
                }
            } else if (clazz == PropertyBool.class) {
                // getAsBoolean accepts a Boolean, a string parsed with Boolean.valueOf, or a
                // number where any non-zero value is true. For example, Integer 1 gives true and
                // Integer 0 gives false.
                Boolean value = values.getAsBoolean(key);
                if (value != null) {
                    retval = booleanPropertyDatabase.insertOrUpdate(datastoreId, recordId, key, value);
                }
            } else if (clazz == PropertyDateTime.class) {
                // Date-time values are read with the same Long getter that PropertyLong uses, so
                // an Integer 5 becomes 5L. Only the target store differs.
                Long value = values.getAsLong(key);
                if (value != null) {
                    retval = datePropertyDatabase.insertOrUpdate(datastoreId, recordId, key, value);
                }
            } else if (clazz == PropertyFloat.class) {
                // getAsFloat narrows a Double with floatValue, so a stored double can lose
                // precision before it reaches the store.
                Float value = values.getAsFloat(key);
                if (value != null) {
                    retval = floatPropertyDatabase.insertOrUpdate(datastoreId, recordId, key, value);
                }
            } else if (clazz == PropertyInt.class) {
                // getAsInteger narrows a Long with intValue, so a Long outside the int range is
                // truncated rather than rejected. For example, 4294967297L becomes 1.
                Integer value = values.getAsInteger(key);
                if (value != null) {
                    retval = integerPropertyDatabase.insertOrUpdate(datastoreId, recordId, key, value);
                }
            } else if (clazz == PropertyLong.class) {
                Long value = values.getAsLong(key);
                if (value != null) {
                    retval = longPropertyDatabase.insertOrUpdate(datastoreId, recordId, key, value);
                }
            } else if (clazz == PropertyString.class) {
                // getAsString turns any non-null object into its toString form, so a number stored
                // under a PropertyString key is written as text.
                String value = values.getAsString(key);
                if (value != null) {
                    retval = stringPropertyDatabase.insertOrUpdate(datastoreId, recordId, key, value);
                }
            } else if (clazz == PropertyStringArray.class) {
                // String-array properties reach their store as one String taken from values, not
                // as an array.
                String value = values.getAsString(key);
                if (value != null) {
                    retval = stringArrayPropertyDatabase.insertOrUpdate(datastoreId, recordId, key, value);
                }
            } else if (clazz == PropertyFilePath.class) {
                // Goes through the same file-path store that insertOrUpdatePropertyFilePath writes
                // to directly.
                String value = values.getAsString(key);
                if (value != null) {
                    retval = filePathPropertyDatabase.insertOrUpdate(datastoreId, recordId, key, value);
                }
            }
        }
        while (false);
        return retval;
    }


    /**
     * Removes one record's rows from every store in a single transaction. A false from any store
     * rolls back the deletions already made in the earlier stores.
     */
    public boolean delete(int datastoreId, String recordId) {
        boolean retval = false;
        int logId = LOGID_PPDB_DELETE;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        do {
            // A null recordId returns false before any database work, so no transaction is opened.
            if (!isValidDelete(datastoreId, recordId)) break;
            beginTransaction();
            retval = deleteInner(datastoreId, recordId);
            endTransaction(retval);
        }
        while (false);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, LOGID_PPDB_DELETE_OUT, Boolean.toString(retval));
        }

        return retval;
    }

    /**
     * Only recordId is checked, and datastoreId passes as given.
     */
    private boolean isValidDelete(int datastoreId, String recordId) {
        boolean retval = true;

        do {
            if (recordId == null) {
                retval = false;
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "delete: recordId is null.");
                }
                break;
            }
        }
        while (false);

        return retval;
    }

    /**
     * Calls deleteAll on the nine stores in fixed order and stops at the first false, logging
     * which store failed. The stores after it are not called.
     */
    private boolean deleteInner(int datastoreId, String recordId) {
        boolean retval = false;
        do {
            if (!binaryPropertyDatabase.deleteAll(datastoreId, recordId)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "delete: binaryPropertyDatabase.deleteAll failed.");
                }
                break;
            }
            if (!booleanPropertyDatabase.deleteAll(datastoreId, recordId)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "delete: booleanPropertyDatabase.deleteAll failed.");
                }
                break;
            }
            if (!datePropertyDatabase.deleteAll(datastoreId, recordId)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "delete: datePropertyDatabase.deleteAll failed.");
                }
                break;
            }
            if (!floatPropertyDatabase.deleteAll(datastoreId, recordId)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "delete: floatPropertyDatabase.deleteAll failed.");
                }
                break;
            }
            if (!integerPropertyDatabase.deleteAll(datastoreId, recordId)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "delete: integerPropertyDatabase.deleteAll failed.");
                }
                break;
            }
            if (!longPropertyDatabase.deleteAll(datastoreId, recordId)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "delete: longPropertyDatabase.deleteAll failed.");
                }
                break;
            }
            if (!stringPropertyDatabase.deleteAll(datastoreId, recordId)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "delete: stringPropertyDatabase.deleteAll failed.");
                }
                break;
            }
            if (!stringArrayPropertyDatabase.deleteAll(datastoreId, recordId)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "delete: stringArrayPropertyDatabase.deleteAll failed.");
                }
                break;
            }
            if (!filePathPropertyDatabase.deleteAll(datastoreId, recordId)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "delete: filePathPropertyDatabase.deleteAll failed.");
                }
                break;
            }
            // Reached only when all nine deleteAll calls returned true.
            retval = true;
        }
        while (false);
        return retval;
    }

    /**
     * Collects every stored property of one record into outValues. Unlike the write paths, it runs
     * without a transaction of its own.
     */
    public boolean getContentValues(int datastoreId, String recordId, ContentValues outValues) {
        boolean retval = false;
        int logId = LOGID_PPDB_GETCONTENTVALUES;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        do {
            // A null recordId or a null outValues returns false before any store is read.
            if (!isValidGetContentValues(datastoreId, recordId, outValues)) break;
            // outValues is not cleared first, so entries the caller already put in it stay unless
            // a store writes the same key.
            retval = getContentValuesInner(datastoreId, recordId, outValues);
        }
        while (false);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, LOGID_PPDB_GETCONTENTVALUES_OUT, Boolean.toString(retval));
        }

        return retval;
    }


    private boolean isValidGetContentValues(int datastoreId, String recordId, ContentValues outValues) {
        boolean retval = true;

        do {
            if (recordId == null) {
                retval = false;
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "getContentValues: recordId is null.");
                }
                break;
            }
            if (outValues == null) {
                retval = false;
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "getContentValues: values is null.");
                }
                break;
            }
        }
        while (false);

        return retval;
    }

    /**
     * Reads the stores in the same order as deleteInner and skips the rest at the first false.
     * Nothing here removes what earlier stores already put into outValues, so a false result can
     * come with a partly filled outValues.
     */
    private boolean getContentValuesInner(int datastoreId, String recordId, ContentValues outValues) {
        boolean retval = false;
        do {

            if (!binaryPropertyDatabase.getValues(datastoreId, recordId, outValues)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "getContentValues: binaryPropertyDatabase failed.");
                }
                break;
            }
            if (!booleanPropertyDatabase.getValues(datastoreId, recordId, outValues)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "getContentValues: booleanPropertyDatabase failed.");
                }
                break;
            }
            if (!datePropertyDatabase.getValues(datastoreId, recordId, outValues)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "getContentValues: datePropertyDatabase failed.");
                }
                break;
            }
            if (!floatPropertyDatabase.getValues(datastoreId, recordId, outValues)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "getContentValues: floatPropertyDatabase failed.");
                }
                break;
            }
            if (!integerPropertyDatabase.getValues(datastoreId, recordId, outValues)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "getContentValues: integerPropertyDatabase failed.");
                }
                break;
            }
            if (!longPropertyDatabase.getValues(datastoreId, recordId, outValues)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "getContentValues: longPropertyDatabase failed.");
                }
                break;
            }
            if (!stringPropertyDatabase.getValues(datastoreId, recordId, outValues)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "getContentValues: stringPropertyDatabase failed.");
                }
                break;
            }
            if (!stringArrayPropertyDatabase.getValues(datastoreId, recordId, outValues)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "getContentValues: stringArrayPropertyDatabase failed.");
                }
                break;
            }
            if (!filePathPropertyDatabase.getValues(datastoreId, recordId, outValues)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "getContentValues: filePathPropertyDatabase failed.");
                }
                break;
            }
            // Set only after all nine stores have reported success.
            retval = true;
        }
        while (false);
        return retval;
    }

    /**
     * Returns false and opens nothing when the helper gives back no database. The callers in this
     * class do not branch on that result and go on to the store calls and endTransaction.
     */
    private boolean beginTransaction() {
        boolean retval = false;
        int logId = LOGID_PPDB_BEGINTRANSACTION;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        do {
            // On first use, getWritableDatabase may open or create the database file through the
            // helper.
            SQLiteDatabase db = helper.getWritableDatabase();
            if (db == null) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "beginTransaction: db is null.");
                }
                break;
            }
            db.beginTransaction();

            retval = true;
        }
        while (false);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, LOGID_PPDB_BEGINTRANSACTION_OUT, Boolean.toString(retval));
        }

        return retval;
    }

    /**
     * Must pair with an earlier beginTransaction on the same database so that each begin has
     * exactly one end.
     */
    private boolean endTransaction(boolean commit) {
        boolean retval = false;
        int logId = LOGID_PPDB_ENDTRANSACTION;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        do {
            SQLiteDatabase db = helper.getWritableDatabase();
            if (db == null) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "endTransaction: db is null.");
                }
                break;
            }
            // Marking the transaction successful before ending it makes SQLite commit. With commit
            // false it ends unmarked, and everything since beginTransaction is rolled back.
            if (commit) {
                db.setTransactionSuccessful();
            }
            db.endTransaction();
            retval = true;
        }
        while (false);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, LOGID_PPDB_ENDTRANSACTION_OUT, Boolean.toString(retval));
        }

        return retval;
    }


    // PropertyFilePath専用の関数
    public boolean insertOrUpdatePropertyFilePath(int datastoreId, String recordId, PropertyFilePath property, String value) {
        // Writes one file-path value straight to its store, with no transaction of its own and no
        // ContentValues lookup. Only recordId, property and property.name are checked, and value
        // is passed on as given.
        boolean retval = false;
        int logId = LOGID_PPDB_INSERTORUPDATEPROPERTYFILEPAHT;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        do {
            if (!isValidInsertOrUpdatePropertyFilePath(datastoreId, recordId, property, value)) break;
            retval = filePathPropertyDatabase.insertOrUpdate(datastoreId, recordId, property.name, value);
        }
        while (false);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, LOGID_PPDB_INSERTORUPDATEPROPERTYFILEPAHT_OUT, Boolean.toString(retval));
        }

        return retval;
    }

    /**
     * The checks run in order: recordId, property, then property.name. property.name is therefore
     * read only after property is known to be non-null.
     */
    private boolean isValidInsertOrUpdatePropertyFilePath(int datastoreId, String recordId, PropertyFilePath property, String value) {
        boolean retval = true;

        do {
            if (recordId == null) {
                retval = false;
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "insertOrUpdatePropertyFilePath: recordId is null.");
                }
                break;
            }

            if (property == null) {
                retval = false;
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "insertOrUpdatePropertyFilePath: property is null.");
                }
                break;
            }
            if (property.name == null) {
                retval = false;
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "insertOrUpdatePropertyFilePath: property.name is null.");
                }
                break;
            }

        }
        while (false);

        return retval;
    }

    /**
     * Has no argument checks. Any int datastoreId goes straight to the nine stores inside one
     * transaction, and a false from any store rolls back the deletions made by the earlier ones.
     */
    public boolean deleteAllByDatastoreId(int datastoreId) {
        boolean retval = false;
        int logId = LOGID_PPDB_DELETEALLBYDATASTOREID;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }
        do {
            // The transaction opens unconditionally, because there is no validation step that
            // could exit first.
            beginTransaction();
            retval = deleteAllByDatastoreIdInner(datastoreId);
            endTransaction(retval);
        }
        while (false);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, LOGID_PPDB_DELETEALLBYDATASTOREID_OUT, Boolean.toString(retval));
        }

        return retval;
    }

    /**
     * Uses the same fixed store order and the same stop-at-first-failure rule as deleteInner, but
     * is keyed only by datastoreId, so every record under that id is targeted. Its warning texts
     * also begin with the delete: prefix.
     */
    private boolean deleteAllByDatastoreIdInner(int datastoreId) {
        boolean retval = false;
        do {
            if (!binaryPropertyDatabase.deleteAllByDatastoreId(datastoreId)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "delete: binaryPropertyDatabase.deleteAllByDatastoreId failed.");
                }
                break;
            }
            if (!booleanPropertyDatabase.deleteAllByDatastoreId(datastoreId)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "delete: booleanPropertyDatabase.deleteAllByDatastoreId failed.");
                }
                break;
            }
            if (!datePropertyDatabase.deleteAllByDatastoreId(datastoreId)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "delete: datePropertyDatabase.deleteAllByDatastoreId failed.");
                }
                break;
            }
            if (!floatPropertyDatabase.deleteAllByDatastoreId(datastoreId)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "delete: floatPropertyDatabase.deleteAllByDatastoreId failed.");
                }
                break;
            }
            if (!integerPropertyDatabase.deleteAllByDatastoreId(datastoreId)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "delete: integerPropertyDatabase.deleteAllByDatastoreId failed.");
                }
                break;
            }
            if (!longPropertyDatabase.deleteAllByDatastoreId(datastoreId)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "delete: longPropertyDatabase.deleteAllByDatastoreId failed.");
                }
                break;
            }
            if (!stringPropertyDatabase.deleteAllByDatastoreId(datastoreId)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "delete: stringPropertyDatabase.deleteAllByDatastoreId failed.");
                }
                break;
            }
            if (!stringArrayPropertyDatabase.deleteAllByDatastoreId(datastoreId)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "delete: stringArrayPropertyDatabase.deleteAllByDatastoreId failed.");
                }
                break;
            }

            if (!filePathPropertyDatabase.deleteAllByDatastoreId(datastoreId)) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "delete: filePathPropertyDatabase.deleteAllByDatastoreId failed.");
                }
                break;
            }
            // Reached only when every store's deleteAllByDatastoreId returned true.
            retval = true;

        }
        while (false);
        return retval;
    }

    /**
     * Asks every store to reset inside one transaction. What a reset clears is up to each store,
     * and a failure in any store undoes the resets already done by the stores before it.
     */
    public boolean resetData() {
        boolean retval = false;
        int logId = LOGID_PPDB_RESETDATA;
        if (LogUtility.isLoggable()) {
            LogUtility.enter(logId);
        }

        do {
            // As in deleteAllByDatastoreId, no input is checked, so the transaction is always
            // opened.
            beginTransaction();
            retval = resetDataInner();
            endTransaction(retval);
        }
        while (false);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, LOGID_PPDB_RESETDATA_OUT, Boolean.toString(retval));
        }

        return retval;
    }

    /**
     * Calls resetData on the nine stores in the fixed order, stops at the first one that returns
     * false and logs its name. Stores later in the order are not reset in that case.
     */
    private boolean resetDataInner() {
        boolean retval = false;
        do {

            if (!binaryPropertyDatabase.resetData()) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "error:" + "binaryPropertyDatabase.resetData failed.");
                }
                break;
            }
            if (!booleanPropertyDatabase.resetData()) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "error:" + "booleanPropertyDatabase.resetData failed.");
                }
                break;
            }
            if (!datePropertyDatabase.resetData()) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "error:" + "datePropertyDatabase.resetData failed.");
                }
                break;
            }
            if (!floatPropertyDatabase.resetData()) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "error:" + "floatPropertyDatabase.resetData failed.");
                }
                break;
            }
            if (!integerPropertyDatabase.resetData()) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "error:" + "integerPropertyDatabase.resetData failed.");
                }
                break;
            }
            if (!longPropertyDatabase.resetData()) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "error:" + "longPropertyDatabase.resetData failed.");
                }
                break;
            }
            if (!stringPropertyDatabase.resetData()) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "error:" + "stringPropertyDatabase.resetData failed.");
                }
                break;
            }
            if (!stringArrayPropertyDatabase.resetData()) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "error:" + "stringArrayPropertyDatabase.resetData failed.");
                }
                break;
            }

            if (!filePathPropertyDatabase.resetData()) {
                if (LogUtility.isLoggable()) {
                    Log.w(TAG, "error:" + "filePathPropertyDatabase.resetData failed.");
                }
                break;
            }

            // Set only after all nine stores have reset successfully. This lets resetData commit
            // the transaction.
            retval = true;

        }
        while (false);
        return retval;
    }


}
