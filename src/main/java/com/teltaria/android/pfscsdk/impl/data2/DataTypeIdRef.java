/*
 * Wraps one text string; conditions, record view references and data stores use it to name a data
 * type.
 */
package com.teltaria.android.pfscsdk.impl.data2;

public final class DataTypeIdRef {
    public String text;
}
