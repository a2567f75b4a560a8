package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Abstract property base: a name and an Attribute constant, either possibly null.
 */
public abstract class Property {
    public String name;
    public Attribute attribute;
}
