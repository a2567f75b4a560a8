package pfsengine;

import com.teltaria.android.andred.jni.IApplicationSpecific;
import com.teltaria.android.andred.jni.IDataBuffer;
import com.teltaria.android.andred.jni.data.AllocateRecordResponse;
import com.teltaria.android.andred.jni.data.BooleanHolder;
import com.teltaria.android.andred.jni.data.DataTypeInfo;
import com.teltaria.android.andred.jni.data.DatastoreInfo;
import com.teltaria.android.andred.jni.data.DatastoreStatus;
import com.teltaria.android.andred.jni.data.FailedRegisterInfo;
import com.teltaria.android.andred.jni.data.IndexedPropertyValueInfoVec;
import com.teltaria.android.andred.jni.data.IntOut;
import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.data.PropertyConditionVec;
import com.teltaria.android.andred.jni.data.PropertyRecordFilter;
import com.teltaria.android.andred.jni.data.PropertyValue;
import com.teltaria.android.andred.jni.data.ReadRecbodyResponse;
import com.teltaria.android.andred.jni.data.RecordStatus;
import com.teltaria.android.andred.jni.data.RecordStatusVec;
import com.teltaria.android.andred.jni.data.RecordSummary;
import com.teltaria.android.andred.jni.data.RemoveRecordResponse;
import com.teltaria.android.andred.jni.data.RequestToken;
import com.teltaria.android.andred.jni.data.ResolveCollisionResponse;
import com.teltaria.android.andred.jni.data.ResolveCollisionSummary;
import com.teltaria.android.andred.jni.data.ResolveDuplicationResponse;
import com.teltaria.android.andred.jni.data.ResolveDuplicationSummary;
import com.teltaria.android.andred.jni.data.RespmsgToken;
import com.teltaria.android.andred.jni.data.ResultVec;
import com.teltaria.android.andred.jni.data.SessionProgress;
import com.teltaria.android.andred.jni.data.StringOptVec;
import com.teltaria.android.andred.jni.data.SyncParam;
import com.teltaria.android.andred.jni.data.SyncProfile;
import com.teltaria.android.andred.jni.data.WrenchParam;
import com.teltaria.android.andred.jni.data.WrenchResult;
import com.teltaria.android.andred.jni.data.WriteRecbodyResponse;
import com.teltaria.android.andred.jni.data.WriteRechdrResponse;
import com.teltaria.android.andred.jni.enums.CheckType;
import com.teltaria.android.andred.jni.enums.MatchType;
import com.teltaria.android.andred.jni.enums.PauseType;
import com.teltaria.android.andred.jni.enums.PropertyType;
import com.teltaria.android.andred.jni.enums.RegisterType;
import com.teltaria.android.andred.jni.enums.ResetType;
import com.teltaria.android.andred.jni.enums.ResolveDuplicationType;
import com.teltaria.android.andred.jni.enums.Result;
import com.teltaria.android.andred.jni.enums.SessionState;
import com.teltaria.android.andred.jni.enums.StopType;
import com.teltaria.android.andred.jni.enums.TransportResult;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native sync engine libpfsengine, which can't be had: the Java half of it.
 * stubs/pfsengine/pfsengine.c defines each native method of com.teltaria.android.andred and
 * hands it on to the static method here of the same name and descriptor. Handles are ints, as
 * the native engine's pointers are.
 */
public final class Natives {

    private static final Map<Integer, ChangeLog> storages = new HashMap<Integer, ChangeLog>();
    private static final Map<Integer, Engine> engines = new HashMap<Integer, Engine>();
    private static int nextHandle = 1;

    private Natives() {
    }

    private static synchronized Engine engine(int handle) {
        Engine engine = engines.get(handle);
        if (engine == null) {
            throw new IllegalStateException("no engine with handle " + handle);
        }
        return engine;
    }

    private static Result result(int value) {
        return new Result(value);
    }

    // ---- lifecycle

    public static String getVersionString() {
        return "1.0-standin";
    }

    public static String getRevisionString() {
        return "r1";
    }

    /** Accepts the charsets the engine knows: UTF-8 (106) and Shift_JIS / MS932 (17). */
    public static boolean setCharsetByMIBEnum(int mibEnum) {
        return mibEnum == 106 || mibEnum == 17;
    }

    public static int getJNIEnvPointer() {
        return 0;
    }

