/*
 * Abstract condition base: argument or data-type reference, property name, operator string and
 * text.
 */
package com.teltaria.android.pfscsdk.impl.data2;

public abstract class EvalCondition {
    public String argumentIdRef;
    public DataTypeIdRef dataTypeIdRef;
    public String name;
    public String operator;
    public String text;
}
