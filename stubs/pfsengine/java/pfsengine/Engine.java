package pfsengine;

import com.teltaria.android.andred.jni.IApplicationSpecific;
import com.teltaria.android.andred.jni.data.DataTypeInfo;
import com.teltaria.android.andred.jni.data.DatastoreInfo;
import com.teltaria.android.andred.jni.data.DatastoreStatus;
import com.teltaria.android.andred.jni.data.IndexedPropertyValue;
import com.teltaria.android.andred.jni.data.IndexedPropertyValueInfo;
import com.teltaria.android.andred.jni.data.IndexedPropertyValueInfoVec;
import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.data.PropertyCondition;
import com.teltaria.android.andred.jni.data.PropertyConditionVec;
import com.teltaria.android.andred.jni.data.PropertyRecordFilter;
import com.teltaria.android.andred.jni.data.PropertyValue;
import com.teltaria.android.andred.jni.data.RecordStatus;
import com.teltaria.android.andred.jni.data.RecordStatusVec;
import com.teltaria.android.andred.jni.data.RecordSummary;
import com.teltaria.android.andred.jni.data.ResultVec;
import com.teltaria.android.andred.jni.data.StringOptVec;
import com.teltaria.android.andred.jni.data.WrenchParam;
import com.teltaria.android.andred.jni.enums.ConditionOperator;
import com.teltaria.android.andred.jni.enums.DatastoreState;
import com.teltaria.android.andred.jni.enums.PropertyAttribute;
import com.teltaria.android.andred.jni.enums.RecordState;
import com.teltaria.android.andred.jni.enums.RegisterType;
import com.teltaria.android.andred.jni.enums.ResetType;
import com.teltaria.android.andred.jni.enums.Result;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pfsengine.ChangeLog.Rec;

/**
 * Stand-in for one engine instance (a "wrench") of the native sync engine: the data types and
 * datastores it was created with, the app's providers, and the change log with each record's
 * state. Its sessions are in Session.
 */
final class Engine {

    /** Property index that stands for a record's data type in a condition. */
    static final int DATA_TYPE_CONDITION = -3;

    final WrenchParam param;
    final DataTypeInfo[] dataTypes;
    final DatastoreInfo[] datastores;
    final IApplicationSpecific app;
    final ChangeLog log;

    private byte[] transaction;
    Session session;

    Engine(WrenchParam param, DataTypeInfo[] dataTypes, DatastoreInfo[] datastores,
            IApplicationSpecific app, ChangeLog log) {
        this.param = param;
        this.dataTypes = dataTypes;
        this.datastores = datastores;
        this.app = app;
        this.log = log;
        if (log.deviceId == null) {
            log.deviceId = param.deviceId;
        }
    }

    static Result result(int value) {
        return new Result(value);
    }

    boolean isStore(int storeId) {
        return storeId >= 0 && storeId < datastores.length;
    }

    /** Saves the change log unless a transaction holds the changes back. */
    void changed() {
        if (transaction == null) {
            log.save();
        }
    }

    boolean sessionRunning() {
        return session != null;
    }

    // ---- device

    synchronized Result overwriteDeviceId(String deviceId) {
        if (deviceId == null || deviceId.length() > 36) {
            return result(Result.INVARGS);
        }
        log.deviceId = deviceId;
        changed();
        return result(Result.OK);
    }

    // ---- local changes

    /** Merge keys of the record's data type: the values of its merge_sort_filter_key properties. */
    private List<PropertyValue> mergeKey(Rec rec) {
        List<PropertyValue> key = new ArrayList<PropertyValue>();
        if (rec.dataTypeId < 0 || rec.dataTypeId >= dataTypes.length) {
            return key;
        }
        DataTypeInfo type = dataTypes[rec.dataTypeId];
        for (int i = 0; i < type.propertyDescs.length; i++) {
            PropertyAttribute attribute = type.propertyDescs[i].attribute;
            if (attribute != null && attribute.value == PropertyAttribute.MERGE_SORT_FILTER_KEY) {
                key.add(rec.values.get(i));
            }
        }
        return key;
    }