    /** isDBReset is set when no saved change log could be read, so the engine starts empty. */
    public static synchronized int createFileStorage(String dataDir, String logDir, WrenchResult err,
            BooleanHolder isDBReset) {
        boolean[] fresh = new boolean[1];
        ChangeLog log = ChangeLog.open(dataDir, fresh);
        int handle = nextHandle++;
        storages.put(handle, log);
        err.result = Result.OK;
        isDBReset.value = fresh[0];
        return handle;
    }

    public static synchronized void disposeStorage(int storage) {
        storages.remove(storage);
    }

    public static synchronized int createWrench(WrenchParam param, DataTypeInfo[] dataTypes,
            DatastoreInfo[] datastores, IApplicationSpecific app, int storage, WrenchResult err) {
        ChangeLog log = storages.get(storage);
        if (log == null || param == null || dataTypes == null || datastores == null || app == null) {
            err.result = Result.INVARGS;
            return 0;
        }
        int handle = nextHandle++;
        engines.put(handle, new Engine(param, dataTypes, datastores, app, log));
        err.result = Result.OK;
        return handle;
    }

    public static Result driveWrench(int wrench) {
        return Session.drive(engine(wrench));
    }

    public static synchronized void disposeWrench(int wrench) {
        engines.remove(wrench);
    }

    // ---- session controller

    public static Result startSession(int wrench, SyncParam param, SyncProfile[] profiles) {
        return Session.start(engine(wrench), param, profiles);
    }

    public static Result stopSession(int wrench, StopType type) {
        return Session.stop(engine(wrench), type);
    }

    public static Result pauseSession(int wrench, PauseType type) {
        return Session.pause(engine(wrench), type);
    }

    public static Result continueSession(int wrench) {
        return Session.resume(engine(wrench));
    }

    public static Result checkSession(int wrench, SessionState out) {
        return Session.check(engine(wrench), out);
    }

    public static Result getSessionProgress(int wrench, SessionProgress out) {
        return Session.progress(engine(wrench), out);
    }

    public static Result overwriteDeviceId(int wrench, String deviceId) {
        return engine(wrench).overwriteDeviceId(deviceId);
    }

    // ---- change logger

    public static Result registerAddRecord(int wrench, int storeId, RecordSummary summary, RegisterType type) {
        return engine(wrench).registerAddRecord(storeId, summary, type);
    }

    public static Result registerReplaceRecord(int wrench, int storeId, RecordSummary summary, RegisterType type) {
        return engine(wrench).registerReplaceRecord(storeId, summary, type);
    }

    public static Result registerDeleteRecord(int wrench, int storeId, Luid luid, RegisterType type) {
        return engine(wrench).registerDeleteRecord(storeId, luid, type);
    }

    public static Result purgeRecord(int wrench, int storeId, Luid luid) {
        return engine(wrench).purgeRecord(storeId, luid);
    }

    /** The batch forms are not used by the SDK; the engine leaves them out. */
    public static Result registerAddRecords(int wrench, int storeId, RecordSummary[] summaries, IntOut done) {
        return result(Result.NOTIMPL);
    }

    public static Result registerReplaceRecords(int wrench, int storeId, RecordSummary[] summaries, IntOut done) {
        return result(Result.NOTIMPL);
    }

    public static Result registerDeleteRecords(int wrench, int storeId, Luid[] luids, IntOut done) {
        return result(Result.NOTIMPL);
    }

    public static Result purgeRecords(int wrench, int storeId, Luid[] luids, IntOut done) {
        return result(Result.NOTIMPL);
    }

    public static Result registerResolveDuplications(int wrench, int storeId,
            ResolveDuplicationSummary[] summaries, IntOut done) {
        return result(Result.NOTIMPL);
    }

    public static Result registerResolveCollisions(int wrench, int storeId,
            ResolveCollisionSummary[] summaries, IntOut done) {
        return result(Result.NOTIMPL);
    }

    public static Result resetDatastore(int wrench, int storeId, PropertyConditionVec filters, ResetType type) {
        return engine(wrench).resetDatastore(storeId, filters, type);
    }

    public static Result registerResolveDuplication(int wrench, int storeId, ResolveDuplicationSummary summary) {
        return Session.resolveDuplicationLater(engine(wrench), storeId, summary);
    }

    public static Result registerResolveCollision(int wrench, int storeId, ResolveCollisionSummary summary) {
        return Session.resolveCollisionLater(engine(wrench), storeId, summary);
    }

