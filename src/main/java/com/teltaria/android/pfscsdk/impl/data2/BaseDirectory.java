/*
 * Groups a base path string with nested data and record directory settings.
 */
package com.teltaria.android.pfscsdk.impl.data2;

public final class BaseDirectory {
    public String path;
    public DataDirectory dataDirectory;
    public RecordDirectory recordDirectory;
}
