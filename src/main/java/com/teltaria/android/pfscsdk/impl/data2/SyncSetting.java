package com.teltaria.android.pfscsdk.impl.data2;

import java.util.ArrayList;
import java.util.List;

/**
 * Root of the settings tree: engine and sync parameters, plus lists of data stores, types, resolve
 * policies, arrangements, sync modes and store views that name one another through id strings.
 */
public final class SyncSetting {
    public EngineParam engineParam;
    public SyncParam syncParam;
    public final List<DataStore> dataStores = new ArrayList<>();
    public final List<DataType> dataTypes = new ArrayList<>();
    public final List<ResolvePolicy> resolvePolicies = new ArrayList<>();
    /**
     * Entries are concrete ArrangementBase subtypes such as ArrangementGet, ArrangementPut or
     * ArrangementSearch.
     */
    public final List<ArrangementBase> arrangements = new ArrayList<>();
    public final List<SyncMode> syncModes = new ArrayList<>();
    public final List<StoreView> storeViews = new ArrayList<>();
    public ForceSuspendMode forceSuspendMode;
    public Boolean enabledGUVNSort;
    public FileIntegrityCheckPolicy fileIntegrityCheckPolicy;
}
