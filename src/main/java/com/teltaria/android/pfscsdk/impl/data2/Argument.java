/*
 * Abstract base for typed arguments, sharing id, text and a nullable disabled flag.
 */
package com.teltaria.android.pfscsdk.impl.data2;

public abstract class Argument {
    public String id;
    public String text;
    public Boolean disabled;
}