    /** Another live record of the store with the same, non-empty merge key. */
    Rec duplicateOf(int storeId, Rec rec) {
        List<PropertyValue> key = mergeKey(rec);
        if (key.isEmpty() || key.contains(null)) {
            return null;
        }
        for (Rec other : log.store(storeId).values()) {
            if (other == rec || other.dataTypeId != rec.dataTypeId
                    || other.state == RecordState.CLIENT_DELETE_WAITING) {
                continue;
            }
            List<PropertyValue> otherKey = mergeKey(other);
            boolean same = otherKey.size() == key.size();
            for (int i = 0; same && i < key.size(); i++) {
                same = otherKey.get(i) != null && Values.compare(key.get(i), otherKey.get(i)) == 0;
            }
            if (same) {
                return other;
            }
        }
        return null;
    }

    static void putValues(Rec rec, IndexedPropertyValue[] values, boolean markChanged) {
        if (values == null) {
            return;
        }
        for (IndexedPropertyValue v : values) {
            if (v != null && v.value != null) {
                rec.values.put(v.index, v.value);
                if (markChanged) {
                    rec.changed.add(v.index);
                }
            }
        }
    }

    synchronized Result registerAddRecord(int storeId, RecordSummary summary, RegisterType type) {
        if (!isStore(storeId) || summary == null || summary.luid == null) {
            return result(Result.INVARGS);
        }
        LinkedHashMap<String, Rec> store = log.store(storeId);
        if (store.containsKey(summary.luid.recordId)) {
            return result(Result.LUID_ALREADY_INUSE);
        }
        Rec rec = new Rec();
        rec.luid = summary.luid.recordId;
        rec.dataTypeId = summary.datatypeId;
        putValues(rec, summary.propertyValues, true);
        rec.remainderUpdated = summary.isRemainderUpdated;
        rec.estimatedSize = summary.estimatedSize;
        rec.state = RecordState.CLIENT_ADD_WAITING;
        if ((type == null || type.value != RegisterType.FORCIBLE) && duplicateOf(storeId, rec) != null) {
            return result(Result.DETECT_DUPLICATION);
        }
        store.put(rec.luid, rec);
        changed();
        return result(Result.OK);
    }

    synchronized Result registerReplaceRecord(int storeId, RecordSummary summary, RegisterType type) {
        if (!isStore(storeId) || summary == null || summary.luid == null) {
            return result(Result.INVARGS);
        }
        Rec rec = log.store(storeId).get(summary.luid.recordId);
        if (rec == null || rec.state == RecordState.CLIENT_DELETE_WAITING) {
            return result(Result.NOTFOUND);
        }
        boolean forcible = type != null && type.value == RegisterType.FORCIBLE;
        if (rec.state == RecordState.COLLISION && !forcible) {
            return result(Result.DETECT_COLLISION);
        }
        Rec probe = new Rec();
        probe.dataTypeId = rec.dataTypeId;
        probe.values.putAll(rec.values);
        putValues(probe, summary.propertyValues, false);
        if (!forcible && duplicateOf(storeId, probe) != null && duplicateOf(storeId, probe) != rec) {
            return result(Result.DETECT_DUPLICATION);
        }
        putValues(rec, summary.propertyValues, true);
        rec.remainderUpdated |= summary.isRemainderUpdated;
        rec.estimatedSize = summary.estimatedSize;
        if (rec.state != RecordState.CLIENT_ADD_WAITING) {
            rec.state = RecordState.CLIENT_REPLACE_WAITING;
        }
        changed();
        return result(Result.OK);
    }

    synchronized Result registerDeleteRecord(int storeId, Luid luid, RegisterType type) {
        if (!isStore(storeId) || luid == null) {
            return result(Result.INVARGS);
        }
        LinkedHashMap<String, Rec> store = log.store(storeId);
        Rec rec = store.get(luid.recordId);
        if (rec == null || rec.state == RecordState.CLIENT_DELETE_WAITING) {
            return result(Result.NOTFOUND);
        }
        if (rec.state == RecordState.COLLISION && (type == null || type.value != RegisterType.FORCIBLE)) {
            return result(Result.DETECT_COLLISION);
        }
        if (rec.serverId == null) {
            // Never reached the server: nothing is left to tell it.
            store.remove(rec.luid);
        } else {
            rec.state = RecordState.CLIENT_DELETE_WAITING;
        }
        changed();
        return result(Result.OK);
    }

