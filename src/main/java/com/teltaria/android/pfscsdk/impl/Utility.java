/*
 * Static helpers for an Android sync SDK. They turn content URIs into store settings and record
 * identifiers of the form "storeId_recNo" and back, and convert property values between the
 * engine's PropertyValue objects and Android ContentValues or Bundle. They also check files and
 * directories, submit record tasks to the engine executor, and build header arrays with a small
 * MessagePack encoder. Two configuration models are handled side by side: the older
 * Setting/StoreData/DataTypeData with numeric PropertyDesc type codes, and SyncSetting/DataType
 * with Property subclasses, so many helpers come in pairs. File-path values get a ":millis" suffix
 * on the way into the engine and lose it on the way back. Most entry points trace through
 * LogUtility enter/leave, and each leave code marks which exit was taken.
 */
package com.teltaria.android.pfscsdk.impl;

import static com.teltaria.android.pfscsdk.impl.LogUtility.debug;
import static com.teltaria.android.pfscsdk.impl.LogUtility.enter;
import static com.teltaria.android.pfscsdk.impl.LogUtility.isLoggable;
import static com.teltaria.android.pfscsdk.impl.LogUtility.leave;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import au.com.bytecode.opencsv.CSVReader;
import au.com.bytecode.opencsv.CSVWriter;

import com.teltaria.android.andred.jni.IDataBuffer;
import com.teltaria.android.andred.jni.data.DataTypeId;
import com.teltaria.android.andred.jni.data.IndexedPropertyValue;
import com.teltaria.android.andred.jni.data.IndexedPropertyValueInfo;
import com.teltaria.android.andred.jni.data.IndexedPropertyValueInfoVec;
import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.data.PropertyConditionVec;
import com.teltaria.android.andred.jni.data.PropertyValue;
import com.teltaria.android.andred.jni.data.ReadRecbodyRequest;
import com.teltaria.android.andred.jni.data.ReadRecbodyResponse;
import com.teltaria.android.andred.jni.data.RecordStatus;
import com.teltaria.android.andred.jni.enums.ConditionOperator;
import com.teltaria.android.andred.jni.enums.PauseType;
import com.teltaria.android.andred.jni.enums.PropertyAttribute;
import com.teltaria.android.andred.jni.enums.PropertyType;
import com.teltaria.android.andred.jni.enums.RecpatchType;
import com.teltaria.android.andred.jni.enums.ResetType;
import com.teltaria.android.andred.jni.enums.ResolveCollisionType;
import com.teltaria.android.andred.jni.enums.ResolveDuplicationType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.pfscsdk.PFSyncService;
import com.teltaria.android.pfscsdk.impl.data.DataTypeData;
import com.teltaria.android.pfscsdk.impl.data.EngineParam;
import com.teltaria.android.pfscsdk.impl.data.PropertyDesc;
import com.teltaria.android.pfscsdk.impl.data.Setting;
import com.teltaria.android.pfscsdk.impl.data.StoreData;
import com.teltaria.android.pfscsdk.impl.data.SyncModeData;
import com.teltaria.android.pfscsdk.impl.data.SyncParam;
import com.teltaria.android.pfscsdk.impl.data2.Argument;
import com.teltaria.android.pfscsdk.impl.data2.ArrangementBase;
import com.teltaria.android.pfscsdk.impl.data2.ArrangementRef;
import com.teltaria.android.pfscsdk.impl.data2.Attribute;
import com.teltaria.android.pfscsdk.impl.data2.ClientDataStore;
import com.teltaria.android.pfscsdk.impl.data2.DataStore;
import com.teltaria.android.pfscsdk.impl.data2.DataType;
import com.teltaria.android.pfscsdk.impl.data2.DataTypeIdRef;
import com.teltaria.android.pfscsdk.impl.data2.NotifyRecordProgress;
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
import com.teltaria.android.pfscsdk.impl.data2.ResolvePolicy;
import com.teltaria.android.pfscsdk.impl.data2.RetrievalPolicy;
import com.teltaria.android.pfscsdk.impl.data2.StoreView;
import com.teltaria.android.pfscsdk.impl.data2.SyncMode;
import com.teltaria.android.pfscsdk.impl.data2.SyncSetting;
import com.teltaria.android.pfscsdk.impl.measure.ISessionController;
import com.teltaria.android.pfscsdk.impl.task.CheckRecordTask;
import com.teltaria.android.pfscsdk.impl.task.GetIndexedPropertyValueInfoVecTask;
import com.teltaria.android.pfscsdk.impl.task.PauseSessionAutomaticallyTask;
import com.teltaria.android.pfscsdk.impl.task.ResetDatastoreTask;
import com.teltaria.android.pfscsdk.impl.task.TaskWithTimeout;
import com.teltaria.android.pfscsdk.impl.task.UpdateLuidTask;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.SyncFailedException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * Utility.
 */
public class Utility {

    /**
     * Tag for the direct android.util.Log calls, which are separate from the LogUtility
     * enter/leave trace.
     */
    private static final String TAG = "PFSCSDK";

    /**
     * Placeholder at the start of a configured directory name; translateDirectoryName and
     * replaceDirectoryPrefix swap it for the external storage root.
     */
    private static final String EXTERNAL_DIR = "{EXT}";

    /**
     * Record-id prefix that isDummyLuid tests for; such ids have no numeric store part, so
     * getRecordUriFromLuidString returns null for them.
     */
    public static final String DUMMY_LUID_HEADER = "D_";
    /**
     * Record-id prefix that isPendedRecordId tests for.
     */
    public static final String PENDED_LUID_HEADER = "P_";

    public static StoreData getStoreDataFromUri(Uri uri, Setting setting) {
        final int logId = 0x180004;
        if (isLoggable()) {
            enter(logId);
        }
        if (setting == null) {
            if (isLoggable()) {
                leave(logId, 0);
            }
            return null;
        }
        if (setting.storeDataMap == null) {
            if (isLoggable()) {
                leave(logId, 1);
            }
            return null;
        }
        Uri storeUri = getStoreUriFromUri(uri);
        if (storeUri == null) {
            if (isLoggable()) {
                leave(logId, 2);
            }
            return null;
        }
        if (isLoggable()) {
            leave(logId, 3);
        }
        return setting.storeDataMap.get(storeUri);
    }

    /**
     * Record URIs are built from the recordId string alone, so this is a null guard around
     * getRecordUriFromLuidString.
     */
    public static Uri getRecordUriFromLuid(Luid luid, Setting setting) {
        final int logId = 0x180005;
        if (isLoggable()) {
            enter(logId);
        }
        if (luid == null) {
            if (isLoggable()) {
                leave(logId, 0);
            }
            return null;
        }
        Uri retval = getRecordUriFromLuidString(luid.recordId, setting);
        if (isLoggable()) {
            leave(logId, 1);
        }
        return retval;
    }

    public static Uri getRecordUriFromLuidString(String luidStr, Setting setting) {
        final int logId = 0x180034;
        if (isLoggable()) {
            enter(logId);
        }
        if (luidStr == null) {
            if (isLoggable()) {
                leave(logId, -1);
            }
            return null;
        }
        if (setting == null) {
            if (isLoggable()) {
                leave(logId, 0);
            }
            return null;
        }

        // luidStr consists of 'storeId_recNo'.
        String[] ids = luidStr.split("_");
        // split removes every underscore and only the first two parts are used, so "3_42_9"
        // resolves like "3_42". An id without an underscore is rejected here.
        if (ids.length < 2) {
            if (isLoggable()) {
                leave(logId, 2);
            }
            return null;
        }
        // Guards parseInt against store parts that are not digits, such as the D_ and P_ prefixed
        // ids.
        if (!isDigit(ids[0])) {
            if (isLoggable()) {
                leave(logId, 3);
            }
            return null;
        }

        int storeId = Integer.parseInt(ids[0]);

        StoreData storeData = getStoreDataFromStoreId(storeId, setting);
        if (storeData == null) {
            if (isLoggable()) {
                leave(logId, 4);
            }
            return null;
        }

        // buildUpon keeps the scheme, authority and path of the store URI, so the record part
        // becomes the last segment. That part is not checked to be numeric.
        Uri.Builder builder = storeData.storeUri.buildUpon();
        builder.appendPath(ids[1]);

        if (isLoggable()) {
            leave(logId, 1);
        }
        return builder.build();
    }

    public static Luid getLuidFromRecordUri(Uri recordUri, Setting setting) {
        final int logId = 0x180006;
        if (isLoggable()) {
            enter(logId);
        }
        if (recordUri == null) {
            if (isLoggable()) {
                leave(logId, 0);
            }
            return null;
        }

        if (setting == null) {
            if (isLoggable()) {
                leave(logId, 1);
            }
            return null;
        }

        StoreData storeData = Utility.getStoreDataFromUri(recordUri, setting);
        if (storeData == null) {
            if (isLoggable()) {
                leave(logId, 2);
            }
            return null;
        }
        Long recId = getRecordIdFromRecordUri(recordUri);
        if (recId == null) {
            if (isLoggable()) {
                leave(logId, 3);
            }
            return null;
        }

        if (isLoggable()) {
            leave(logId, 4);
        }
        return buildLuid(storeData, recId);
    }

    /**
     * Formats "id_recNo" with no checks. Both arguments must be non-null, because recId is
     * unboxed.
     */
    public static Luid buildLuid(StoreData storeData, Long recId) {
        StringBuilder builder = new StringBuilder();
        builder.append(storeData.id);
        builder.append('_');
        builder.append(recId.longValue());
        return new Luid(builder.toString());
    }

    public static Uri getStoreUriFromUri(Uri uri) {
        final int logId = 0x180007;
        if (isLoggable()) {
            enter(logId);
        }
        if (uri == null) {
            if (isLoggable()) {
                leave(logId, 0);
            }
            return null;
        }
        String last = uri.getLastPathSegment();
        // A URI with no path segments has no record part, so it is returned as is.
        if (last == null) {
            if (isLoggable()) {
                leave(logId, 1);
            }
            return uri;
        }
        Uri storeUri = null;
        if (isDigit(last)) {
            List<String> paths = uri.getPathSegments();
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(uri.getScheme());
            builder.authority(uri.getAuthority());
            int size = paths.size();
            for (int i = 0; i < size - 1; i++) {
                builder.appendPath(paths.get(i));
            }
            storeUri = builder.build();
        } else {
            storeUri = uri;
        }
        if (isLoggable()) {
            leave(logId, 1);
        }
        return storeUri;
    }

