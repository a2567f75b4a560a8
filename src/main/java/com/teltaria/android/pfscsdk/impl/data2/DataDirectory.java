/*
 * Holds one directory path string; BaseDirectory nests one instance.
 */
package com.teltaria.android.pfscsdk.impl.data2;

public final class DataDirectory {
    public String path;
}