    synchronized Result purgeRecord(int storeId, Luid luid) {
        if (!isStore(storeId) || luid == null) {
            return result(Result.INVARGS);
        }
        if (log.store(storeId).remove(luid.recordId) == null) {
            return result(Result.NOTFOUND);
        }
        changed();
        return result(Result.OK);
    }

    synchronized Result updateLuid(int storeId, Luid oldLuid, Luid newLuid) {
        if (!isStore(storeId) || oldLuid == null || newLuid == null) {
            return result(Result.INVARGS);
        }
        LinkedHashMap<String, Rec> store = log.store(storeId);
        Rec rec = store.get(oldLuid.recordId);
        if (rec == null) {
            return result(Result.NOTFOUND);
        }
        if (store.containsKey(newLuid.recordId)) {
            return result(Result.LUID_ALREADY_INUSE);
        }
        LinkedHashMap<String, Rec> rekeyed = new LinkedHashMap<String, Rec>();
        for (Map.Entry<String, Rec> e : store.entrySet()) {
            String key = e.getKey().equals(oldLuid.recordId) ? newLuid.recordId : e.getKey();
            rekeyed.put(key, e.getValue());
        }
        rec.luid = newLuid.recordId;
        store.clear();
        store.putAll(rekeyed);
        changed();
        return result(Result.OK);
    }

    synchronized Result beginTransaction() {
        if (transaction != null) {
            return result(Result.BUSY);
        }
        transaction = log.snapshot();
        return result(Result.OK);
    }

    synchronized Result endTransaction(boolean commit) {
        if (transaction == null) {
            return result(Result.NG);
        }
        if (!commit) {
            log.restore(transaction);
        }
        transaction = null;
        log.save();
        return result(Result.OK);
    }

    /**
     * UNMAP forgets the server's side (records are sent again as new), SKELETONIZE keeps synced
     * records' headers only, WIPE forgets the records.
     */
    synchronized Result resetDatastore(int storeId, PropertyConditionVec filters, ResetType type) {
        if (!isStore(storeId) || type == null) {
            return result(Result.INVARGS);
        }
        if (sessionRunning()) {
            return result(Result.BUSY);
        }
        PropertyCondition[] conditions = filters == null ? null : filters.value;
        Iterator<Rec> it = log.store(storeId).values().iterator();
        while (it.hasNext()) {
            Rec rec = it.next();
            if (!matchesAll(rec, conditions)) {
                continue;
            }
            switch (type.value) {
            case ResetType.UNMAP:
                if (rec.state == RecordState.CLIENT_DELETE_WAITING) {
                    it.remove();
                    continue;
                }
                unlink(rec);
                rec.state = RecordState.CLIENT_ADD_WAITING;
                rec.changed.addAll(rec.values.keySet());
                rec.remainderUpdated = true;
                break;
            case ResetType.SKELETONIZE:
                skeletonize(rec, true);
                break;
            default:
                it.remove();
                break;
            }
        }
        changed();
        return result(Result.OK);
    }

    /** Forgets the server's side of the record: it is sent again as a new one. */
    static void unlink(Rec rec) {
        rec.serverId = null;
        rec.serverUri = null;
        rec.serverVersion = 0;
    }

    private static boolean skeletonize(Rec rec, boolean force) {
        boolean synced = rec.state == RecordState.COMPLETED || rec.state == RecordState.RECHDR_COMPLETED
                || rec.state == RecordState.SKELETONIZED;
        if (!synced && !force) {
            return false;
        }
        rec.state = rec.serverId == null ? RecordState.CLIENT_ADD_WAITING : RecordState.SKELETONIZED;
        rec.remainderUpdated = false;
        return true;
    }

