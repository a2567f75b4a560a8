/*
 * Turns a parsed SyncSetting into the Setting object the engine consumes, or yields null when a
 * required part cannot be built. convert runs three builders: engine parameters, which also create
 * the data and log directories on disk; sync parameters, taken from the first tweakable parameter
 * set; and a map of store data keyed by content Uri. The store map is built in stages. First every
 * data type's properties become descriptors. Then, for each data store, the code looks up its
 * resolve policy, turns the collision and duplication rules into integer codes, and assembles sync
 * modes from the arrangements attached to that store's views. All methods are static and share no
 * state beyond the logging flags read from LogUtility.
 */
package com.teltaria.android.pfscsdk.impl;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.teltaria.android.pfscsdk.impl.data.Arrangement;
import com.teltaria.android.pfscsdk.impl.data.AuthArrangement;
import com.teltaria.android.pfscsdk.impl.data.Data2Arrangement;
import com.teltaria.android.pfscsdk.impl.data.DataTypeData;
import com.teltaria.android.pfscsdk.impl.data.EngineParam;
import com.teltaria.android.pfscsdk.impl.data.PropertyDesc;
import com.teltaria.android.pfscsdk.impl.data.ResolveCollisionData;
import com.teltaria.android.pfscsdk.impl.data.ResolveDuplicationData;
import com.teltaria.android.pfscsdk.impl.data.Setting;
import com.teltaria.android.pfscsdk.impl.data.StoreData;
import com.teltaria.android.pfscsdk.impl.data.SyncModeData;
import com.teltaria.android.pfscsdk.impl.data.SyncParam;
import com.teltaria.android.pfscsdk.impl.data2.ArrangementAuth;
import com.teltaria.android.pfscsdk.impl.data2.ArrangementBase;
import com.teltaria.android.pfscsdk.impl.data2.ArrangementGet;
import com.teltaria.android.pfscsdk.impl.data2.ArrangementPut;
import com.teltaria.android.pfscsdk.impl.data2.ArrangementRef;
import com.teltaria.android.pfscsdk.impl.data2.ArrangementSearch;
import com.teltaria.android.pfscsdk.impl.data2.Attribute;
import com.teltaria.android.pfscsdk.impl.data2.DataStore;
import com.teltaria.android.pfscsdk.impl.data2.DataType;
import com.teltaria.android.pfscsdk.impl.data2.DefaultResolveCollision;
import com.teltaria.android.pfscsdk.impl.data2.DefaultResolveDuplication;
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
import com.teltaria.android.pfscsdk.impl.data2.ResolveCollisionType;
import com.teltaria.android.pfscsdk.impl.data2.ResolveDuplicationType;
import com.teltaria.android.pfscsdk.impl.data2.ResolvePolicy;
import com.teltaria.android.pfscsdk.impl.data2.StoreView;
import com.teltaria.android.pfscsdk.impl.data2.SyncMode;
import com.teltaria.android.pfscsdk.impl.data2.SyncSetting;
import com.teltaria.android.pfscsdk.impl.data2.TweakableParam;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  SyncSettingをEngine利用のSettingへ変換する.
 */
public final class SyncSettingConverter {
    /**
     * SyncSettingからSettingに変換する.
     * 
     * @param data SyncSetting
     * @param context コンテキスト
     * @return Setting(失敗時はnull)
     */
    public static Setting convert(final SyncSetting data, final Context context) {
        // Each method brackets its work with LogUtility enter and leave calls that reuse one fixed
        // id per method; leave carries a status, and in methods with early exits a negative value
        // marks which exit was taken.
        if (LogUtility.isLoggable()) {
            LogUtility.enter(3014656);
        }

        // Only a null setting is checked here; fields reached through a non-null setting are
        // dereferenced below without further checks.
        if (data == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(3014656, -1);
            }
            return null;
        }

        // The three builders run in this order whatever the earlier ones return, so
        // generateEngineParam has already created directories even when the store step later
        // yields null.
        EngineParam engineParam = generateEngineParam(data, context);
        SyncParam syncParam = generateSyncParam(data);
        Map<Uri, StoreData> storeDataMap = generateStoreDataMap(data);
        
