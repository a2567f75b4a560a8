package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Pairs a server name string with its URL string.
 */
public final class Server {
    public String name;
    public String url;
}