    synchronized void resetRecords(int storeId, Luid[] luids, ResetType type, boolean force, ResultVec out) {
        Result[] results = new Result[luids == null ? 0 : luids.length];
        for (int i = 0; i < results.length; i++) {
            Rec rec = isStore(storeId) && luids[i] != null ? log.store(storeId).get(luids[i].recordId) : null;
            if (rec == null) {
                results[i] = result(Result.NOTFOUND);
            } else if (sessionRunning()) {
                results[i] = result(Result.BUSY);
            } else if (type != null && type.value == ResetType.SKELETONIZE) {
                results[i] = result(skeletonize(rec, force) ? Result.OK : Result.BUSY);
            } else if (type != null && type.value == ResetType.WIPE) {
                log.store(storeId).remove(rec.luid);
                results[i] = result(Result.OK);
            } else {
                unlink(rec);
                rec.state = RecordState.CLIENT_ADD_WAITING;
                results[i] = result(Result.OK);
            }
        }
        out.value = results;
        changed();
    }

    // ---- record state

    private static IndexedPropertyValue[] valuesOf(Rec rec, int[] keys) {
        List<IndexedPropertyValue> list = new ArrayList<IndexedPropertyValue>();
        for (Map.Entry<Integer, PropertyValue> e : rec.values.entrySet()) {
            if (keys == null || contains(keys, e.getKey())) {
                IndexedPropertyValue v = new IndexedPropertyValue();
                v.index = e.getKey();
                v.value = e.getValue();
                list.add(v);
            }
        }
        return list.toArray(new IndexedPropertyValue[0]);
    }

    private static boolean contains(int[] keys, int key) {
        for (int k : keys) {
            if (k == key) {
                return true;
            }
        }
        return false;
    }

    static boolean isLocalChange(int state) {
        return state == RecordState.CLIENT_ADD_WAITING || state == RecordState.CLIENT_REPLACE_WAITING
                || state == RecordState.CLIENT_DELETE_WAITING;
    }

    private static RecordStatus status(Rec rec, Luid luid, int[] keys) {
        RecordStatus status = new RecordStatus();
        status.luid = luid != null ? luid : new Luid(rec.luid);
        status.state = new RecordState();
        if (rec == null) {
            status.state.value = RecordState.NOTFOUND;
            status.propertyValues = new IndexedPropertyValue[0];
            return status;
        }
        status.state.value = rec.state;
        status.propertyValues = valuesOf(rec, keys);
        status.isRecordUpdated = isLocalChange(rec.state);
        status.isRemainderUpdated = rec.remainderUpdated;
        return status;
    }

    synchronized Result checkRecord(int storeId, Luid luid, int[] keys, RecordStatus out) {
        if (!isStore(storeId) || luid == null || out == null) {
            return result(Result.INVARGS);
        }
        RecordStatus status = status(log.store(storeId).get(luid.recordId), luid, keys);
        out.luid = status.luid;
        out.state = status.state;
        out.propertyValues = status.propertyValues;
        out.isRecordUpdated = status.isRecordUpdated;
        out.isRemainderUpdated = status.isRemainderUpdated;
        return result(Result.OK);
    }

    synchronized Result checkRecords(int storeId, Luid[] luids, int[] keys, RecordStatusVec out) {
        if (!isStore(storeId) || luids == null || out == null) {
            return result(Result.INVARGS);
        }
        RecordStatus[] statuses = new RecordStatus[luids.length];
        for (int i = 0; i < luids.length; i++) {
            Rec rec = luids[i] == null ? null : log.store(storeId).get(luids[i].recordId);
            statuses[i] = status(rec, luids[i] == null ? new Luid() : luids[i], keys);
        }
        out.value = statuses;
        return result(Result.OK);
    }

    synchronized Result checkRecordsByFilter(int storeId, PropertyRecordFilter filter, int[] keys,
            RecordStatusVec out) {
        if (!isStore(storeId) || out == null) {
            return result(Result.INVARGS);
        }
        List<RecordStatus> list = new ArrayList<RecordStatus>();
        for (Rec rec : log.store(storeId).values()) {
            if (matches(rec, filter)) {
                list.add(status(rec, null, keys));
            }
        }
        out.value = list.toArray(new RecordStatus[0]);
        return result(Result.OK);
    }

