/*
 * Pairs a client identifier string with a name string, both nullable.
 */
package com.teltaria.android.pfscsdk.impl.data2;

public final class Client {
    public String clientId;
    public String name;
}
