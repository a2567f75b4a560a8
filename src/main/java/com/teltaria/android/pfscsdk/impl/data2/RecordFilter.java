package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Named filter holding its conditions in an EvalConditionsList, null until assigned.
 */
public final class RecordFilter {
    public String name;
    public EvalConditionsList evalConditionsList;
}
