package com.teltaria.android.pfscsdk.impl.data2;

import java.util.ArrayList;

/**
 * Named sort range with two separate condition lists, both final and initially empty, plus holders
 * for sort orders, maximum records and pivot offset.
 */
public final class SortListRange {
    public String name;
    public final ArrayList<EvalCondition> evalConditions = new ArrayList<>();
    public final ArrayList<EvalCondition> evalConditions2 = new ArrayList<>();
    public SortOrders sortOrders;
    public MaxRecords maxRecords;
    public PivotOffset pivotOffset;
}