    public static Result registerResolveNotifiedDuplication(int wrench, FailedRegisterInfo info,
            ResolveDuplicationType type) {
        return Session.resolveNotifiedDuplication(engine(wrench), info, type);
    }

    public static Result beginTransaction(int wrench) {
        return engine(wrench).beginTransaction();
    }

    public static Result endTransaction(int wrench, boolean commit) {
        return engine(wrench).endTransaction(commit);
    }

    public static void resetRecords(int wrench, int storeId, Luid[] luids, ResetType type, boolean force,
            ResultVec out) {
        engine(wrench).resetRecords(storeId, luids, type, force, out);
    }

    public static Result updateLuid(int wrench, int storeId, Luid oldLuid, Luid newLuid) {
        return engine(wrench).updateLuid(storeId, oldLuid, newLuid);
    }

    public static Result finishedWriteRechdrs(int wrench, int storeId, Luid[] luids, boolean[] omitRecbody,
            boolean[] success, boolean execImmediately) {
        return Session.finishedWriteRechdrs(engine(wrench), storeId, luids, omitRecbody, success);
    }

    // ---- record state provider

    public static Result checkRecord(int wrench, int storeId, Luid luid, int[] keys, RecordStatus out) {
        return engine(wrench).checkRecord(storeId, luid, keys, out);
    }

    public static Result checkRecords(int wrench, int storeId, Luid[] luids, int[] keys, RecordStatusVec out) {
        return engine(wrench).checkRecords(storeId, luids, keys, out);
    }

    public static Result checkRecordsByFilter(int wrench, int storeId, PropertyRecordFilter filter,
            MatchType matchType, int[] keys, RecordStatusVec out) {
        return engine(wrench).checkRecordsByFilter(storeId, filter, keys, out);
    }

    public static Result checkDatastore(int wrench, int storeId, PropertyRecordFilter filter,
            MatchType matchType, CheckType checkType, DatastoreStatus out) {
        return engine(wrench).checkDatastore(storeId, filter, out);
    }

    public static void getServerRecordUris(int wrench, int storeId, Luid[] luids, ResultVec results,
            StringOptVec uris) {
        engine(wrench).getServerRecordUris(storeId, luids, results, uris);
    }

    public static Result getIndexedPropertyValueInfoVec(int wrench, int storeId, Luid luid, int[] keys,
            IndexedPropertyValueInfoVec out) {
        return engine(wrench).getIndexedPropertyValueInfoVec(storeId, luid, keys, out);
    }

    // ---- acknowledgements

    public static Result ackAllocateRecords(int wrench, RequestToken token, AllocateRecordResponse[] responses) {
        return Session.ack(engine(wrench), token, responses);
    }

    public static Result ackRemoveRecords(int wrench, RequestToken token, RemoveRecordResponse[] responses) {
        return Session.ack(engine(wrench), token, responses);
    }

    public static Result ackResolveDuplication(int wrench, RequestToken token, ResolveDuplicationResponse response) {
        return Session.ack(engine(wrench), token, response);
    }

    public static Result ackResolveCollision(int wrench, RequestToken token, ResolveCollisionResponse response) {
        return Session.ack(engine(wrench), token, response);
    }

    public static Result ackWriteRechdr(int wrench, RequestToken token, WriteRechdrResponse response) {
        return Session.ack(engine(wrench), token, response);
    }

    public static Result ackWriteRecbody(int wrench, RequestToken token, WriteRecbodyResponse response) {
        return Session.ack(engine(wrench), token, response);
    }

    public static Result ackReadRecbody(int wrench, RequestToken token, ReadRecbodyResponse response) {
        return Session.ack(engine(wrench), token, response);
    }

    public static Result ackRemoveAllRecords(int wrench, RequestToken token, Result result) {
        return Session.ack(engine(wrench), token, result);
    }

    public static Result ackSendReqmsg(int wrench, RequestToken token, TransportResult result,
            RespmsgToken respmsgToken) {
        return Session.ack(engine(wrench), token, new Object[] { result, respmsgToken });
    }

    public static Result ackReceiveRespmsg(int wrench, RequestToken token, TransportResult result,
            IDataBuffer body) {
        return Session.ack(engine(wrench), token, new Object[] { result, body });
    }

    // ---- property values

    public static void setMaximumValue(PropertyType type, PropertyValue value) {
        Values.setBound(type, value, true);
    }

    public static void setMinimumValue(PropertyType type, PropertyValue value) {
        Values.setBound(type, value, false);
    }
}