    /** counts[s] is the number of records in RecordState s. */
    synchronized Result checkDatastore(int storeId, PropertyRecordFilter filter, DatastoreStatus out) {
        if (!isStore(storeId) || out == null) {
            return result(Result.INVARGS);
        }
        int[] counts = new int[RecordState.RECHDR_COMPLETED + 1];
        boolean unsynced = false;
        for (Rec rec : log.store(storeId).values()) {
            if (matches(rec, filter)) {
                counts[rec.state]++;
                unsynced |= isLocalChange(rec.state);
            }
        }
        out.storeId = storeId;
        out.counts = counts;
        out.state = new DatastoreState();
        out.state.value = unsynced ? DatastoreState.UNSYNCED : DatastoreState.SYNCED;
        return result(Result.OK);
    }

    synchronized void getServerRecordUris(int storeId, Luid[] luids, ResultVec results, StringOptVec uris) {
        int n = luids == null ? 0 : luids.length;
        results.value = new Result[n];
        uris.value = new String[n];
        for (int i = 0; i < n; i++) {
            Rec rec = isStore(storeId) && luids[i] != null ? log.store(storeId).get(luids[i].recordId) : null;
            if (rec == null || rec.serverUri == null) {
                results.value[i] = result(Result.NOTFOUND);
            } else {
                results.value[i] = result(Result.OK);
                uris.value[i] = rec.serverUri;
            }
        }
    }

    synchronized Result getIndexedPropertyValueInfoVec(int storeId, Luid luid, int[] keys,
            IndexedPropertyValueInfoVec out) {
        Rec rec = isStore(storeId) && luid != null ? log.store(storeId).get(luid.recordId) : null;
        if (rec == null) {
            return result(Result.NOTFOUND);
        }
        IndexedPropertyValue[] values = valuesOf(rec, keys);
        IndexedPropertyValueInfo[] infos = new IndexedPropertyValueInfo[values.length];
        for (int i = 0; i < values.length; i++) {
            infos[i] = new IndexedPropertyValueInfo();
            infos[i].value = values[i];
            infos[i].updateFlag = rec.changed.contains(values[i].index)
                    || rec.state == RecordState.CLIENT_ADD_WAITING;
        }
        out.value = infos;
        return result(Result.OK);
    }

    // ---- filters

    /** A filter is an OR of AND groups; no filter, or no groups, matches every record. */
    boolean matches(Rec rec, PropertyRecordFilter filter) {
        if (filter == null || filter.propertyConditions == null || filter.propertyConditions.value == null
                || filter.propertyConditions.value.length == 0) {
            return true;
        }
        for (PropertyConditionVec group : filter.propertyConditions.value) {
            if (group != null && matchesAll(rec, group.value)) {
                return true;
            }
        }
        return false;
    }

    static boolean matchesAll(Rec rec, PropertyCondition[] conditions) {
        if (conditions == null) {
            return true;
        }
        for (PropertyCondition c : conditions) {
            if (c != null && !matches(rec, c)) {
                return false;
            }
        }
        return true;
    }

    static boolean matches(Rec rec, PropertyCondition c) {
        if (c.propertyIndex == DATA_TYPE_CONDITION) {
            return rec.dataTypeId == c.dataTypeId;
        }
        if (rec.dataTypeId != c.dataTypeId) {
            return false;
        }
        PropertyValue value = rec.values.get(c.propertyIndex);
        if (value == null || c.propertyValue == null || c.conditionOperator == null) {
            return false;
        }
        Integer cmp = Values.compare(value, c.propertyValue);
        if (cmp == null) {
            return c.conditionOperator.value == ConditionOperator.NE;
        }
        switch (c.conditionOperator.value) {
        case ConditionOperator.EQ:
            return cmp == 0;
        case ConditionOperator.NE:
            return cmp != 0;
        case ConditionOperator.LT:
            return cmp < 0;
        case ConditionOperator.LE:
            return cmp <= 0;
        case ConditionOperator.GT:
            return cmp > 0;
        case ConditionOperator.GE:
            return cmp >= 0;
        default:
            return false;
        }
    }
}
