/*
 * Describes one data store by id, linking server and client store settings, record and
 * pended-record directories, change-log permissions, notification settings, a default
 * resolve-policy id string and bulk-update settings.
 */
package com.teltaria.android.pfscsdk.impl.data2;

import java.util.ArrayList;
import java.util.List;

public final class DataStore {
    public String id;
    public ServerDataStore serverDataStore;
    public ClientDataStore clientDataStore;
    public RecordDirectory recordDirectory;
    public ChangeLogPermission changeLogPermission;
    public NotifyRecordStatus notifyRecordStatus;
    public NotifyRecordProgress notifyRecordProgress;
    public String defaultResolvePolicyIdRef;
    public UseBulkUpdate useBulkUpdate;
    public PendedRecordDirectory pendedRecordDirectory;
    /**
     * Both lists are final and created empty, so they are never null and are filled by adding
     * entries.
     */
    public final List<DataTypeIdRef> dataTypeIdRefs = new ArrayList<>();
    public final List<AnchorStore> anchorStores = new ArrayList<>();
}