    /**
     * True when every char passes Character.isDigit, which also accepts non-ASCII Unicode digits.
     * An empty string gives true because the loop never runs.
     */
    public static boolean isDigit(String s) {
        if (s == null) {
            return false;
        }
        for (int len = s.length(), i = 0; i < len; i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks whether the given string is number or not.
     * 
     * @param s
     * @return if s is number then true, otherwise false
     */
    public static boolean isNumber(String s) {
        // Accepts an optional leading '-' followed by digits: "-12" and "7" give true, while
        // "1-2", "+1" and "1.5" give false.
        if (s == null) {
            return false;
        }
        if (s.length() <= 0) {
            return false;
        }

        for (int len = s.length(), i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (i == 0) {
                if (c == '-' || Character.isDigit(c)) {
                    continue;
                }
                return false;
            }
            if (!Character.isDigit(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds ContentValues for the older model. Each value's index picks a PropertyDesc by
     * position in descs, and the column name is that descriptor's appName. Null entries, null
     * values and missing descriptors are skipped. setToContentValues drops values whose type does
     * not match the descriptor, so the result can be empty but is non-null for valid arguments.
     */
    public static ContentValues getContentValues(DataTypeData dataTypeData, IndexedPropertyValue[] values) {
        final int logId = 0x180003;
        if (isLoggable()) {
            enter(logId);
        }
        if ((dataTypeData == null) || (dataTypeData.descs == null)) {
            if (isLoggable()) {
                leave(logId, 0);
            }
            return null;
        }
        if (values == null) {
            if (isLoggable()) {
                leave(logId, 1);
            }
            return null;
        }
        ContentValues content = new ContentValues();
        for (int i = 0; i < values.length; i++) {
            IndexedPropertyValue v = values[i];
            if ((v == null) || (v.value == null)) {
                continue;
            }
            PropertyDesc desc = dataTypeData.descs.get(v.index);
            if (desc == null) {
                continue;
            }
            PropertyValue pv = v.value;
            setToContentValues(desc, pv, content);
        }
        if (isLoggable()) {
            leave(logId, 2);
        }
        return content;
    }

    /**
     * Same as getContentValues for the DataType model. A value's index is a position in
     * dataType.properties, and indexes at or past the property count are skipped. Columns are
     * named after Property.name.
     */
    public static ContentValues getContentValues2(DataType dataType, IndexedPropertyValue[] values) {
        final int logId = 0x18002a;
        if (isLoggable()) {
            enter(logId);
        }
        if (dataType == null) {
            if (isLoggable()) {
                leave(logId, 0);
            }
            return null;
        }
        if (values == null) {
            if (isLoggable()) {
                leave(logId, 1);
            }
            return null;
        }
        ContentValues content = new ContentValues();
        for (int i = 0; i < values.length; i++) {
            IndexedPropertyValue v = values[i];
            if ((v == null) || (v.value == null)) {
                continue;
            }
            if (v.index >= dataType.properties.size()) {
                continue;
            }
            Property property = dataType.properties.get(v.index);
            if (property == null) {
                continue;
            }
            PropertyValue pv = v.value;
            setToContentValues(property, pv, content);
        }
        if (isLoggable()) {
            leave(logId, 2);
        }
        return content;
    }

    /**
     * an adapter method
     */
    public static void setToContentValues(PropertyDesc desc, PropertyValue pv, ContentValues content) {
        // desc.type codes and PropertyValue type codes match only for 1 to 6. Code 7 (file path)
        // expects a string value (4), 8 expects binary (7) and 9 expects long (8). A value is put
        // only when both sides agree, and unknown descriptor codes put nothing.
        switch (desc.type) {
        case 1:
            if (pv.type.value != 1) {
                break;
            }
            content.put(desc.appName, Boolean.valueOf(pv.boolValue));
            break;
        case 2:
            if (pv.type.value != 2) {
                break;
            }
            content.put(desc.appName, Integer.valueOf(pv.intValue));
            break;
        case 3:
            if (pv.type.value != 3) {
                break;
            }
            content.put(desc.appName, Float.valueOf(pv.floatValue));
            break;
        case 4:
            if (pv.type.value != 4) {
                break;
            }
            content.put(desc.appName, pv.stringValue);
            break;
        case 5:
            if (pv.type.value != 5) {
                break;
            }
            // ContentValues has no put for a String[], so ContentValuesUtil stores the array in
            // its own form.
            ContentValuesUtil.setStringArray(content, desc.appName, pv.stringArrayValue);
            break;
        case 6:
            if (pv.type.value != 6) {
                break;
            }
            // Dates are stored as epoch milliseconds in a Long, so dateTimeValue must be non-null
            // for type 6.
            content.put(desc.appName, Long.valueOf(pv.dateTimeValue.getTime()));
            break;
        case 7:
            if (pv.type.value != 4) {
                break;
            }
            content.put(desc.appName, pv.stringValue); // file path is held as a string
            break;
        case 8:
            if (pv.type.value != 7) {
                break;
            }
            content.put(desc.appName, pv.binaryValue);
            break;
        case 9:
            if (pv.type.value != 8) {
                break;
            }
            content.put(desc.appName, Long.valueOf(pv.longValue));
            break;
        }
    }

    /**
     * an adapter method
     */
    public static void setToContentValues(Property property, PropertyValue pv, ContentValues content) {
        // Same mapping keyed by Property subclass instead of a type code. These are instanceof
        // tests, so a subclass of a listed type takes the first branch its parent matches, and the
        // branch order matters. A class that matches no branch is only logged at debug level.
        if (property instanceof PropertyBool) {
            if (pv.type.value != 1) {
                return;
            }
            content.put(property.name, Boolean.valueOf(pv.boolValue));
        } else if (property instanceof PropertyInt) {
            if (pv.type.value != 2) {
                return;
            }
            content.put(property.name, Integer.valueOf(pv.intValue));
        } else if (property instanceof PropertyFloat) {
            if (pv.type.value != 3) {
                return;
            }
            content.put(property.name, Float.valueOf(pv.floatValue));
        } else if (property instanceof PropertyString) {
            if (pv.type.value != 4) {
                return;
            }
            content.put(property.name, pv.stringValue);
        } else if (property instanceof PropertyStringArray) {
            if (pv.type.value != 5) {
                return;
            }
            ContentValuesUtil.setStringArray(content, property.name, pv.stringArrayValue);
        } else if (property instanceof PropertyDateTime) {
            if (pv.type.value != 6) {
                return;
            }
            content.put(property.name, Long.valueOf(pv.dateTimeValue.getTime()));
        } else if (property instanceof PropertyBinary) {
            if (pv.type.value != 7) {
                return;
            }
            content.put(property.name, pv.binaryValue);
        } else if (property instanceof PropertyLong) {
            if (pv.type.value != 8) {
                return;
            }
            content.put(property.name, Long.valueOf(pv.longValue));
        } else if (property instanceof PropertyFilePath) {
            if (pv.type.value != 4) {
                return;
            }
            content.put(property.name, pv.stringValue); // file path is held as a string
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, String.format("Unknown Property class object: %s", property.getClass().getName()));
            }
        }
    }

    /**
     * Renders the full stack trace into a string for the log calls in this class.
     */
    public static String getStackTraceAsString(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();

        return sw.toString();
    }

    /**
     * Makes directories.
     * 
     * @param dirName
     * @return if success true, otherwise false.
     */
    public static boolean makeDirectories(String dirName) {
        final int logId = 0x180008;
        if (isLoggable()) {
            enter(logId);
        }
        // Returns true for a directory that already exists, false when a plain file holds the
        // name, and otherwise the result of mkdirs, which also creates missing parents.
        if (dirName == null) {
            if (isLoggable()) {
                leave(logId, 4);
            }
            return false;
        }
        File dir = new File(dirName);
        if (dir.isDirectory()) {
            if (isLoggable()) {
                leave(logId, 0);
            }
            return true;
        }
        if (dir.isFile()) {
            if (isLoggable()) {
                leave(logId, 1);
            }
            return false;
        }
        if (dir.mkdirs()) {
            if (isLoggable()) {
                leave(logId, 2);
            }
            return true;
        }
        if (isLoggable()) {
            leave(logId, 3);
        }
        return false;
    }

    /**
     * Two-step lookup: the store comes from the URI through getStoreDataFromUri, then the sync
     * mode is looked up by name in that store's syncModeMap. Null at any step gives null.
     */
    public static SyncModeData getSyncModeDataFromUriAndSyncMode(Uri storeUri, String syncMode, Setting setting) {
        final int logId = 0x180009;
        if (isLoggable()) {
            enter(logId);
        }

        if (syncMode == null) {
            if (isLoggable()) {
                leave(logId, 0);
            }
            return null;
        }

        StoreData storeData = getStoreDataFromUri(storeUri, setting);
        if (storeData == null) {
            if (isLoggable()) {
                leave(logId, 1);
            }
            return null;
        }
        if (storeData.syncModeMap == null) {
            if (isLoggable()) {
                leave(logId, 2);
            }
            return null;
        }

        if (isLoggable()) {
            leave(logId, 3);
        }
        return storeData.syncModeMap.get(syncMode);
    }

    public static ResolveCollisionType convertResolveCollisionType(int resolveCollisionType) {
        final int logId = 0x180010;
        if (isLoggable()) {
            enter(logId);
        }

        // Inputs 0 to 3 map to the same native value; any other input makes the method return
        // null, which callers must handle.
        ResolveCollisionType retval = new ResolveCollisionType();
        switch (resolveCollisionType) {
        case 0:
            retval.value = 0;
            break;
        case 1:
            retval.value = 1;
            break;
        case 2:
            retval.value = 2;
            break;
        case 3:
            retval.value = 3;
            break;
        default:
            retval = null;
            break;
        }

        if (isLoggable()) {
            leave(logId, 0);
        }
        return retval;
    }

    public static ResolveDuplicationType convertResolveDuplicationType(int resolveDuplicationType) {
        final int logId = 0x180011;
        if (isLoggable()) {
            enter(logId);
        }

        // Inputs 0 and 1 keep their value, while inputs 2 and 3 map to native values 3 and 2.
        // Anything else returns null.
        ResolveDuplicationType retval = new ResolveDuplicationType();
        switch (resolveDuplicationType) {
        case 0:
            retval.value = 0;
            break;
        case 1:
            retval.value = 1;
            break;
        case 2:
            retval.value = 3;
            break;
        case 3:
            retval.value = 2;
            break;
        default:
            retval = null;
            break;
        }

        if (isLoggable()) {
            leave(logId, 0);
        }
        return retval;
    }

    /**
     * returns record id in recordUri.
     * 
     * @param recordUri
     *            'content://...../dataStore/recordId'
     * @return
     */
    private static Long getRecordIdFromRecordUri(Uri recordUri) {
        // Returns the last segment as a Long only when it is all digits. A digit run past the long
        // range makes the Long constructor throw NumberFormatException.
        if (recordUri == null) {
            return null;
        }
        String last = recordUri.getLastPathSegment();
        if (last == null) {
            return null;
        }
        if (isDigit(last)) {
            return new Long(last);
        }
        return null;
    }

    /**
     * Finds a store by its numeric id. StoreData.id is not the map key, so all values are scanned
     * and the first match in the map's iteration order is returned.
     */
    public static StoreData getStoreDataFromStoreId(int storeId, Setting setting) {
        final int logId = 0x180012;
        if (isLoggable()) {
            enter(logId);
        }
        if (setting == null) {
            if (isLoggable()) {
                leave(logId, 0);
            }
            return null;
        }
        if (setting.storeDataMap == null) {
            if (isLoggable()) {
                leave(logId, 1);
            }
            return null;
        }
        for (StoreData data : setting.storeDataMap.values()) {
            if (data.id == storeId) {
                if (isLoggable()) {
                    leave(logId, 2);
                }
                return data;
            }
        }
        if (isLoggable()) {
            leave(logId, 2, Integer.toString(storeId));
        }
        return null;
    }

    /**
     * Check the file path can read or not.
     * 
     * @param path
     * @return if true, can read.
     */
    public static boolean canRead(String path) {
        // Uses File.canRead, which is false for a missing file as well as an unreadable one.
        final int logId = 0x180013;
        if (isLoggable()) {
            enter(logId);
        }

        if (path == null) {
            if (isLoggable()) {
                leave(logId, 0);
            }
            return false;
        }
        File file = new File(path);
        boolean retval = file.canRead();
        if (isLoggable()) {
            leave(logId, 1, Boolean.toString(retval));
        }
        return retval;
    }

    public static boolean copyStream(InputStream is, OutputStream os) throws IOException {
        // Copies in 1 KB chunks until read returns -1. Neither stream is closed or flushed here.
        // The method returns false only for a null stream, and I/O errors are thrown to the
        // caller.
        final int logId = 0x180014;
        if (isLoggable()) {
            enter(logId);
        }
        if (is == null) {
            if (isLoggable()) {
                leave(logId, 0);
            }
            return false;
        }
        if (os == null) {
            if (isLoggable()) {
                leave(logId, 1);
            }
            return false;
        }

        byte[] bytes = new byte[1024];
        for (;;) {
            int size = is.read(bytes, 0, bytes.length);
            if (size < 0) {
                break;
            }
            os.write(bytes, 0, size);
        }
        if (isLoggable()) {
            leave(logId, 2);
        }
        return true;
    }

    /**
     * Closes quietly.
     * 
     * @param c
     *            Closeable object or null.
     */
    public static void closeQuietly(Closeable c) {
        // Only IOException is caught and logged. Runtime exceptions from close still reach the
        // caller.
        final int logId = 0x180015;
        if (isLoggable()) {
            enter(logId);
        }
        if (c == null) {
            if (isLoggable()) {
                leave(logId, 0);
            }
            return;
        }

        try {
            c.close();
        } catch (IOException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, getStackTraceAsString(e));
            }
        }
        if (isLoggable()) {
            leave(logId, 1);
        }
    }

    /**
     * Checks the result is success or not.
     * 
     * @param result
     * @return if result is success then true, otherwise false.
     */
    public static boolean isResultOK(Result result) {
        // Zero is success, and a null result counts as failure.
        return ((result != null) && (result.value == 0));
    }

    /**
     * Gets the byte array from input stream.
     * 
     * @param inputStream
     * @return a byte array.
     * @throws IOException
     */
    public static byte[] toBytes(InputStream inputStream) throws IOException {
        // Closing a ByteArrayOutputStream has no effect, so toByteArray after the finally block
        // still returns the data. The input stream is not closed, and a null stream gives an empty
        // array.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            copyStream(inputStream, output);
        } finally {
            closeQuietly(output);
        }
        return output.toByteArray();
    }

    /**
     * Converts result value to string.
     * 
     * @param result
     * @return result string.
     */
    public static String resultToString(Result result) {
        if (result == null) { return null; }
        // Integer.toHexString prints negative values as their unsigned 32-bit form.
        return Integer.toHexString(result.value);
    }

    /**
     * executeConcurrentlyWithTimeout.
     * 
     * @param <T>
     * @param exec
     * @param task
     * @param timeout
     * @return
     */
    static <T> boolean executeConcurrentlyWithTimeout(PFSEngineThreadExecutor exec, Callable<T> task, Integer timeout) {
        // With no timeout, the task is submitted as is. Otherwise it is wrapped in a
        // TaskWithTimeout that also holds a PauseSessionAutomaticallyTask on the engine's session
        // controller, with pause type 0, and what runs on expiry is up to TaskWithTimeout. The
        // return value is what executeConcurrently reports for the submission, not the task's
        // result.
        final int logId = 0x180018;
        if (isLoggable()) {
            enter(logId);
        }
        Callable<T> t = null;
        if (timeout == null) {
            t = task;
        } else {
            ISessionController controller = exec.pfsEngine.getSessionController();
            PauseType type = new PauseType();
            type.value = 0;
            PauseSessionAutomaticallyTask timeoutTask =
                    new PauseSessionAutomaticallyTask(controller, type);
            t = new TaskWithTimeout<T, Result>(exec, task, timeoutTask, timeout.intValue());
        }
        boolean retval = exec.executeConcurrently(t);
        if (isLoggable()) {
            leave(logId, 0, Boolean.toString(retval));
        }
        return retval;
    }

    /**
     * getRecordIOAckTimeout
     * 
     * @param service
     * @return
     */
    public static Integer getRecordIOAckTimeout(PFSyncService service) {
        // Follows service, Setting, EngineParam and recordIOAckTimeout in turn. A missing link at
        // any step gives null.
        final int logId = 0x18001b;
        if (isLoggable()) {
            enter(logId);
        }
        EngineParam engineParam = getEngineParam(service);
        Integer retval = getRecordIOAckTimeoutFromEngineParam(engineParam);
        if (isLoggable()) {
            leave(logId, 0, Boolean.toString(retval != null));
        }
        return retval;
    }

    /**
     * get EngineParam
     * 
     * @param service
     * @return
     */
    public static EngineParam getEngineParam(PFSyncService service) {
        // Walks from the service through its Setting to engineParam. Null at any step gives null.
        final int logId = 0x18001a;
        if (isLoggable()) {
            enter(logId);
        }
        Setting setting = getSetting(service);
        EngineParam retval = getEngineParamFromSetting(setting);
        if (isLoggable()) {
            leave(logId, 0, Boolean.toString(retval != null));
        }
        return retval;
    }

    /**
     * get Setting
     * 
     * @param service
     * @return
     */
    public static Setting getSetting(PFSyncService service) {
        final int logId = 0x18001d;
        if (isLoggable()) {
            enter(logId);
        }
        // A null service gives null; otherwise the result is whatever the service holds.
        if (service == null) {
            if (isLoggable()) {
                leave(logId, 1);
            }
            return null;
        }
        Setting retval = service.getSetting();
        if (isLoggable()) {
            leave(logId, 0, Boolean.toString(retval != null));
        }
        return retval;
    }

    /**
     * getEngineParam
     * 
     * @param setting
     * @return
     */
    private static EngineParam getEngineParamFromSetting(Setting setting) {
        final int logId = 0x180019;
        if (isLoggable()) {
            enter(logId);
        }
        // The null check lets the service-level getters chain through without their own checks.
        if (setting == null) {
            if (isLoggable()) {
                leave(logId, 1);
            }
            return null;
        }
        EngineParam retval = setting.engineParam;
        if (isLoggable()) {
            leave(logId, 0, Boolean.toString(retval != null));
        }
        return retval;
    }

    /**
     * getRecordIOAckTimeoutFromEngineParam
     * 
     * @param engineParam
     * @return
     */
    private static Integer getRecordIOAckTimeoutFromEngineParam(EngineParam engineParam) {
        final int logId = 0x18001c;
        if (isLoggable()) {
            enter(logId);
        }
        // Null means no engine parameters, which callers cannot tell apart from an unset timeout.
        if (engineParam == null) {
            if (isLoggable()) {
                leave(logId, 1);
            }
            return null;
        }
        Integer retval = engineParam.recordIOAckTimeout;
        if (isLoggable()) {
            leave(logId, 0, Boolean.toString(retval != null));
        }
        return retval;
    }

    /**
     * getTransportTimeout
     * 
     * @param service
     * @return
     */
    public static int getTransportTimeout(PFSyncService service) {
        final int logId = 0x18001e;
        if (isLoggable()) {
            enter(logId);
        }

        // Defaults to 0 when the service, its Setting or its SyncParam is missing, so an absent
        // setting and a configured 0 look the same.
        Setting setting = getSetting(service);
        SyncParam param = getSyncParamFromSetting(setting);
        int retval = 0;
        if (param != null) {
            retval = param.transportTimeout;
        }

        if (isLoggable()) {
            leave(logId, 0);
        }
        return retval;
    }

    /**
     * getSyncParamFromSetting
     * 
     * @param setting
     * @return
     */
    private static SyncParam getSyncParamFromSetting(Setting setting) {
        final int logId = 0x18001f;
        if (isLoggable()) {
            enter(logId);
        }
        // Null setting gives null, so getTransportTimeout can fall back to 0.
        if (setting == null) {
            if (isLoggable()) {
                leave(logId, 1);
            }
            return null;
        }
        SyncParam retval = setting.syncParam;
        if (isLoggable()) {
            leave(logId, 0, Boolean.toString(retval != null));
        }
        return retval;
    }

    /**
     * getDataTypeDataFromStoreId
     * 
     * @param storeId
     * @param setting
     * @return
     */
    public static DataTypeData getDataTypeDataFromStoreId(int storeId, Setting setting) {
        final int logId = 0x180020;
        if (isLoggable()) {
            enter(logId);
        }
        // Store lookup by numeric id (see getStoreDataFromStoreId), then its dataTypeData, which
        // may itself be null.
        StoreData storeData = getStoreDataFromStoreId(storeId, setting);
        if (storeData == null) {
            if (isLoggable()) {
                leave(logId, 1);
            }
            return null;
        }

        DataTypeData retval = storeData.dataTypeData;

        if (isLoggable()) {
            leave(logId, 0, Boolean.toString(retval != null));
        }
        return retval;
    }

    public static void sortIndexedPropertyValueArray(IndexedPropertyValue[] values) {
        final int logId = 0x180021;
        if (isLoggable()) {
            enter(logId);
        }
        // Sorts in place by ascending index with null entries first. The array itself must be
        // non-null.
        Arrays.sort(values, new Comparator<IndexedPropertyValue>() {
            @Override
            public int compare(IndexedPropertyValue o1, IndexedPropertyValue o2) {
                if ((o1 == null) && (o2 == null)) { return 0; }
                if (o1 == null) { return -1; }
                if (o2 == null) { return 1; }
                return o1.index - o2.index;
            }
        });
        if (isLoggable()) {
            leave(logId, 0);
        }
    }

    /**
     * Checks whether the PropertyValues are the same value or not.
     * <p>
     * When both PropertyValues are null, returns true; when only one of them
     * is null, returns false.
     * </p>
     * 
     * @param p1
     * @param p2
     * @return if p1 equals p2 then true, otherwise false.
     */
    public static boolean equalsPropertyValue(PropertyValue p1, PropertyValue p2) {
        final int logId = 0x180021;
        if (isLoggable()) {
            enter(logId);
        }
        // Two nulls are equal and a single null is not; otherwise the type codes must match before
        // the per-type field is compared.
        if ((p1 == null) && (p2 == null)) {
            if (isLoggable()) {
                leave(logId, 1);
            }
            return true;
        }
        if ((p1 == null) || (p2 == null)) {
            if (isLoggable()) {
                leave(logId, 2);
            }
            return false;
        }
        if (p1.type.value != p2.type.value) {
            if (isLoggable()) {
                leave(logId, 3);
            }
            return false;
        }
        boolean retval = false;
        switch (p1.type.value) {
        case 1:
            retval = (p1.boolValue == p2.boolValue);
            break;
        case 2:
            retval = (p1.intValue == p2.intValue);
            break;
        case 3:
            // Float ==, so NaN never equals itself, while 0.0 and -0.0 compare equal.
            retval = (p1.floatValue == p2.floatValue);
            break;
        case 4:
            retval = equalsObject(p1.stringValue, p2.stringValue);
            break;
        case 5:
            // Arrays.equals compares element by element and treats two null arrays as equal.
            retval = Arrays.equals(p1.stringArrayValue, p2.stringArrayValue);
            break;
        case 6:
            retval = equalsObject(p1.dateTimeValue, p2.dateTimeValue);
            break;
        case 7:
            retval = Arrays.equals(p1.binaryValue, p2.binaryValue);
            break;
        case 8:
            retval = (p1.longValue == p2.longValue);
            break;
        // An unknown type code makes even the same object compare unequal.
        default:
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, String.format("Unknown PropertyType: %d", p1.type.value));
            }
            retval = false;
            break;
        }
        if (isLoggable()) {
            leave(logId, 0, Boolean.toString(retval));
        }
        return retval;
    }

    private static <T> boolean equalsObject(T o1, T o2) {
        final int logId = 0x180022;
        if (isLoggable()) {
            enter(logId);
        }
        // Null-safe equality. The last branch runs only when o1 is null and o2 is not, so it
        // relies on o2.equals(null).
        boolean retval;
        if ((o1 == null) && (o2 == null)) {
            retval = true;
        } else if (o1 != null) {
            retval = o1.equals(o2);
        } else {
            retval = o2.equals(o1);
        }
        if (isLoggable()) {
            leave(logId, 0, Boolean.toString(retval));
        }
        return retval;
    }

    public static int convertAuthType(String authType) {
        // Case-sensitive: "basic" gives 1, "md5" gives 2, and anything else, including null or
        // "Basic", gives 0.
        int retval = 0;
        if ("basic".equals(authType)) {
            retval = 1;
        } else if ("md5".equals(authType)) {
            retval = 2;
        } else {
            retval = 0;
        }
        return retval;
    }

    public static boolean hasPropertyFilePath(DataTypeData dataTypeData) {
        final int logId = 0x180023;
        if (isLoggable()) {
            enter(logId);
        }
        if (dataTypeData == null) {
            if (isLoggable()) {
                leave(logId, -1);
            }
            return false;
        }

        // In the older model, descriptor code 7 marks a file-path property. descs must be
        // non-null.
        boolean retval = false;
        for (PropertyDesc desc : dataTypeData.descs) {
            if (desc.type == 7) {
                retval = true;
                break;
            }
        }

        if (isLoggable()) {
            leave(logId, 0, Boolean.toString(retval));
        }
        return retval;
    }

    public static boolean hasPropertyFilePath2(DataType dataType) {
        final int logId = 0x18002b;
        if (isLoggable()) {
            enter(logId);
        }
        if (dataType == null) {
            if (isLoggable()) {
                leave(logId, -1);
            }
            return false;
        }

        // instanceof, so subclasses of PropertyFilePath also count.
        boolean retval = false;
        for (Property property : dataType.properties) {
            if (property instanceof PropertyFilePath) {
                retval = true;
                break;
            }
        }

        if (isLoggable()) {
            leave(logId, 0, Boolean.toString(retval));
        }
        return retval;
    }

    /**
     * translates directory name to application's directory.
     * <p>
     * translation: '/sdcard/' : as-is '{EXT}' : external storage '<else>' :
     * private directory relative path
     * </p>
     * 
     * @param path
     *            name of directory
     * @param context
     *            for getting the application data directory.
     * @return translated directory name.
     */
    public static String translateDirectoryName(String path, Context context) {
        final int logId = 0x180024;
        if (isLoggable()) {
            enter(logId);
        }
        // Cases are checked in order, and the ".." check comes first so it covers every form. Null
        // input gives null. "/sdcard/..." is kept with a warning, "{EXT}..." goes to
        // replaceDirectoryPrefix, and any other absolute path gives null. A relative path is
        // joined to the app data directory without a trailing slash: "files/sync/" with base
        // "/base" gives "/base/files/sync".
        String retval = null;
        if (path != null) {
            // A plain substring test, so a name such as "a..b" is refused as well.
            if (path.contains("..")) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, String.format(".. is not allowed: %s", path));
                }
            } else if (path.startsWith("/sdcard/")) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "/sdcard directory is unsafe, use {EXT}.");
                }
                retval = path;
            } else if (path.startsWith(EXTERNAL_DIR)) {
                retval = replaceDirectoryPrefix(path);
            } else if (path.startsWith("/")) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, String.format("absolute path not allowed: %s", path));
                }
            } else {
                String basePath = getBaseDirectoryPath(context);
                if (!basePath.endsWith("/")) {
                    basePath += "/";
                }
                retval = basePath + path;
                if (retval.endsWith("/")) {
                    retval = retval.substring(0, retval.length() - 1);
                }
            }
        }

        if (isLoggable()) {
            leave(logId, 0);
        }
        return retval;
    }

    public static String getBaseDirectoryPath(Context context) {
        final int logId = 0x180025;
        if (isLoggable()) {
            enter(logId);
        }
        // Context must be non-null. This is the directory that relative names in
        // translateDirectoryName are resolved against.
        String baseDirectoryPath = context.getApplicationInfo().dataDir;
        if (isLoggable()) {
            leave(logId, 0);
        }
        return baseDirectoryPath;
    }

    /**
     * getFilePathDesc.
     * 
     * @param dataTypeData
     * @return
     */
    public static PropertyDesc getFilePathDesc(DataTypeData dataTypeData) {
        final int logId = 0x180026;
        if (isLoggable()) {
            enter(logId);
        }
        // Returns the first code-7 descriptor, whereas getPropertyFilePath in the DataType model
        // picks the last file-path property.
        if (dataTypeData == null) {
            if (isLoggable()) {
                leave(logId, -1);
            }
            return null;
        }

        PropertyDesc retval = null;
        for (PropertyDesc desc : dataTypeData.descs) {
            if (desc.type == 7) {
                retval = desc;
                break;
            }
        }
        if (isLoggable()) {
            leave(logId, 0);
        }
        return retval;
    }

    public static List<PropertyDesc> getFilePathDescs(DataTypeData dataTypeData) {
        final int logId = 0x180027;
        if (isLoggable()) {
            enter(logId);
        }
        // Null only for a null argument; when no descriptor has code 7, the list is empty.
        if (dataTypeData == null) {
            if (isLoggable()) {
                leave(logId, -1);
            }
            return null;
        }

        List<PropertyDesc> retval = new ArrayList<PropertyDesc>();
        for (PropertyDesc desc : dataTypeData.descs) {
            if (desc.type == 7) {
                retval.add(desc);
            }
        }
        if (isLoggable()) {
            leave(logId, 0);
        }
        return retval;
    }

    /**
     * setReadRecbodyResponseNG.
     * 
     * @param response
     * @param dataTypeId
     */
    public static void setReadRecbodyResponseNG(ReadRecbodyResponse response, int dataTypeId) {
        // Fills a response as a failure with the same code the engine helpers below return for
        // failure. The buffer is one zero byte, and isLastChunk is set so the exchange ends on
        // this chunk.
        response.result = new Result(-2147483647);
        response.datatypeId = new DataTypeId(dataTypeId);
        response.recpatchType = new RecpatchType(0);
        response.dataBuf = new IDataBuffer(new byte[1]);
        response.isLastChunk = true;
    }

    public static SyncMode getSyncMode(List<SyncMode> syncModes, String name) {
        // Matches on SyncMode.id; name is the receiver, so entries with a null id are skipped.
        if ((syncModes == null) || (name == null)) {
            return null;
        }
        SyncMode retval = null;
        for (SyncMode mode : syncModes) {
            if (name.equals(mode.id)) {
                retval = mode;
                break;
            }
        }
        return retval;
    }

    public static ArrangementRef getArrangementRef(List<ArrangementRef> arrangementRefs, String arrangementId) {
        // Matches idRef, not the arrangement's name; getArrangementRefByName matches the name.
        if ((arrangementRefs == null) || (arrangementId == null)) {
            return null;
        }
        ArrangementRef retval = null;
        for (ArrangementRef ref : arrangementRefs) {
            if (arrangementId.equals(ref.idRef)) {
                retval = ref;
                break;
            }
        }
        return retval;
    }

    public static ArrangementRef getArrangementRefByName(List<ArrangementRef> arrangementRefs, String name) {
        // Same scan as getArrangementRef but compares ArrangementRef.name.
        if ((arrangementRefs == null) || (name == null)) {
            return null;
        }
        ArrangementRef retval = null;
        for (ArrangementRef ref : arrangementRefs) {
            if (name.equals(ref.name)) {
                retval = ref;
                break;
            }
        }
        return retval;
    }

    public static ArrangementBase getArrangement(List<ArrangementBase> arrangements, String arrangementId) {
        // Finds the arrangement definition itself by its id, as opposed to a reference to it.
        if ((arrangements == null) || (arrangementId == null)) {
            return null;
        }
        ArrangementBase retval = null;
        for (ArrangementBase arr : arrangements) {
            if (arrangementId.equals(arr.id)) {
                retval = arr;
                break;
            }
        }
        return retval;
    }

    /**
     * returns the "level" value of the retrieval policy.
     * 
     * @param retrievalPolicy
     * @param extras
     * @return
     */
    public static String getRetrievalLevel(RetrievalPolicy retrievalPolicy, Bundle extras) {

        // Reads the level text from the policy; retrievalPolicy and its level must be non-null.
        return retrievalPolicy.level.text;
    }

    public static DataStore getDataStore(List<DataStore> dataStores, String clientStorePath) {
        // Matches clientDataStore.storePath; dataStores and clientStorePath must be non-null.
        DataStore retval = null;
        for (DataStore ds : dataStores) {
            if (clientStorePath.equals(ds.clientDataStore.storePath)) {
                retval = ds;
                break;
            }
        }
        return retval;
    }

    public static void deleteFiles(List<String> filenames) {
        // Each name is handled by deleteFile, so one failure is logged and the loop moves on to
        // the next name.
        if (filenames == null) {
            return;
        }

        for (String fn : filenames) {
            deleteFile(fn);
        }
    }

    public static void deleteFile(String fn) {
        // Failures are only logged: a null name or a false from File.delete gives a warning, and a
        // SecurityException gives an error.
        if (fn == null) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "file name is null");
            }
            return;
        }
        try {
            File f = new File(fn);
            if (!f.delete()) {
                if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, String.format("fail to delete file: %s", fn));
                }
            }
        } catch (SecurityException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, String.format("deleteFiles: %s", fn), e);
            }
        }
    }

    public static int[] getPropertyFilepathIndexes(List<PropertyDesc> descs) {
        // Lists the positions of code-7 descriptors. For example, types [4, 7, 2, 7] give {1, 3}.
        // With none, or with null descs, the result is null rather than an empty array.
        int[] retval = null;
        if (descs != null) {
            List<Integer> indexes = new ArrayList<Integer>();
            int size = descs.size();
            for (int i = 0; i < size; i++) {
                PropertyDesc desc = descs.get(i);
                if (desc.type == 7) {
                    indexes.add(new Integer(i));
                }
            }
            if (!indexes.isEmpty()) {
                int size1 = indexes.size();
                retval = new int[size1];
                for (int i = 0; i < size1; i++) {
                    retval[i] = indexes.get(i).intValue();
                }
            }
        }
        return retval;
    }

    public static IndexedPropertyValue getIndexedPropertyValue(IndexedPropertyValue[] propList, int index) {
        // Returns the first entry whose index matches, or null. Entries must be non-null.
        IndexedPropertyValue retval = null;
        if (propList != null) {
            for (IndexedPropertyValue prop : propList) {
                if (prop.index == index) {
                    retval = prop;
                    break;
                }
            }
        }
        return retval;
    }

    public static IndexedPropertyValueInfo getIndexedPropertyValueInfo(
            IndexedPropertyValueInfoVec infos, int index) {
        // Same search over infos.value, matching each info's nested value index.
        IndexedPropertyValueInfo retval = null;
        if (infos != null) {
            for (IndexedPropertyValueInfo info : infos.value) {
                if (info.value.index == index) {
                    retval = info;
                    break;
                }
            }
        }
        return retval;
    }

    public static int[] getPropertyFilepathIndexesFromStoreId(int storeId, Setting setting) {
        // The store must exist and have dataTypeData, because both are dereferenced without
        // checks.
        StoreData storeData = getStoreDataFromStoreId(storeId, setting);
        List<PropertyDesc> descs = storeData.dataTypeData.descs;
        int[] retval = getPropertyFilepathIndexes(descs);
        return retval;
    }

    /**
     * The primary list is searched first, so an Argument there hides a secondary one with the same
     * id.
     */
    public static Argument getArgument(List<Argument> primaryList, List<Argument> secondaryList, String idRef) {
        if (idRef == null) {
            return null;
        }

        Argument retval = null;
        if (primaryList != null) {
            for (Argument arg : primaryList) {
                if (idRef.equals(arg.id)) {
                    retval = arg;
                    break;
                }
            }
        }
        if (retval == null) {
            if (secondaryList != null) {
                for (Argument arg : secondaryList) {
                    if (idRef.equals(arg.id)) {
                        retval = arg;
                        break;
                    }
                }
            }
        }
        return retval;
    }

    public static StoreView getStoreView(List<StoreView> storeViews, String idRef) {
        // storeViews must be non-null and each view's id must be non-null, because id is the
        // receiver of equals.
        if (idRef == null) {
            return null;
        }

        StoreView retval = null;
        for (StoreView storeView : storeViews) {
            if (storeView.id.equals(idRef)) {
                retval = storeView;
                break;
            }
        }
        return retval;
    }

    public static DataStore getDataStoreById(List<DataStore> dataStores, String idRef) {
        // dataStores must be non-null and every DataStore.id set.
        if (idRef == null) {
            return null;
        }
        DataStore retval = null;
        for (DataStore ds : dataStores) {
            if (ds.id.equals(idRef)) {
                retval = ds;
                break;
            }
        }
        return retval;
    }

    public static void setReadRecbodyResponse(ReadRecbodyRequest request,
            ReadRecbodyResponse response, int result, byte[] data, boolean isLast) {

        // Same shape as setReadRecbodyResponseNG, but the result code, data and last-chunk flag
        // come from the caller, and the data type id comes from the request.
        response.result = new Result(result);
        response.datatypeId = new DataTypeId(request.dataTypeId);
        response.recpatchType = new RecpatchType(0);
        response.dataBuf = new IDataBuffer(data);
        response.isLastChunk = isLast;
    }

    /**
     * hasPropertyFilePath
     * 
     * @param luid
     * @param setting
     * @return
     */
    public static boolean hasPropertyFilePath(Luid luid, Setting setting) {
        // Goes from the luid to a record URI and back to its StoreData, then checks the older
        // model's descriptors. Any null step gives false.
        Uri recordUri = getRecordUriFromLuid(luid, setting);
        if (recordUri == null) { return false; }
        StoreData storeData = getStoreDataFromUri(recordUri, setting);
        if (storeData == null) { return false; }
        if (storeData.dataTypeData == null) { return false; }
        boolean retval = hasPropertyFilePath(storeData.dataTypeData);
        return retval;
    }

    public static boolean hasPropertyFilePath3(int dataTypeId, SyncSetting setting) {
        // dataTypeId is a position in setting.dataTypes, not an id string.
        DataType dataType = getSyncSettingDataType(setting, dataTypeId);
        if (dataType == null) { return false; }

        boolean retval = hasPropertyFilePath2(dataType);
        return retval;
    }

    /**
     * equalsLuid
     * 
     * @param luid1
     * @param luid2
     * @return
     */
    public static boolean equalsLuid(Luid luid1, Luid luid2) {
        // Unlike equalsString, two nulls, or two null recordIds, compare unequal.
        if (luid1 == null) { return false; }
        if (luid2 == null) { return false; }
        if (luid1.recordId == null) { return false; }
        if (luid2.recordId == null) { return false; }
        boolean retval = luid1.recordId.equals(luid2.recordId);
        return retval;
    }

    /**
     * getFileSize.
     * 
     * @param filePath
     * @return
     */
    public static int getFileSize(String filePath) {
        if (filePath == null) { return -1; }
        File file = new File(filePath);
        // File.length gives 0 for a missing file, so a missing file yields 0. The method returns
        // -1 only for a null path or a size above Integer.MAX_VALUE.
        long size = file.length();
        if (size > Integer.MAX_VALUE) {
            size = -1;
        }
        return (int) size;
    }

    public static DataType getSyncSettingDataType(SyncSetting setting, int index) {
        // Data type ids in the engine are positions in setting.dataTypes, and an out-of-range
        // index gives null. setting must be non-null.
        if ((index < 0) || (!(index < setting.dataTypes.size()))) { return null; }
        return setting.dataTypes.get(index);
    }

    public static DataType getSyncSettingDataTypeByIdRef(SyncSetting setting, String idRef) {
        DataType retval = null;
        // Compares by id string; each DataType.id must be non-null.
        for (DataType dt : setting.dataTypes) {
            if (dt.id.equals(idRef)) {
                retval = dt;
                break;
            }
        }
        return retval;
    }

    public static PropertyFilePath getPropertyFilePath(DataType dataType) {
        if (dataType == null) { return null; }

        PropertyFilePath retval = null;
        List<PropertyFilePath> list = getFilePathProperties(dataType);
        if (!list.isEmpty()) {
            // When several file-path properties exist, the last one in declaration order is used.
            retval = list.get(list.size() - 1); // using last
        }

        return retval;
    }

    public static int[] getPropertyFilePathCleanUpIndexes(int storeId, Setting setting) {
        // Links the two models: the older StoreData's dataTypeData.id is used as a position in the
        // SyncSetting held by setting.setting. The result holds positions of file-path properties
        // with cleanUp set; for [String, FilePath(cleanUp), FilePath] it is {1}. It is an empty
        // array when there are none, and null when the store or data type is missing.
        StoreData storeData = getStoreDataFromStoreId(storeId, setting);
        if (storeData == null) { return null; }
        DataType dataType =
                getSyncSettingDataType(setting.setting, storeData.dataTypeData.id);
        if (dataType == null) { return null; }
        List<Integer> indexes = new ArrayList<Integer>();
        int size = dataType.properties.size();
        for (int i = 0; i < size; i++) {
            Property p = dataType.properties.get(i);
            if (p instanceof PropertyFilePath) {
                PropertyFilePath prop = (PropertyFilePath) p;
                if (prop.cleanUp) {
                    indexes.add(Integer.valueOf(i));
                }
            }
        }
        int[] retval = new int[indexes.size()];
        int size1 = indexes.size();
        for (int i = 0; i < size1; i++) {
            retval[i] = indexes.get(i).intValue();
        }
        return retval;
    }

    public static int getDataTypeIdFromSyncSettingDataType(SyncSetting setting, DataType dataType) {
        // Inverse of getSyncSettingDataType: the position of the data type with the same id, or
        // -1.
        int retval = -1;
        for (int i = 0; i < setting.dataTypes.size(); i++) {
            DataType dt = setting.dataTypes.get(i);
            if (dataType.id.equals(dt.id)) {
                retval = i;
                break;
            }
        }
        return retval;
    }

    public static int getPropertyIndex(DataType dataType, String name) {
        // Position of the property with the given name, or -1; each property name must be
        // non-null.
        int retval = -1;
        for (int i = 0; i < dataType.properties.size(); i++) {
            Property prop = dataType.properties.get(i);
            if (prop.name.equals(name)) {
                retval = i;
                break;
            }
        }
        return retval;
    }

    public static ConditionOperator createConditionOperator(String op) {
        // Case-sensitive: EQ gives 0, NE 1, LT 2, GE 3, LE 4, GT 5, and any other string gives
        // null.
        ConditionOperator retval = null;
        if ("EQ".equals(op)) {
            retval = new ConditionOperator(0);
        } else if ("NE".equals(op)) {
            retval = new ConditionOperator(1);
        } else if ("GE".equals(op)) {
            retval = new ConditionOperator(3);
        } else if ("GT".equals(op)) {
            retval = new ConditionOperator(5);
        } else if ("LE".equals(op)) {
            retval = new ConditionOperator(4);
        } else if ("LT".equals(op)) {
            retval = new ConditionOperator(2);
        }
        return retval;
    }

    public static List<Uri> getRecordUrisFromLuids(Luid[] luids, Setting setting) {
        // luids must be non-null. Entries that do not resolve are dropped, so the list can be
        // shorter than the array and positions need not match.
        List<Uri> retval = new ArrayList<Uri>();
        for (Luid luid : luids) {
            Uri recordUri = getRecordUriFromLuid(luid, setting);
            if (recordUri != null) {
                retval.add(recordUri);
            }
        }
        return retval;
    }

    public static boolean putPropertyValue(Bundle extra, String key, PropertyValue value) {
        boolean retval = true;
        // Dates are put as epoch milliseconds with putLong, the same as type 8, so a reader must
        // use getLong for both.
        switch (value.type.value) {
        case 1:
            extra.putBoolean(key, value.boolValue);
            break;
        case 2:
            extra.putInt(key, value.intValue);
            break;
        case 3:
            extra.putFloat(key, value.floatValue);
            break;
        case 4:
            extra.putString(key, value.stringValue);
            break;
        case 5:
            extra.putStringArray(key, value.stringArrayValue);
            break;
        case 6:
            extra.putLong(key, value.dateTimeValue.getTime());
            break;
        case 7:
            extra.putByteArray(key, value.binaryValue);
            break;
        case 8:
            extra.putLong(key, value.longValue);
            break;
        // For an unknown type nothing is put, and false tells the caller the key is missing.
        default:
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, String.format("Unsupported PropertyType %d", value.type.value));
            }
            retval = false;
            break;
        }
        return retval;
    }

    public static String[] convertCSVStringToStringArray(String csv) {
        // Parses only the first CSV line with a comma separator. Null input, or an input with no
        // records, gives null because readNext returns null at end of input.
        if (csv == null) { return null; }
        String[] retval = null;
        StringReader strReader = null;
        CSVReader reader = null;
        try {
            strReader = new StringReader(csv);
            reader = new CSVReader(strReader, ',');
            retval = reader.readNext();
        } catch (IOException e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "CSV read error", e);
            }
        } finally {
            closeQuietly(reader);
            closeQuietly(strReader);
        }
        return retval;
    }

    public static boolean checkCSVFormat(String csv) {
        // Reads every line; only an IOException marks the text invalid.
        if (csv == null) { return false; }
        boolean retval = true;
        StringReader strReader = null;
        CSVReader reader = null;
        try {
            strReader = new StringReader(csv);
            reader = new CSVReader(strReader, ',');
            reader.readAll();
        } catch (IOException e) {
            retval = false;
        } finally {
            closeQuietly(reader);
            closeQuietly(strReader);
        }
        return retval;
    }

    public static int toPFSResult(Result r) {
        // Maps the listed engine result codes to the SDK's small result numbers; zero stays zero.
        // Null and any unlisted code give 1.
        if (r == null) { return 1; }
        int retval = 1;
        switch (r.value) {
        case 0:
            retval = 0;
            break;
        case -2147483647:
            retval = 1;
            break;
        case -2147418111:
            retval = 2;
            break;
        case -2147352572:
            retval = 6;
            break;
        case -2147352571:
            retval = 5;
            break;
        case -2147287038:
            retval = 8;
            break;
        case -2147287037:
            retval = 7;
            break;
        case -2147221503:
            retval = 3;
            break;
        case -2147221502:
            retval = 4;
            break;
        case -2147221500:
            retval = 10;
            break;
        default:
            retval = 1;
            break;
        }
        return retval;
    }

    public static DataStore getDataStoreByContentUri(List<DataStore> dataStores, String contentUri) {
        // Compares strings exactly; getStoreUriStrFromUri gives the matching string form for a
        // record URI.
        if (contentUri == null) { return null; }
        DataStore retval = null;
        for (DataStore ds : dataStores) {
            if (stringEqueals(contentUri, ds.clientDataStore.contentUri)) {
                retval = ds;
                break;
            }
        }
        return retval;
    }

    public static String getStoreUriStrFromUri(Uri uri) {
        // String form of getStoreUriFromUri, or null.
        Uri storeUri = getStoreUriFromUri(uri);
        String retval = null;
        if (storeUri != null) {
            retval = storeUri.toString();
        }
        return retval;
    }

    public static boolean containsDataTypeIdRefInDatStore(String dataTypeId, DataStore store) {
        // True when any of the store's data type references has exactly this id text.
        if ((dataTypeId == null) || (store == null)) { return false; }
        boolean retval = false;
        for (DataTypeIdRef idRef : store.dataTypeIdRefs) {
            if (stringEqueals(dataTypeId, idRef.text)) {
                retval = true;
                break;
            }
        }
        return retval;
    }

    public static DataType getDataType(SyncSetting setting, String dataTypeId) {
        // Finds the data type by id; null arguments give null.
        if ((setting == null) || (dataTypeId == null)) { return null; }
        DataType retval = null;
        for (DataType dataType : setting.dataTypes) {
            if (stringEqueals(dataType.id, dataTypeId)) {
                retval = dataType;
                break;
            }
        }
        return retval;
    }

    public static boolean stringEqueals(String str1, String str2) {
        // Null-safe equality: two nulls are equal, and one null is unequal.
        boolean retval = false;
        if ((str1 == null) && (str2 == null)) {
            retval = true;
        } else if ((str1 != null) && (str2 != null)) {
            retval = str1.equals(str2);
        } else {
            retval = false;
        }
        return retval;
    }

    public static int[] toPrimitiveArray(List<Integer> list) {
        // Converts element by element. Any null element makes the whole result null, and an empty
        // list gives an empty array.
        int[] retval = null;
        if (list != null) {
            // Note:
            // The elements of list may be null.
            int size = list.size();
            retval = new int[size];
            for (int i = 0; i < size; i++) {
                Integer intger = list.get(i);
                if (intger != null) {
                    retval[i] = intger.intValue();
                } else {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "intger list has null.");
                    }
                    retval = null;
                    break;
                }
            }
        }
        return retval;
    }

    public static int getDataTypeIndex(List<DataType> dataTypes, String id) {
        // Null arguments are logged and give -1, as does an id that is not found.
        if (!isValidGetDataTypeIndex(dataTypes, id)) { return -1; }
        int retval = -1;
        int len = dataTypes.size();
        for (int i = 0; i < len; i++) {
            if (stringEqueals(id, dataTypes.get(i).id)) {
                retval = i;
                break;
            }
        }
        return retval;
    }

    private static boolean isValidGetDataTypeIndex(List<DataType> dataTypes, String id) {
        boolean retval = true;
        if (dataTypes == null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "dataTypes is null.");
            }
            retval = false;
        } else if (id == null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "id is null.");
            }
            retval = false;
        }
        return retval;
    }

    public static PropertyType convertToPropertyType(Property property) {
        // Uses exact class equality, so a subclass of a listed type falls to the unknown branch
        // and gives 0, as does a null property. A file path maps to the string code 4, the same
        // code setToContentValues expects for file-path values.
        int type = 0;
        if (property != null) {
            Class<?> clazz = property.getClass();
            if (clazz == PropertyBool.class) {
                type = 1;
            } else if (clazz == PropertyInt.class) {
                type = 2;
            } else if (clazz == PropertyFloat.class) {
                type = 3;
            } else if (clazz == PropertyString.class) {
                type = 4;
            } else if (clazz == PropertyStringArray.class) {
                type = 5;
            } else if (clazz == PropertyDateTime.class) {
                type = 6;
            } else if (clazz == PropertyBinary.class) {
                type = 7;
            } else if (clazz == PropertyFilePath.class) {
                type = 4;
            } else if (clazz == PropertyLong.class) {
                type = 8;
            } else if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, String.format("unknown PropertyType: %s", clazz.getSimpleName()));
            }
        }
        PropertyType retval = new PropertyType(type);
        return retval;
    }

    public static PropertyAttribute convertToPropertyAttribute(Attribute attribute) {
        // switch on a null enum throws, so null is handled before it. KEY and BODY both map to
        // native value 3.
        if (attribute == null) { return null; }
        PropertyAttribute retval = null;
        switch (attribute) {
        case MERGE_SORT_FILTER_KEY:
            retval = new PropertyAttribute(0);
            break;
        case SORT_FILTER_KEY:
            retval = new PropertyAttribute(1);
            break;
        case KEY:
            retval = new PropertyAttribute(3);
            break;
        case NONE:
            retval = new PropertyAttribute(4);
            break;
        case BODY:
            retval = new PropertyAttribute(3);
            break;
        case TEMPORAL:
            retval = new PropertyAttribute(5);
            break;
        default:
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, String.format("unknown PropertyAttribute: %s", attribute));
            }
            break;
        }
        return retval;
    }

    public static IndexedPropertyValue[] getIndexedPropertyValues(DataType dataType,
            ContentValues content) {
        // Reverse of getContentValues2. Each property position is read from the column named
        // property.name, and missing columns are skipped, so the result's indexes are positions in
        // dataType.properties and may have gaps. For properties [title:String, size:Int] and
        // content {size=5}, the result is one entry with index 1 and int value 5.
        final int logId = 0x180002;
        if (isLoggable()) {
            enter(logId);
        }

        if (!isValidGetIndexedPropertyValuesArgs(dataType, content)) {
            if (isLoggable()) {
                leave(logId, -1);
            }
            return null;
        }
        List<IndexedPropertyValue> list = new ArrayList<IndexedPropertyValue>();
        List<Property> properties = dataType.properties;
        for (int i = 0, len = properties.size(); i < len; i++) {
            IndexedPropertyValue value = createIndexedPropertyValue(properties.get(i), content, i);
            if (value != null) {
                list.add(value);
            }
        }
        // An empty list still gives an empty array, so null means only invalid arguments.
        IndexedPropertyValue[] retval = list.toArray(new IndexedPropertyValue[0]);
        if (isLoggable()) {
            leave(logId, 0, Boolean.toString(retval != null));
        }
        return retval;
    }

    private static boolean isValidGetIndexedPropertyValuesArgs(DataType dataType,
            ContentValues content) {
        final int logId = 0x180029;
        // Returns false when either dataType or content is null, logging which one was missing.
        boolean retval = true;
        if (dataType == null) {
            if (LogUtility.isDebugLoggable()) {
                debug(logId, "dataType is null.");
            }
            retval = false;
        } else if (content == null) {
            if (LogUtility.isDebugLoggable()) {
                debug(logId, "content is null.");
            }
            retval = false;
        }
        return retval;
    }

    private static IndexedPropertyValue createIndexedPropertyValue(Property property,
            ContentValues content, int index) {
        // Exact class matching, as in convertToPropertyType. ContentValues.getAsX returns null
        // when a column is missing or cannot be converted, and those properties give no entry.
        final int logId = 0x180028;
        PropertyValue propertyValue = null;
        if (property != null) {
            Class<?> clazz = property.getClass();
            if (clazz == PropertyBool.class) {
                Boolean value = content.getAsBoolean(property.name);
                if (value != null) {
                    propertyValue = new PropertyValue(value.booleanValue());
                }
            } else if (clazz == PropertyInt.class) {
                Integer value = content.getAsInteger(property.name);
                if (value != null) {
                    propertyValue = new PropertyValue(value.intValue());
                }
            } else if (clazz == PropertyFloat.class) {
                Float value = content.getAsFloat(property.name);
                if (value != null) {
                    propertyValue = new PropertyValue(value.floatValue());
                }
            } else if (clazz == PropertyString.class) {
                String value = content.getAsString(property.name);
                if (value != null) {
                    propertyValue = new PropertyValue(value);
                }
            } else if (clazz == PropertyStringArray.class) {
                String[] value = ContentValuesUtil.getStringArray(content, property.name);
                if (value != null) {
                    propertyValue = new PropertyValue(value);
                }
            } else if (clazz == PropertyDateTime.class) {
                Long value = content.getAsLong(property.name);
                if (value != null) {
                    propertyValue = new PropertyValue(new Date(value.longValue()));
                }
            } else if (clazz == PropertyBinary.class) {
                byte[] value = content.getAsByteArray(property.name);
                if (value != null) {
                    propertyValue = new PropertyValue(value);
                }
            } else if (clazz == PropertyLong.class) {
                Long value = content.getAsLong(property.name);
                if (value != null) {
                    propertyValue = new PropertyValue(value.longValue());
                }
            } else if (clazz == PropertyFilePath.class) {
                String value = content.getAsString(property.name);
                if (value != null) {
                    // A fresh millisecond stamp is appended on every call, so the same path read
                    // twice gives different stored strings. removeTimeStampFromFilePath strips it
                    // again.
                    String path = appendTimeStampToFilePath(value);
                    propertyValue = new PropertyValue(path);
                }
            } else {
                if (LogUtility.isDebugLoggable()) {
                    debug(logId, String.format("unknown PropertyType: %s", clazz.getSimpleName()));
                }
            }
        }
        IndexedPropertyValue retval = null;
        if (propertyValue != null) {
            retval = new IndexedPropertyValue();
            retval.value = propertyValue;
            retval.index = index;
        }
        return retval;
    }

    public static List<PropertyFilePath> getFilePathProperties(DataType dataType) {
        // Exact class match, so subclasses are left out. Null entries are skipped and declaration
        // order is kept. dataType must be non-null.
        List<PropertyFilePath> retval = new ArrayList<PropertyFilePath>();
        for (Property property : dataType.properties) {
            if (property == null) {
                continue;
            }
            if (property.getClass() != PropertyFilePath.class) {
                continue;
            }
            PropertyFilePath filePath = (PropertyFilePath) property;
            retval.add(filePath);
        }
        return retval;
    }

    /**
     * parses date time string text.
     * 
     * @param text
     * @return
     * @throws ParseException
     */
    public static Date parseDateTimeString(String text) throws ParseException {
        // Accepts "yyyyMMdd'T'HHmmss'Z'" and the same form with ".SSS" milliseconds; any '.' in
        // the text selects the millisecond form. The trailing Z is matched as a literal character,
        // and the time is read as UTC.
        // A new SimpleDateFormat is made per call because instances must not be shared between
        // threads without locking. text must not be null.
        String pattern = null;
        if (text.contains(".")) { // .SSS
            pattern = PATTERN1;
        } else {
            pattern = PATTERN2;
        }
        DateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // SimpleDateFormat is lenient by default, so out-of-range fields roll over instead of
        // failing. parse(String) reads from the start of the text and throws ParseException when
        // the text does not match.
        return format.parse(text);
    }

    /**
     * Compile-time constants, so their use in parseDateTimeString, which comes earlier, is fine.
     */
    private static final String PATTERN1 = "yyyyMMdd'T'HHmmss'.'SSS'Z'";
    private static final String PATTERN2 = "yyyyMMdd'T'HHmmss'Z'";

    public static String convertStringArrayToCSVString(String[] array) {
        // Writes one record with a comma separator and the writer's default quoting. trim removes
        // the line end that writeNext adds. Null input gives null, and a write error leaves null.
        String retval = null;
        StringWriter strWriter = null;
        CSVWriter writer = null;
        if (array == null) { return null; }
        try {
            strWriter = new StringWriter();
            writer = new CSVWriter(strWriter, ',');
            writer.writeNext(array);
            writer.flush();
            retval = strWriter.toString().trim();
        } catch (IOException e) {
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, "CSV write error", e);
            }
        } finally {
            closeQuietly(writer);
            closeQuietly(strWriter);
        }
        return retval;
    }

    public static Result checkRecord(int storeId, Luid luid, int[] indexes, RecordStatus status) {
        // Runs a CheckRecordTask on the calling thread through executeOnThisThread, filling
        // status. A missing executor or engine, a PFSEngineException or a null result all become
        // the generic failure Result, so callers always get a non-null Result.
        final int methodId = 0x18002c;
        if (isLoggable()) {
            enter(methodId);
        }
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null) {
            if (isLoggable()) {
                leave(methodId, 0);
            }
            return new Result(-2147483647);
        }
        if (exec.pfsEngine == null) {
            if (isLoggable()) {
                leave(methodId, 1);
            }
            return new Result(-2147483647);
        }
        CheckRecordTask task =
                new CheckRecordTask(exec.pfsEngine.getRecordStateProvider(), storeId, luid, indexes,
                        status);
        Result r = null;
        try {
            r = exec.executeOnThisThread(task);
        } catch (PFSEngineException e) {
            if (isLoggable()) {
                leave(methodId, 2, getStackTraceAsString(e));
            }
            return new Result(-2147483647);
        }
        if (r == null) {
            if (isLoggable()) {
                leave(methodId, 3);
            }
            return new Result(-2147483647);
        }
        if (isLoggable()) {
            leave(methodId, 4);
        }
        return r;
    }

    public static Result getIndexedPropertyValueInfoVec(int storeId, Luid luid, int[] indexes,
            IndexedPropertyValueInfoVec infos) {
        final int methodId = 0x180031;
        if (isLoggable()) {
            enter(methodId);
        }
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null) {
            if (isLoggable()) {
                leave(methodId, 0);
            }
            return new Result(-2147483647);
        }
        if (exec.pfsEngine == null) {
            if (isLoggable()) {
                leave(methodId, 1);
            }
            return new Result(-2147483647);
        }
        GetIndexedPropertyValueInfoVecTask task =
                new GetIndexedPropertyValueInfoVecTask(exec.pfsEngine.getRecordStateProvider(),
                        storeId, luid, indexes, infos);
        Result r = null;
        try {
            r = exec.executeSynchronously(task);
        } catch (PFSEngineException e) {
            if (isLoggable()) {
                leave(methodId, 2, getStackTraceAsString(e));
            }
            return new Result(-2147483647);
        }
        if (r == null) {
            if (isLoggable()) {
                leave(methodId, 3);
            }
            return new Result(-2147483647);
        }
        if (isLoggable()) {
            leave(methodId, 4);
        }
        return r;
    }

    public static byte[] packTillBodyData(DataType dataType, IndexedPropertyValue[] propertyValues,
            long bodyLength) throws IOException {
        // Writes a two-element MessagePack array. The first element is the packed property map
        // wrapped as a 32-bit raw. The second is only a raw header that announces bodyLength
        // bytes, so the body itself must follow this output. For a 40-byte map and a 100-byte body
        // the bytes are 0x92, 0xdb with 40 in four bytes, the map, then 0xdb 00 00 00 64.
        byte[] properties = packProperties(dataType, propertyValues);
        ByteArrayOutputStream bos = null;
        bos = new ByteArrayOutputStream();
        packFixArray(bos, (byte) 0x02);
        packRaw(bos, properties.length);
        bos.write(properties, 0, properties.length);
        // bodyLength is cast to int, so it must fit in 32 bits.
        packRaw(bos, (int) bodyLength);
        // Closing a ByteArrayOutputStream has no effect; toByteArray below still sees every byte.
        Utility.closeQuietly(bos);
        byte[] retval = bos.toByteArray();
        return retval;
    }

    /**
     * pack fix array header data.
     * 
     * @param dataType
     * @param propertyValues
     * @param bodyCount
     * @return
     * @throws IOException
     */
    public static byte[] packFixArrayHeaderData(DataType dataType,
            IndexedPropertyValue[] propertyValues, int bodyCount) throws IOException {
        // Writes an array header of bodyCount + 2 elements, then a short fixed id and the packed
        // property map as a 32-bit raw. The bodyCount remaining elements must follow in the
        // stream. bodyCount must be at most 13, because a fixarray header holds counts 0 to 15 in
        // its low four bits.
        byte[] properties = packProperties(dataType, propertyValues);
        ByteArrayOutputStream bos = null;
        bos = new ByteArrayOutputStream();
        packFixArray(bos, (byte) (bodyCount + 2)); // +2 for the id and the
                                                   // property list.
        byte[] id = new byte[] { (byte) 0x32, 0x31, 0x30 };
        packFixRaw(bos, (byte) id.length);
        bos.write(id, 0, id.length);
        packRaw(bos, properties.length);
        bos.write(properties, 0, properties.length);
        byte[] retval = bos.toByteArray();
        return retval;
    }

    private static byte[] packProperties(DataType dataType, IndexedPropertyValue[] propertyValues)
            throws IOException {
        ByteArrayOutputStream bos = null;
        bos = new ByteArrayOutputStream();
        // The map header counts every supplied value, so each value's index must match exactly one
        // property position for the header count to equal the pairs written below.
        packMap(bos, propertyValues.length);
        int size = dataType.properties.size();
        // Pairs are written in property declaration order, not in the order of the values array.
        for (int i = 0; i < size; i++) {
            Property property = dataType.properties.get(i);
            IndexedPropertyValue value = getIndexedPropertyValue(propertyValues, i);
            if (value != null) {
                packString(bos, property.name);
                packPropertyValue(bos, value.value);
            }
        }
        byte[] retval = bos.toByteArray();
        return retval;
    }

    private static void packFixArray(ByteArrayOutputStream bos, byte len) throws IOException {
        // ORs the count into the fixarray marker, so len must be 0 to 15.
        final byte FIX_ARRAY = (byte) 0x90;
        bos.write(FIX_ARRAY | len);
    }

    private static void packFixRaw(ByteArrayOutputStream bos, byte len) throws IOException {
        final byte FIX_RAW = (byte) 0xa0;
        // Masks the length to five bits, the fixraw range of 0 to 31 bytes.
        bos.write(FIX_RAW | (len & 0x1f));
    }

    private static void packMap(OutputStream os, int size) throws IOException {
        // only supports 32bit map
        os.write((byte) 0xdf);
        write32bit(os, size);
    }

    private static void write32bit(OutputStream os, int value) throws IOException {
        // Big-endian: 0x01020304 is written as 01 02 03 04, and 100 as 00 00 00 64.
        byte buf[] = new byte[4];
        buf[0] = (byte) (value >> 24);
        buf[1] = (byte) (value >> 16);
        buf[2] = (byte) (value >> 8);
        buf[3] = (byte) value;
        os.write(buf, 0, buf.length);
    }

    private static void packString(OutputStream os, String str) throws IOException {
        if (str == null) {
            packNil(os);
        } else {
            // only supports 32bit raw
            os.write((byte) 0xdb);
            // getBytes uses the platform default charset, which is UTF-8 on Android. The length
            // written is the byte count, not the char count.
            byte[] buf = str.getBytes();
            write32bit(os, buf.length);
            os.write(buf, 0, buf.length);
        }
    }

    private static void packPropertyValue(OutputStream os, PropertyValue value) throws IOException {
        // Values are encoded by their own type code. Dates become int64 epoch milliseconds like
        // longs, so the bytes do not tell the two apart. An unknown type writes nil so the map
        // keeps one value per key.
        switch (value.type.value) {
        case 1:
            packBoolean(os, value.boolValue);
            break;
        case 2:
            packInt(os, value.intValue);
            break;
        case 3:
            packFloat(os, value.floatValue);
            break;
        case 4:
            packString(os, value.stringValue);
            break;
        case 5:
            packStringArray(os, value.stringArrayValue);
            break;
        case 6:
            packLong(os, value.dateTimeValue.getTime());
            break;
        case 7:
            packBytes(os, value.binaryValue);
            break;
        case 8:
            packLong(os, value.longValue);
            break;
        default:
            packNil(os);
            if (Log.isLoggable(TAG, Log.WARN)) {
                Log.w(TAG, String.format("Invalid PropertyType: %d", value.type.value));
            }
            break;
        }
    }

    private static void packBytes(OutputStream os, byte[] value) throws IOException {
        // Writes a 32-bit raw header, then the bytes; null becomes nil.
        if (value != null) {
            // only supports 32bit bytes
            packRaw(os, value.length);
            os.write(value);
        } else {
            packNil(os);
        }
    }

    private static void packBoolean(OutputStream os, boolean value) throws IOException {
        // MessagePack's single-byte true and false markers.
        int b = (value) ? 0xc3 : 0xc2;
        os.write(b);
    }

    private static void packInt(OutputStream os, int value) throws IOException {
        // Always five bytes, whatever the magnitude.
        os.write((byte) 0xd2); // 32bit
        write32bit(os, value);
    }

    private static void packFloat(OutputStream os, float value) throws IOException {
        os.write((byte) 0xca); // float 32bit
        // Raw IEEE bits, so NaN payloads are kept as they are.
        int f = Float.floatToRawIntBits(value);
        write32bit(os, f);
    }

    private static void packStringArray(OutputStream os, String[] value) throws IOException {
        // 32-bit array header with the element count, then each string; value must be non-null.
        packArray(os, value.length);
        for (String str : value) {
            packString(os, str);
        }
    }

    private static void packLong(OutputStream os, long value) throws IOException {
        // Always nine bytes: the int64 marker plus eight big-endian bytes.
        os.write((byte) 0xd3); // 64bit long
        write64bit(os, value);
    }

    private static void write64bit(OutputStream os, long value) throws IOException {
        // Big-endian, most significant byte first, as in write32bit.
        byte buf[] = new byte[8];
        buf[0] = (byte) (value >> 56);
        buf[1] = (byte) (value >> 48);
        buf[2] = (byte) (value >> 40);
        buf[3] = (byte) (value >> 32);
        buf[4] = (byte) (value >> 24);
        buf[5] = (byte) (value >> 16);
        buf[6] = (byte) (value >> 8);
        buf[7] = (byte) value;
        os.write(buf, 0, buf.length);
    }

    public static void packNil(OutputStream os) throws IOException {
        // Public so callers outside this class can write nil into the same stream.
        os.write((byte) 0xc0);
    }

    private static void packArray(OutputStream os, int size) throws IOException {
        // Header only; the caller writes the elements.
        os.write((byte) 0xdd); // only supports 32bit array
        write32bit(os, size);
    }

    public static void packRaw(OutputStream os, int size) throws IOException {
        // Header only: the caller writes exactly size bytes after it.
        os.write((byte) 0xdb); // 32bit raw
        write32bit(os, size);
    }

    public static boolean requireMessagePackSerialization(DataType dataType) {
        boolean retval = false;
        // True only when useDefaultSerialize is explicitly TRUE; null counts as false.
        if (dataType.useDefaultSerialize != null) {
            retval = dataType.useDefaultSerialize.booleanValue();
        }
        return retval;
    }

    public static byte[] shrinkByteArray(byte[] array, int offset, int maxLen) {
        // Copies at most maxLen bytes starting at offset. For length 10, offset 4 and maxLen 3 the
        // result is bytes 4 to 6. offset equal to the length gives an empty array, and offset past
        // the end gives null. offset and maxLen must be non-negative.
        byte[] retval = null;
        if (array == null) {
            retval = null;
        } else if (array.length < offset) {
            retval = null;
        } else {
            int size = array.length - offset;
            if (size > maxLen) {
                size = maxLen;
            }
            retval = new byte[size];
            System.arraycopy(array, offset, retval, 0, size);
        }
        return retval;
    }

    /**
     * concat byte arrays.
     * 
     * @param array1
     *            the array can be null.
     * @param array2
     *            the array can be null.
     * @return byte array1 + byte array2
     */
    public static byte[] concatByteArray(byte[] array1, byte[] array2) {
        // A null input counts as empty, so two nulls give an empty array.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (array1 != null) {
            bos.write(array1, 0, array1.length);
        }
        if (array2 != null) {
            bos.write(array2, 0, array2.length);
        }
        Utility.closeQuietly(bos);

        byte[] retval = bos.toByteArray();
        return retval;
    }

    public static String luidToString(Luid luid) {
        // Null-safe accessor for the record id string.
        String retval = null;
        if (luid != null) {
            retval = luid.recordId;
        }
        return retval;
    }

    public static boolean equalsString(String str1, String str2) {
        // Two nulls compare equal, unlike equalsLuid.
        boolean retval = equalsObject(str1, str2);
        return retval;
    }

    public static boolean isEmpty(String str) {
        // True for null or "".
        boolean retval = false;
        if (str == null) {
            retval = true;
        } else if (equalsObject(str, "")) {
            retval = true;
        }
        return retval;
    }

    /**
     * canDeleteUploadTemporaryFile.
     * <p>
     * The property file path can have cleanUp attribute.
     * This function returns it.
     * </p>
     * @param storeId
     * @param setting
     * @return
     */
    @Deprecated
    public static boolean canDeleteUploadTemporaryFile(int storeId, SyncSetting setting) {
        // storeId is used directly as a position in setting.dataStores, so it must be in range.
        // Only a store that references exactly one data type is considered, and the answer is the
        // cleanUp flag of that type's last file-path property.
        final int logId = 0x18002d;
        if (isLoggable()) {
            enter(logId);
        }
        boolean retval = false;
        DataStore store = setting.dataStores.get(storeId);
        if (store != null) {
            if (store.dataTypeIdRefs.size() == 1) {
                DataType dataType = getDataType(setting, store.dataTypeIdRefs.get(0).text);
                if (dataType != null) {
                    PropertyFilePath filePath = getPropertyFilePath(dataType);
                    if (filePath != null) {
                        retval = filePath.cleanUp;
                    }
                }
            }
        }
        if (isLoggable()) {
            leave(logId, 0, Boolean.toString(retval));
        }
        return retval;
    }

    static private String replaceDirectoryPrefix(String path) {
        final int logId = 0x18002e;
        if (isLoggable()) {
            enter(logId);
        }
        // Rewrites "{EXT}/x" as the external storage root followed by "/x", and exactly "{EXT}" as
        // the root. Anything else, such as "{EXT}abc", comes back unchanged. The separator check
        // avoids a doubled slash: with root "/mnt/ext", "{EXT}/sync" gives "/mnt/ext/sync".
        String retval = path;
        File dir = Environment.getExternalStorageDirectory();
        if ((path != null) && (dir != null)) {
            String externalPath = dir.getAbsolutePath();
            if (path.startsWith(EXTERNAL_DIR + File.separator)) {
                if (externalPath.endsWith(File.separator)) {
                    retval = externalPath + path.substring(EXTERNAL_DIR.length() + 1);
                } else {
                    retval = externalPath + path.substring(EXTERNAL_DIR.length());
                }
            } else if (stringEqueals(EXTERNAL_DIR, path)) {
                retval = externalPath;
            }
        }
        if (isLoggable()) {
            leave(logId, 0, retval);
        }
        return retval;
    }

    public static NotifyRecordProgress getNotifyRecordProgressByDatastoreId(
            List<DataStore> dataStores, int datastoreId) {
        // The datastore id is a position in the list; getSafety gives null when it is out of
        // range.
        DataStore datastore = getSafety(dataStores, datastoreId);
        NotifyRecordProgress retval = null;
        if (datastore != null) {
            retval = datastore.notifyRecordProgress;
        }
        return retval;
    }

    public static <T> T getSafety(List<T> list, int index) {
        // Null for a null list, an out-of-range index, or a null element, so callers cannot tell
        // these apart.
        T retval = null;
        if (list == null) {
            retval = null;
        } else if ((index < 0) || (index >= list.size())) {
            retval = null;
        } else {
            retval = list.get(index);
        }
        return retval;
    }

    public static ResolvePolicy getDefaultResolvePolicy(SyncSetting setting, int storeId) {
        // The store is found by position, then its defaultResolvePolicyIdRef is matched against
        // policy ids. A null ref would match a policy with a null id, since stringEqueals treats
        // two nulls as equal.
        if (setting == null) { return null; }
        if (setting.dataStores == null) { return null; }
        DataStore dataStore = getSafety(setting.dataStores, storeId);
        if (dataStore == null) { return null; }
        List<ResolvePolicy> resolvePolicies = setting.resolvePolicies;
        if (resolvePolicies == null) { return null; }
        ResolvePolicy retval = null;
        for (ResolvePolicy policy : resolvePolicies) {
            if (stringEqueals(policy.id, dataStore.defaultResolvePolicyIdRef)) {
                retval = policy;
                break;
            }
        }
        return retval;
    }

    public static void closeFileOutputStreamQuietly(FileOutputStream os) {
        // Syncs the descriptor before closing so written data reaches storage. The close in
        // finally runs even when the sync fails. SyncFailedException is caught before IOException
        // because it is a subclass.
        if (os == null) { return; }
        try {
            os.getFD().sync();
        } catch (SyncFailedException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "fail to sync file.", e);
            }
        } catch (IOException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "fail to sync file.", e);
            }
        } finally {
            closeQuietly(os);
        }
    }

    public static boolean hasMultiPropertyFilePath(DataType dataType) {
        final int logId = 0x18002f;
        if (isLoggable()) {
            enter(logId);
        }
        if (dataType == null) {
            if (isLoggable()) {
                leave(logId, -1);
            }
            return false;
        }
        // Counts with instanceof; true only when there are two or more.
        int count = 0;
        for (Property property : dataType.properties) {
            if (property instanceof PropertyFilePath) {
                count++;
            }
        }
        boolean retval = (count > 1);
        if (isLoggable()) {
            leave(logId, 0, Boolean.toString(retval));
        }
        return retval;
    }

    public static int[] getPropertyFilePathIndexes2(DataType dataType) {
        final int logId = 0x180030;
        if (isLoggable()) {
            enter(logId);
        }
        if (dataType == null) {
            if (isLoggable()) {
                leave(logId, -1);
            }
            return null;
        }
        // Positions of file-path properties. With none the result is null, whereas
        // getPropertyFilePathCleanUpIndexes returns an empty array.
        List<Integer> indexes = new ArrayList<Integer>();
        for (int i = 0; i < dataType.properties.size(); i++) {
            Property property = dataType.properties.get(i);
            if (property instanceof PropertyFilePath) {
                indexes.add(Integer.valueOf(i));
            }
        }
        int[] retval = null;
        if (!indexes.isEmpty()) {
            retval = new int[indexes.size()];
            for (int i = 0; i < indexes.size(); i++) {
                retval[i] = indexes.get(i).intValue();
            }
        }
        if (isLoggable()) {
            leave(logId, 0);
        }
        return retval;
    }

    public static Result checkRecordByProperties(int storeId, Luid luid, List<Property> properties, RecordStatus status) {
        // Asks for every property position from 0 to n-1, then strips the timestamp from file-path
        // values in status in place. The stripping runs whatever the Result, and properties and
        // status must be non-null.
        int[] indexes = new int[properties.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = i;
        }
        Result retval = checkRecord(storeId, luid, indexes, status);
        for (int i = 0; i < properties.size(); i++) {
            Property p = properties.get(i);
            if (p instanceof PropertyFilePath) {
                IndexedPropertyValue value = getIndexedPropertyValue(status.propertyValues, i);
                if (value != null) {
                    String path = removeTimeStampFromFilePath(value.value.stringValue);
                    value.value.stringValue = path;
                }
            }
        }
        return retval;
    }

    public static Result getIndexedPropertyValueInfoVecByProperties(int storeId, Luid luid,
            List<Property> properties, IndexedPropertyValueInfoVec infos) {
        // Same as checkRecordByProperties, but the file-path strings are stripped inside the
        // returned infos.
        int[] indexes = new int[properties.size()];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = i;
        }
        Result retval = getIndexedPropertyValueInfoVec(storeId, luid, indexes, infos);
        for (int i = 0; i < properties.size(); i++) {
            Property p = properties.get(i);
            if (p instanceof PropertyFilePath) {
                IndexedPropertyValueInfo info = getIndexedPropertyValueInfo(infos, i);
                if (info != null) {
                    String path = removeTimeStampFromFilePath(info.value.value.stringValue);
                    info.value.value.stringValue = path;
                }
            }
        }
        return retval;
    }

    public static String appendTimeStampToFilePath(String basePath) {
        // Appends ":" and the current milliseconds: "/a/b.jpg" at 1700 becomes "/a/b.jpg:1700".
        if (basePath == null) { return null; }
        StringBuilder builder = new StringBuilder(basePath);
        builder.append(":");
        builder.append(System.currentTimeMillis());
        return builder.toString();
    }

    public static String removeTimeStampFromFilePath(String path) {
        if (path == null) { return null; }
        // Splits on every ':' and rejoins all but the last piece, so "/a:b.jpg:1700" gives
        // "/a:b.jpg". path must carry the suffix added by appendTimeStampToFilePath, because the
        // last piece is always dropped.
        String[] splits = path.split(":");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < splits.length - 1; i++) {
            if (i > 0) {
                builder.append(":");
            }
            builder.append(splits[i]);
        }
        return builder.toString();
    }

    /**
     * Appends appId to the authority of the content uris of each data store.
     * returns if successful then true otherwise false.
     */
    public static boolean updateContentUris(List<DataStore> dataStores, String appId) {
        // Stops at the first store that fails. Stores handled before it keep their rewritten URIs,
        // and the return value is the last store's outcome.
        final int logId = 0x180033;
        if (isLoggable()) {
            enter(logId);
        }
        boolean retVal = false;
        for (DataStore dataStore : dataStores) {
            retVal = updateDataStoreContentUris(dataStore, appId);
            if (!retVal) {
                break;
            }
        }
        if (isLoggable()) {
            leave(logId, 0, Boolean.toString(retVal));
        }
        return retVal;
    }

    private static boolean updateDataStoreContentUris(DataStore dataStore, String appId) {
        final int logId = 0x180035;
        if (isLoggable()) {
            enter(logId);
        }
        // The client data store is rewritten first; the progress URI is touched only if that
        // succeeded.
        boolean retVal = updateClientDataStoreContentUri(dataStore.clientDataStore, appId);
        if (retVal) {
            retVal = updateNotifyRecordProgressContentUri(dataStore.notifyRecordProgress, appId);
        }
        if (isLoggable()) {
            leave(logId, 0, Boolean.toString(retVal));
        }
        return retVal;
    }

    private static boolean updateClientDataStoreContentUri(
            ClientDataStore clientDataStore, String appId) {
        final int logId = 0x180036;
        if (isLoggable()) {
            enter(logId);
        }
        // Replaces the client's contentUri with the form that has appId added to its authority.
        String contentUri = appendedAppIdToAuthority(clientDataStore.contentUri, appId);
        boolean retVal;
        if (contentUri != null) {
            clientDataStore.contentUri = contentUri;
            retVal = true;
        } else {
            retVal = false;
        }
        if (isLoggable()) {
            leave(logId, 0, Boolean.toString(retVal));
        }
        return retVal;
    }

    private static boolean updateNotifyRecordProgressContentUri(
            NotifyRecordProgress notifyRecordProgress, String appId) {
        final int logId = 0x180037;
        if (isLoggable()) {
            enter(logId);
        }
        boolean retval;
        // A store with no progress notification counts as success.
        if (notifyRecordProgress == null) {
            retval = true;
        } else {
            String contentUri = appendedAppIdToAuthority(notifyRecordProgress.contentUri, appId);
            if (contentUri != null) {
                notifyRecordProgress.contentUri = contentUri;
                retval = true;
            } else {
                retval = false;
            }
        }
        if (isLoggable()) {
            leave(logId, 0, Boolean.toString(retval));
        }
        return retval;
    }

    private static String appendedAppIdToAuthority(String contentUri, String appId) {
        Uri uri = Uri.parse(contentUri);
        String scheme = uri.getScheme();
        String authority = uri.getAuthority() + "." + appId;
        String path = uri.getPath();
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(scheme);
        builder.authority(authority);
        builder.path(path);
        String appendedUri = builder.toString();
        return appendedUri;
    }

    public static ContentValues getMergeKeyContentValues(
            SyncSetting setting, int dataTypeId, PropertyValue[] mergeKeyValues) {
        // Puts "_data_type" with the type id, then gives the merge-key values, in order, to the
        // properties marked MERGE_SORT_FILTER_KEY. For properties [a:KEY, b:MERGE, c:MERGE] and
        // values [v1, v2], b gets v1 and c gets v2. Extra values are ignored, and missing ones
        // leave later keys out.
        if ((setting == null) || (mergeKeyValues == null)) { return null; }
        DataType dataType = getSyncSettingDataType(setting, dataTypeId);
        if (dataType == null) { return null; }
        ContentValues retval = new ContentValues();
        retval.put("_data_type", dataType.id);
        int index = 0;
        for (Property property : dataType.properties) {
            if (index >= mergeKeyValues.length) { break; }
            // Enum constants are singletons, so != compares identity safely.
            if (property.attribute != Attribute.MERGE_SORT_FILTER_KEY) { continue; }
            PropertyValue v = mergeKeyValues[index++];
            setToContentValues(property, v, retval);
        }
        return retval;
    }

    public static boolean deleteFileIntegrity(
            FileIntegrityDatabase fileIntegrityDatabase, int datastoreId, String recordId) {
        // The result is passed on; a failed delete is only logged.
        boolean retval = fileIntegrityDatabase.delete(datastoreId, recordId);
        if (!retval) {
            if (LogUtility.isLoggable()) {
                Log.w(TAG, String.format(
                        "fail to delete file integrity: %d %s", datastoreId, recordId));
            }
        }
        return retval;
    }

    /**
     * generateIntegrityCheckValue.
     * 
     * @param level
     *            check level
     * @param filepath
     *            file path
     * @return check value ("lastModified:length") if the file exists,
     *         otherwise null.
     */
    public static String generateIntegrityCheckValue(int level, String filepath) {
        // Returns "lastModified:length" for an existing file: modified at 1000 with 20 bytes gives
        // "1000:20". A missing file gives null, and filepath must be non-null.
        String retval;
        File file = new File(filepath);
        if (file.exists()) {
            StringBuilder builder = new StringBuilder();
            builder.append(file.lastModified());
            builder.append(":");
            builder.append(file.length());
            retval = builder.toString();
        } else {
            retval = null;
        }
        return retval;
    }

    public static boolean isFileExists(String filepath) {
        File file = new File(filepath);
        // False for a directory of the same name.
        boolean retval = (file.exists() && file.isFile());
        return retval;
    }

    public static int getDataStoreIndexByUri(List<DataStore> dataStores, Uri uri) {
        // Reduces the URI to its store URI string and returns the position of the data store whose
        // contentUri matches exactly. Other helpers use that position as the datastore id. A null
        // list or unresolvable URI gives -1.
        if (dataStores == null) {
            return -1;
        }
        Uri storeUri = Utility.getStoreUriFromUri(uri);
        if (storeUri == null) {
            return -1;
        }
        String contentUri = storeUri.toString();
        int retval = -1;
        for (int i = 0; i < dataStores.size(); i++) {
            DataStore dataStore = dataStores.get(i);
            if (stringEqueals(dataStore.clientDataStore.contentUri, contentUri)) {
                retval = i;
                break;
            }
        }
        return retval;
    }

    public static RecordStatus getRecordStatus(Uri recordUri, Setting setting) {
        // Both lookups may fail, giving -1 and a null luid; they are passed to checkRecord
        // unchecked. setting.setting must be non-null.
        int datastoreId = Utility.getDataStoreIndexByUri(setting.setting.dataStores, recordUri);
        Luid luid = Utility.getLuidFromRecordUri(recordUri, setting);
        // An empty index list asks for the record's state without any property values.
        int[] indexes = new int[0];
        RecordStatus status = new RecordStatus();

        Result result = checkRecord(datastoreId, luid, indexes, status);
        RecordStatus retval = null;
        // status is returned only when the engine reports zero; anything else gives null with a
        // warning.
        if (result.value == 0) {
            retval = status;
        } else {
            if (LogUtility.isLoggable()) {
                Log.w(TAG, "Utility.getRecordStatus: fail to get status:" + result.value);
            }
            retval = null;
        }
        return retval;
    }

    public static boolean isDummyLuid(Luid targetLuid) {
        boolean retval;
        // recordId must be non-null for a non-null luid, because startsWith is called on it.
        if (targetLuid == null) {
            retval = false;
        } else if (targetLuid.recordId.startsWith(DUMMY_LUID_HEADER)) {
            retval = true;
        } else {
            retval = false;
        }
        return retval;
    }

    public static boolean isPendedLuid(Luid targetLuid) {
        boolean retval;
        // Delegates to the recordId check, treating a null luid as not pended.
        if (targetLuid != null) {
            retval = isPendedRecordId(targetLuid.recordId);
        } else {
            retval = false;
        }
        return retval;
    }

    public static boolean isPendedRecordId(String recordId) {
        boolean retval;
        if (recordId != null) {
            // Prefix test; null gives false.
            retval = recordId.startsWith(PENDED_LUID_HEADER);
        } else {
            retval = false;
        }
        return retval;
    }

    public static boolean isTrue(Boolean value) {
        boolean retval;
        // Treats null as false.
        if (value == null) {
            retval = false;
        } else {
            retval = value.booleanValue();
        }
        return retval;
    }

    public static boolean resetData(
            SQLiteOpenHelper helper, String tableName) {
        // helper must be non-null. The null check covers a missing database.
        SQLiteDatabase db = helper.getWritableDatabase();
        boolean retval;
        if (db == null) {
            if (LogUtility.isLoggable()) {
                Log.w(TAG, "fail to get db.");
            }
            retval = false;
        } else {
            // A null where clause makes delete remove every row in the table.
            db.delete(tableName, null, null);
            retval = true;
        }
        return retval;
    }

    public static Result doResetDatastoreTask(
            int storeId, PropertyConditionVec filters, ResetType type) {
        final int logId = 0x180038;
        // Same failure handling as checkRecord. The ResetDatastoreTask uses the engine's record
        // change logger and runs through executeSynchronously.
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        if (exec == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(logId, 0);
            }
            return new Result(-2147483647);
        }
        if (exec.pfsEngine == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(logId, 1);
            }
            return new Result(-2147483647);
        }
        ResetDatastoreTask task =
                new ResetDatastoreTask(exec.pfsEngine.getRecordChangeLogger(), storeId, filters, type);
        Result r = null;
        try {
            r = exec.executeSynchronously(task);
        } catch (PFSEngineException e) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(logId, 2, Utility.getStackTraceAsString(e));
            }
            return new Result(-2147483647);
        }
        if (r == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(logId, 3);
            }
            return new Result(-2147483647);
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(logId, 4);
        }
        return r;
    }

    public static boolean isContentValuesEmpty(ContentValues value) {
        boolean retval = false;
        // do/while(false) acts as a block that break can leave early; null and zero-size values
        // both count as empty.
        do {
            if (value == null) {
                retval = true;
                break;
            }
            if (value.size() == 0) {
                retval = true;
                break;
            }
        } while (false);
        return retval;
    }

    public static boolean isKnownDatastoreId(int datastoreId, SyncSetting setting) {
        boolean retval;
        if (setting == null) {
            retval = false;
        } else {
            // Datastore ids are list positions, so a known id is one inside the bounds;
            // setting.dataStores must be non-null.
            retval = (0 <= datastoreId) && (datastoreId < setting.dataStores.size());
        }
        return retval;
    }

    public static Result updateLuid(int datastoreId, Luid oldLuid, Luid newLuid) {
        Result result;
        PFSEngineThreadExecutor exec = PFSEngineThreadExecutor.getInstance();
        // Same pattern as doResetDatastoreTask inside a breakable block. Every failure, including
        // a caught PFSEngineException, becomes the generic failure Result without logging, so the
        // result is never null.
        do {
            if (exec == null) {
                result = new Result(-2147483647);
                break;
            }
            if (exec.pfsEngine == null) {
                result = new Result(-2147483647);
                break;
            }
            UpdateLuidTask task = new UpdateLuidTask(
                    exec.pfsEngine.getRecordChangeLogger(), datastoreId, oldLuid, newLuid);
            result = null;
            try {
                result = exec.executeSynchronously(task);
            } catch (PFSEngineException e) {
                result = new Result(-2147483647);
            }
            if (result == null) {
                result = new Result(-2147483647);
            }
        } while (false);
        return result;
    }
}