        // Any null part fails the whole conversion, while an empty store map is still accepted.
        if (!isValidConvertParams(engineParam, syncParam, storeDataMap)) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(3014656, -2);
            }
            return null;
        }
        
        // The source SyncSetting is kept on the result beside its converted parts, and
        // LogUtility.canEngineLog is read at this moment.
        Setting retval = new Setting(engineParam, syncParam, storeDataMap, LogUtility.canEngineLog);
        retval.setting = data;

        if (LogUtility.isLoggable()) {
            LogUtility.leave(3014656, 0);
        }
        return retval;
    }

    /**
     * Engine稼働に最低限必要なパラメーター値を生成する.
     * 
     * @param data SyncSetting
     * @param context コンテキスト
     * @return EngineParam(失敗時はnull)
     */
    private static EngineParam generateEngineParam(
            final SyncSetting data, final Context context) {
        if (LogUtility.isLoggable()) {
            LogUtility.enter(3014657);
        }
        
        // ここで当該ディレクトリが存在しない場合には、作成する
        String storePath = data.engineParam.baseDirectory.dataDirectory.path;
        // Failing to create the data directory returns null, which isValidConvertParams later
        // turns into a null result from convert.
        if (!Utility.makeDirectories(storePath)) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(3014657, -1);
            }
            return null;
        }
        
        // deviceIdは固定値を使用する
        String deviceId = "dummyDeviceId";

        File storePathFile = new File(storePath);
        File logStorePathFile = null;
        // ログ保存ディレクトリ
        if (LogUtility.engineLogDir != null) {
            // The return value of creating the log directory is ignored and existence is checked
            // afterwards, so when the directory cannot be made the engine gets a null log
            // directory instead of the conversion failing.
            Utility.makeDirectories(LogUtility.engineLogDir);
            logStorePathFile = new File(LogUtility.engineLogDir);
            if (!logStorePathFile.exists()) {
                logStorePathFile = null;
            }
        }
        // The device id is the fixed literal above rather than anything read from the setting or
        // the context; client name, charset and client timeout are copied from the setting's
        // engine parameters.
        EngineParam retval = new EngineParam(
                deviceId,
                data.engineParam.client.name,
                data.engineParam.charset,
                storePathFile,
                logStorePathFile,
                data.engineParam.clientTimeout);

        if (LogUtility.isLoggable()) {
            LogUtility.leave(3014657, 0);
        }
        return retval;
    }

    /**
     * Sync実行に最低限必要なパラメーター値を生成する.
     * 
     * @param data SyncSetting
     * @return SyncParam(失敗時はnull)
     */
    private static SyncParam generateSyncParam(final SyncSetting data) {
        if (LogUtility.isLoggable()) {
            LogUtility.enter(3014658);
        }
        
        // TweakableParamsの先頭要素のみを使用する
        TweakableParam param = data.syncParam.tweakableParams.get(0);
        
        // 認証種別を型変換
        int authType = Utility.convertAuthType(param.authType);

        // Only element 0 of tweakableParams is read, so an empty list makes get(0) throw
        // IndexOutOfBoundsException rather than produce null; the auth type goes through
        // Utility.convertAuthType and the size, count and timeout limits are copied as they are.
        SyncParam retval = new SyncParam(
                data.syncParam.server.url,
                data.syncParam.server.name,
                authType,
                param.transportTimeout,
                param.serverTimeout,
                param.maxMsgSize,
                param.maxCmdPerMsg.add,
                param.maxCmdPerMsg.replace,
                param.maxCmdPerMsg.delete,
                param.maxObjSize
                );

        if (LogUtility.isLoggable()) {
            LogUtility.leave(3014658, 0);
        }
        return retval;
    }

    /**
     * DataStore定義情報からStoreData情報のマップを生成する.
     * @param data DataStore定義情報
     * @return StoreData情報のマップ。keyはclientDataStore.contentUri要素の値。
     */
    private static Map<Uri, StoreData> generateStoreDataMap(final SyncSetting data) {
        if (LogUtility.isLoggable()) {
            LogUtility.enter(3014659);
        }

        // DataTypeのマップを生成する
        Map<String, DataTypeData> dataTypeMap = generateDataTypeMap(data);

        // One property that cannot be converted, in any data type, nulls the whole type map; that
        // becomes a null store map and then a null Setting.
        if (dataTypeMap == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(3014659, -1);
            }
            return null;
        }

        // DataStoreのリストからMapに変換
        Map<Uri, StoreData> retval = new HashMap<Uri, StoreData>();
        
        int size = data.dataStores.size();
        // Unlike data types, a store that fails to convert is dropped silently and the loop goes
        // on. The index passed along is the position in dataStores, so skipped stores leave gaps,
        // and two stores with the same content Uri collide in the HashMap, where the later one
        // wins.
        for (int index = 0; index < size; index++) {
            StoreData storeData = generateStoreData(data, dataTypeMap, index); 
            if (storeData != null) {
                retval.put(storeData.storeUri, storeData);
            }
        }

        if (LogUtility.isLoggable()) {
            LogUtility.leave(3014659, 0, Boolean.toString(retval != null));
        }
        return retval;
    }

    /**
     * リピート要素の1つ分をStoreDataに変換する.
     * @param data SyncSetting
     * @param dataTypeMap DataTypeMap
     * @param index DataStoreのリピート要素のインデックス
     * @return StoreData
     */
    private static StoreData generateStoreData(final SyncSetting data,
            final Map<String, DataTypeData> dataTypeMap, final int index) {
        if (LogUtility.isLoggable()) {
            LogUtility.enter(3014679);
        }

        // Uri
        DataStore dataStore = data.dataStores.get(index);
        Uri storeUri = Uri.parse(dataStore.clientDataStore.contentUri);

        // ストアパス
        String clientStorePath = dataStore.clientDataStore.storePath;
        // The data type is the map entry for the text of the first dataTypeIdRefs element; further
        // refs are ignored, and an id missing from the map gives null.
        String serverStorePath = dataStore.serverDataStore.storePath;

        // DataType
        // dataTypeIdRefsの0番目のテキストを使う
        DataTypeData dataTypeData = dataTypeMap.get(
                dataStore.dataTypeIdRefs.get(0).text);

        // ResolvePolicyの抽出
        ResolvePolicy resolvePolicy = getResolvePolicyById(
                dataStore.defaultResolvePolicyIdRef, data);
        // A policy reference that matches no entry drops only this store, because
        // generateStoreDataMap skips null results.
        if (resolvePolicy == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(3014679, -1);
            }
            return null;
        }

        // Both rule objects come from the policy's defaults and are shared by every SyncModeData
        // built for this store.
        ResolveCollisionData resolveCollisionData =
            genearteResolveCollisionData(resolvePolicy.defaultResolveCollision);

        ResolveDuplicationData resolveDuplicationData = 
            genearteResolveDuplicationData(resolvePolicy.defaultResolveDuplication);

        // recordPath stays null unless the data type has a file-path property, in which case the
        // store's record directory path is used.
        String recordPath = null;

        // プロパティ定義情報にファイル種別のプロパティがある(PICTURE種別などの)場合
        if (Utility.hasPropertyFilePath(dataTypeData)) {
            recordPath = dataStore.recordDirectory.path; // パス情報を取得
        }

        // ここで当該ディレクトリが存在しない場合には、作成する
        File recordPathFile = null;
        // recordPathFile is set only when makeDirectories reports success for recordPath;
        // otherwise it stays null and the store is still built.
        if (Utility.makeDirectories(recordPath)) {
            recordPathFile = new File(recordPath);
        }

        Map<String, SyncModeData> syncModeMap = null;

        // Arrangementを集めてSyncModeMapを構築
        syncModeMap = generateSyncModeMap(dataStore.id, data,
                resolveCollisionData, resolveDuplicationData);

        // A null part here makes this store drop out of the map instead of failing the whole
        // conversion.
        if (!isValidGenerateStoreDataMapParams
                (resolveCollisionData, resolveDuplicationData, syncModeMap)) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(3014679, -1);
            }
            return null;
        }

        // The store keeps its position in dataStores as its index; the client and server store
        // paths pass through unchanged.
        StoreData retval = new StoreData(index, storeUri, recordPathFile, clientStorePath,
                serverStorePath, null, dataTypeData, syncModeMap);
        
        if (LogUtility.isLoggable()) {
            LogUtility.leave(3014679, 0);
        }
        return retval;
    }

    /**
     * 引数で指定されたIdを持つResolvePolicyを取得する.
     * @param resolvePolicyIdRef ResolvePolicyのID
     * @param data SyncSetting
     * @return ResolvePolicy
     */
    private static ResolvePolicy getResolvePolicyById(
            final String resolvePolicyIdRef, final SyncSetting data) {

        if (LogUtility.isLoggable()) {
            LogUtility.enter(3014665);
        }

        ResolvePolicy retval = null;

        // A linear search returns the first policy whose id equals the reference, so with
        // duplicate ids the earliest wins; a null reference matches nothing and yields null.
        for (ResolvePolicy resolvePolicy : data.resolvePolicies) {
            if (resolvePolicy.id.equals(resolvePolicyIdRef)) {
                retval = resolvePolicy;
                break;
            }
        }

        if (LogUtility.isLoggable()) {
            LogUtility.leave(3014665, 0, Boolean.toString(retval != null));
        }
        return retval;
    }

    /**
     * 引数で指定されたDefaultResolveDuplicationでResolveDuplicationDataを構築する.
     * @param defaultResolveDuplication DefaultResolveDuplication
     * @return ResolveDuplicationData
     */
    private static ResolveDuplicationData genearteResolveDuplicationData
    (final DefaultResolveDuplication defaultResolveDuplication) {

        int type = getResolveDuplicationType(defaultResolveDuplication.type);

        ResolveDuplicationData retval = new ResolveDuplicationData(
                defaultResolveDuplication.merge,                
                type);

        return retval;
    }

    /**
     * 引数で指定されたResolveDuplicationTypeをIntに変換して返す.
     * @param type ResolveDuplicationType
     * @return 変換したInt
     */
    private static int getResolveDuplicationType(final ResolveDuplicationType type) {

        int retval = 0;

        // CLIENTWIN maps to 0, SERVERWIN to 1 and SERVERSTANDBY to 3, and no duplication type
        // produces 2. A null type throws NullPointerException from the switch instead of reaching
        // default.
        switch (type) {
            case CLIENTWIN:
                retval = 0;
                break;
            case SERVERWIN:
                retval = 1;
                break;
            case SERVERSTANDBY:
                retval = 3;
                break;
            // Any other constant is logged as a warning and falls back to 0, the same code as
            // CLIENTWIN.
            default:
                // The tag's level is checked first, so String.format runs only when the warning
                // would actually be written.
                if (Log.isLoggable("PFSCSDK", Log.WARN)) {
                    Log.w(
                            "PFSCSDK",
                            String.format("unknown type: %s", type));
                }
                retval = 0;
                break;
        }
        return retval;
    }

    /**
     * 引数で指定されたDefaultResolveCollisionでResolveCollisionDataを構築する.
     * C2SとS2Cで衝突解決の指定は同一とみなす.
     * @param defaultResolveCollision DefaultResolveCollision
     * @return ResolveCollisionData
     */
    private static ResolveCollisionData genearteResolveCollisionData
    (final DefaultResolveCollision defaultResolveCollision) {

        if (LogUtility.isLoggable()) {
            LogUtility.enter(3014672);
        }

        int type = getResolveCollisionType(defaultResolveCollision.type);

        // The one converted code is passed for all four type arguments, giving every direction the
        // same rule; merge is copied unchanged.
        ResolveCollisionData retval = new ResolveCollisionData(
                defaultResolveCollision.merge,
                type,
                type,
                type,
                type
                );

        if (LogUtility.isLoggable()) {
            LogUtility.leave(3014672, 0);
        }
        return retval;
    }

    /**
     * 引数で指定されたResolveCollisionTypeをIntに変換して返す.
     * @param type ResolveCollisionType
     * @return 変換したInt
     */
    private static int getResolveCollisionType(final ResolveCollisionType type) {

        int retval = 0;

        // These are the same codes as the duplication mapping, with BOTHWIN added as 2;
        // SERVERSTANDBY gives 3 here just as in getResolveDuplicationType.
        switch (type) {
            case CLIENTWIN:
                retval = 0;
                break;
            case SERVERWIN:
                retval = 1;
                break;
            case SERVERSTANDBY:
                retval = 3;
                break;
            case BOTHWIN:
                retval = 2;
                break;
            // Unknown constants are logged and fall back to 0, and a null type throws
            // NullPointerException from the switch.
            default:
                if (Log.isLoggable("PFSCSDK", Log.WARN)) {
                    Log.w(
                            "PFSCSDK",
                            String.format("unknown type: %s", type));
                }
                retval = 0;
                break;
        }
        return retval;
    }

    /**
     * StoreData生成時のパラメーターの正当性をチェックする.
     * 
     * @param resolveCollisionData resolveCollisionData
     * @param resolveDupData resolveDupData
     * @param syncModeMap syncModeMap
     * @return true:OK false:NG
     */
    private static boolean isValidGenerateStoreDataMapParams(
            final ResolveCollisionData resolveCollisionData, 
            final ResolveDuplicationData resolveDupData, 
            final Map<String, SyncModeData> syncModeMap) {
        
        if (LogUtility.isLoggable()) {
            LogUtility.enter(3014673);
        }
        
        // Each null check leaves with its own code (-1, -2, -4), so the log shows which part was
        // missing.
        if (resolveCollisionData == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(3014673, -1);
            }
            return false;
        }
        if (resolveDupData == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(3014673, -2);
            }
            return false;
        }
        if (syncModeMap == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(3014673, -4);
            }
            return false;
        }
        
        if (LogUtility.isLoggable()) {
            LogUtility.leave(3014673, 0);
        }
        return true;
    }
    
    /**
     * SyncSettingからDataTypeごとのマップを生成する.
     * @param data SyncSetting
     * @return DataTypeごとのマップ(失敗時はnull)。keyはDataType.idの値
     */
    private static Map<String, DataTypeData> generateDataTypeMap(
            final SyncSetting data) {
        if (LogUtility.isLoggable()) {
            LogUtility.enter(3014660);
        }

        // Data types are keyed by id, so a repeated id replaces the earlier entry; each
        // DataTypeData records its list position, its content type as the MIME type and the
        // converted descriptors.
        Map<String, DataTypeData> retval = new HashMap<String, DataTypeData>();

        int size = data.dataTypes.size();
        for (int index = 0; index < size; index++) {
            DataType dataType = data.dataTypes.get(index);

            String id = dataType.id;
            String mimeType = dataType.contentType;

            List<PropertyDesc> propetyDescList =
                    generatePropertyDescList(dataType.properties);
            // The first data type whose properties fail to convert throws away everything built so
            // far and ends the loop, so the method returns null.
            if (propetyDescList == null) {
                retval = null;
                break;
            }

            DataTypeData dataTypeData = new DataTypeData(index, mimeType, propetyDescList);
            retval.put(id, dataTypeData);
        }

        if (LogUtility.isLoggable()) {
            LogUtility.leave(3014660, 0, Boolean.toString(retval != null));
        }
        return retval;
    }

    /**
     * Property要素からPropertyDescリスト変換する.
     * @param properties Property要素
     * @return PropertyDescリスト(失敗時はnull)
     */
    private static List<PropertyDesc> generatePropertyDescList(final List<Property> properties) {
        if (LogUtility.isLoggable()) {
            LogUtility.enter(3014661);
        }

        List<PropertyDesc> retval = new ArrayList<PropertyDesc>();

        // Only the first PropertyFilePath is converted and later ones are skipped before
        // conversion. Example: properties [String, FilePath A, Int, FilePath B] give three
        // descriptors, for String, A and Int.
        boolean isFirstFilePath = true;

        for (Property property : properties) {
            // ファイル系(PICTUREやMOVIEなどの)プロパティは1つしか扱わない。
            // 複数指定された場合には、2つめ以降無視する。
            if (property instanceof PropertyFilePath) {
                if (isFirstFilePath) {
                    isFirstFilePath = false;
                } else {
                    continue;
                }
            }

            PropertyDesc propertyDesc = convertToPropertyDesc(property);
            // One property of an unrecognised class, including a null entry, makes the whole list
            // null.
            if (propertyDesc == null) {
                retval = null;
                break;
            }
            retval.add(propertyDesc);
        }

        if (LogUtility.isLoggable()) {
            LogUtility.leave(3014661, 0, Boolean.toString(retval != null));
        }
        return retval;
    }

    /**
     * 各Property要素をPropertyDescに変換する.
     * @param property Property
     * @return PropertyDesc(失敗時はnull)
     */
    private static PropertyDesc convertToPropertyDesc(final Property property) {
        if (LogUtility.isLoggable()) {
            LogUtility.enter(3014662);
        }

        String name = null;
        int type = 0;
        int attribute = 0;

        // The type codes are Bool 1, Int 2, Float 3, String 4, StringArray 5, DateTime 6, FilePath
        // 7, Binary 8 and Long 9; the branches are not in code order, and each also converts the
        // attribute.
        if (property instanceof PropertyBool) {
            PropertyBool data = (PropertyBool)property;
            name = data.name;
            type = 1;
            attribute = convertAttribute(data.attribute);
        } else if (property instanceof PropertyInt) {
            PropertyInt data = (PropertyInt)property;
            name = data.name;
            type = 2;
            attribute = convertAttribute(data.attribute);
        } else if (property instanceof PropertyFloat) {
            PropertyFloat data = (PropertyFloat)property;
            name = data.name;
            type = 3;
            attribute = convertAttribute(data.attribute);
        } else if (property instanceof PropertyString) {
            PropertyString data = (PropertyString)property;
            name = data.name;
            type = 4;
            attribute = convertAttribute(data.attribute);
        } else if (property instanceof PropertyDateTime) {
            PropertyDateTime data = (PropertyDateTime)property;
            name = data.name;
            type = 6;
            attribute = convertAttribute(data.attribute);
        } else if (property instanceof PropertyStringArray) {
            PropertyStringArray data = (PropertyStringArray)property;
            name = data.name;
            type = 5;
            attribute = convertAttribute(data.attribute);
        } else if (property instanceof PropertyBinary) {
            PropertyBinary data = (PropertyBinary)property;
            name = data.name;
            type = 8;
            attribute = convertAttribute(data.attribute);
        } else if (property instanceof PropertyLong) {
            PropertyLong data = (PropertyLong)property;
            name = data.name;
            type = 9;
            attribute = convertAttribute(data.attribute);
        } else if (property instanceof PropertyFilePath) {
            PropertyFilePath data = (PropertyFilePath)property;
            name = data.name;
            type = 7;
            attribute = convertAttribute(data.attribute);
        } else {
            if (Log.isLoggable("PFSCSDK", Log.WARN)) {
                Log.w(
                        "PFSCSDK",
                        String.format(
                                "unknown class: %s.", property == null ? "null" : property
                                        .getClass().getSimpleName()));
            }
            if (LogUtility.isLoggable()) {
                LogUtility.leave(3014662, -1);
            }
            return null;
        }

        // The property name is passed both as the first and as the last argument.
        PropertyDesc retval = new PropertyDesc(name, type, attribute, name);
        if (LogUtility.isLoggable()) {
            LogUtility.leave(3014662, 0);
        }
        return retval;
    }

    /**
     * プロパティの付加属性をint型に変換して返す.
     * 
     * @param attribute プロパティの付加属性(enum型)
     * @return int型に変換したプロパティの付加属性
     */
    private static int convertAttribute(final Attribute attribute) {
        if (LogUtility.isLoggable()) {
            LogUtility.enter(3014663);
        }

        int retval;
        // MERGE_SORT_FILTER_KEY maps to 0, SORT_FILTER_KEY to 1, KEY to 2, NONE to 3, BODY to 4
        // and TEMPORAL to 5; a null attribute throws NullPointerException from the switch.
        switch (attribute) {
            case MERGE_SORT_FILTER_KEY:
                retval = 0;
                break;
            case SORT_FILTER_KEY:
                retval = 1;
                break;
            case KEY:
                retval = 2;
                break;
            case NONE:
                retval = 3;
                break;
            case BODY:
                retval = 4;
                break;
            case TEMPORAL:
                retval = 5;
                break;
            default:
                // Unknown attributes get 3, the same code as NONE, and are logged.
                retval = 3;
                if (Log.isLoggable("PFSCSDK", Log.WARN)) {
                    Log.w(
                            "PFSCSDK",
                            String.format("unknown attribute: %s", attribute));
                }
                break;
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(3014663, 0);
        }
        return retval;
    }

    /**
     * SyncMode単位のマップを生成する.
     * @param dataStoreId DataStoreID
     * @param data SyncSetting
     * @param resolveCollisionData ResolveCollisionData
     * @param resolveDuplicationData ResolveDuplicationData
     * @return SyncModeのマップ(失敗時はnull)
     */
    private static Map<String, SyncModeData> generateSyncModeMap(
            final String dataStoreId, final SyncSetting data, 
            final ResolveCollisionData resolveCollisionData,
            final ResolveDuplicationData resolveDuplicationData) {

        if (LogUtility.isLoggable()) {
            LogUtility.enter(3014664);
        }

        Map<String, SyncModeData> retval = new HashMap<String, SyncModeData>();
        
        // Only the first sync mode actually registered is marked default, since a mode skipped for
        // a missing arrangement does not clear the flag. Example: modes A (one unresolved ref), B
        // and C give B as default, C as not default, and A absent.
        boolean isDefaultSwitch = true;

        // ArrangementのリストをMapに移して扱いやすくする
        Map<String, ArrangementBase> arrangementMap = gatherArrangement(data.arrangements, data.storeViews, dataStoreId);

        // SyncModeの要素をループする
        for (SyncMode syncMode : data.syncModes) {

            List<Arrangement> arrangementList = new ArrayList<Arrangement>();

            // SyncModeのArrangementの要素でループし、Mapから該当要素を参照するためのループ
            boolean canArrangeArrangement = true;
            // A sync mode with no arrangement refs is still registered, with an empty arrangement
            // list.
            for (ArrangementRef ref : syncMode.arrangementRefs) {
                
                // Refs resolve only against arrangements attached to this data store's views, so a
                // ref to another store's arrangement counts as missing here and drops the whole
                // mode for this store.
                ArrangementBase arrangementBase = arrangementMap.get(ref.idRef);
                // 欠損のあるArrangementが発生したSyncModeは登録せず、次のSyncModeへ続行する
                if (arrangementBase == null) {
                    canArrangeArrangement = false;
                    break;
                }
                
                // Auth arrangements become a new AuthArrangement; every other kind is wrapped
                // together with its ref in a Data2Arrangement.
                Arrangement arrangement = convertArrangement(arrangementBase, ref, data);
                if (arrangementBase == null) {
                    if (LogUtility.isLoggable()) {
                        LogUtility.leave(3014664, -1);
                    }
                    return null;
                }
                
                arrangementList.add(arrangement);
            }
            
            // The map is keyed by the SyncModeData name, so a later mode with the same name
            // replaces an earlier entry.
            if (canArrangeArrangement) {
                SyncModeData syncModeData = new SyncModeData(
                        isDefaultSwitch,
                        syncMode.id,
                        resolveCollisionData,
                        resolveDuplicationData,
                        arrangementList);
                
                isDefaultSwitch = false;
    
                retval.put(syncModeData.name, syncModeData);
            }

        }

        if (LogUtility.isLoggable()) {
            LogUtility.leave(3014664, 0, Boolean.toString(retval != null));
        }
        return retval;
    }
    
    /**
     *  Arrangementのリストを一つのMapにまとめる.(後の参照のし易さを考慮)
     *  @param arrangements ArrangementBaseのリスト
     *  @param storeViews StoreViewのリスト
     *  @param dataStoreId DataStoreに結び付いているID
     *  @return 生成されたArrangementのマップ
     */
    private static Map<String, ArrangementBase> gatherArrangement(
            final List<ArrangementBase> arrangements, final List<StoreView> storeViews, final String dataStoreId) {
        
        if (LogUtility.isLoggable()) {
            LogUtility.enter(3014675);
        }
        
        // 今対象となっているDataStoreに紐づくStoreViewのIdのみを抜き取る
        List<String> storeViewIdList = new ArrayList<String>();
        // The first pass collects the ids of store views whose dataStoreIdRef equals this store's
        // id; dataStoreId must be non-null because equals is called on it.
        for (StoreView storeView : storeViews) {
            if (dataStoreId.equals(storeView.dataStoreIdRef)) {
                storeViewIdList.add(storeView.id);
            }
        }
        
        // Mapに移し替える(今対象となっているDataStoreに結び付いているArrangementだけを取り出す)
        Map<String, ArrangementBase> retval = new HashMap<String, ArrangementBase>();
        // The second pass keeps arrangements whose store view ref is in that list, searching the
        // list linearly for each one. Keys come from getArrangementId, so arrangements of an
        // unrecognised class share a null key and overwrite one another.
        for (ArrangementBase arrangement : arrangements) {
            String id = getArrangementId(arrangement);
            if (storeViewIdList.contains(arrangement.storeViewRef.idRef)) {
                retval.put(id, arrangement);
            }
        }

        if (LogUtility.isLoggable()) {
            LogUtility.leave(3014675, 0, Boolean.toString(retval != null));
        }
        return retval;
    }
    
    /**
     * Arrangementに紐づくIdを取得する.
     * @param arrangement Arrangement
     * @return ArrangementのId(失敗時null)
     */
    private static String getArrangementId(final ArrangementBase arrangement) {
        String retval = null;
        // Exact class equality is used, so a subclass of the four arrangement types is not
        // recognised; it is logged and yields a null id.
        Class<?> clazz = arrangement.getClass();

        if (clazz == ArrangementAuth.class) {
            retval = ((ArrangementAuth)arrangement).id;
        } else if (clazz == ArrangementSearch.class) {
            retval = ((ArrangementSearch)arrangement).id;
        } else if (clazz == ArrangementGet.class) {
            retval = ((ArrangementGet)arrangement).id;
        } else if (clazz == ArrangementPut.class) {
            retval = ((ArrangementPut)arrangement).id;
        } else {
            if (Log.isLoggable("PFSCSDK", Log.WARN)) {
                Log.w(
                        "PFSCSDK",
                        String.format(
                                "unknown arrangement class: %s", clazz.getSimpleName()));
            }
        }
        return retval;
    }

    /**
     *  ArrangementBaseにタイプ情報を付加したものを返す.
     *  @param arrangementBase 変換元のArrangementBase
     *  @param ref 参照元のArrangementRef
     *  @param data SyncSetting
     *  @return Arrangement情報
     */
    private static Arrangement convertArrangement(ArrangementBase arrangementBase,
            ArrangementRef ref, SyncSetting data) {

        if (LogUtility.isLoggable()) {
            LogUtility.enter(3014674);
        }
        
        Arrangement retval = null;
        Class<?> clazz = arrangementBase.getClass();
        
        // Only the ArrangementAuth class itself takes the auth path, because of the exact class
        // comparison; a subclass of it would be wrapped as a Data2Arrangement.
        if (clazz == ArrangementAuth.class) {
            retval = convertToAuthArrangement((ArrangementAuth)arrangementBase);
        } else {
            retval = new Data2Arrangement(arrangementBase, ref);
        }

        if (LogUtility.isLoggable()) {
            LogUtility.leave(3014674, 0, Boolean.toString(retval != null));
        }
        return retval;
    }
    
    // ArrangementAuthからAuthArrangementへ変換する(内容は引き継がない)
    private static AuthArrangement convertToAuthArrangement(final ArrangementAuth auth) {
        AuthArrangement retval = new AuthArrangement();
        
        return retval;
    }
    
    /**
     *  各種パラメーターが定義範囲内かどうか
     *  @param engineParam  EngineParam
     *  @param syncParam    SyncParam
     *  @param storeDataMap StoreDataのマップ
     *  @return true:OK false:NG
     */
    private static boolean isValidConvertParams(final EngineParam engineParam, 
            final SyncParam syncParam, final Map<Uri, StoreData> storeDataMap) {

        if (LogUtility.isLoggable()) {
            LogUtility.enter(3014678);
        }

        // Only nullness is checked; the leave codes -1, -2 and -3 show which part was missing.
        if (engineParam == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(3014678, -1);
            }
            return false;
        }
        if (syncParam == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(3014678, -2);
            }
            return false;
        }
        if (storeDataMap == null) {
            if (LogUtility.isLoggable()) {
                LogUtility.leave(3014678, -3);
            }
            return false;
        }
        if (LogUtility.isLoggable()) {
            LogUtility.leave(3014678, 0);
        }
        return true;
    }
}
