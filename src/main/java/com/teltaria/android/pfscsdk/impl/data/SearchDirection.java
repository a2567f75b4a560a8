/*
 * Integer codes for search direction: two-way, or one-way from the client or from the server.
 */
package com.teltaria.android.pfscsdk.impl.data;

public class SearchDirection {
    public static final int TWOWAY = 0;
    public static final int ONEWAY_FROM_CLIENT = 1;
    public static final int ONEWAY_FROM_SERVER = 2;
}
