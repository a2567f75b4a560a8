package com.teltaria.android.pfscsdk.impl.data2;

import java.util.ArrayList;

/**
 * Store view by id, tied to a data store id string, with an optional filter and sort range and a
 * record view list that starts empty.
 */
public final class StoreView {
    public String id;
    public String dataStoreIdRef;
    public RecordFilter recordFilter;
    public SortListRange sortListRange;
    public final ArrayList<RecViewRef> recViewRefs = new ArrayList<>();
}
