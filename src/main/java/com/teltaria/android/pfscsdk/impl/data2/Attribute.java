/*
 * Lists the six attribute constants a Property can hold in its attribute field.
 */
package com.teltaria.android.pfscsdk.impl.data2;

public enum Attribute {
    MERGE_SORT_FILTER_KEY, SORT_FILTER_KEY, KEY, NONE, BODY, TEMPORAL,
}
