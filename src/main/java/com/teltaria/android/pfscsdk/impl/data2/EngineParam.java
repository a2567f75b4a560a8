/*
 * Engine settings: client, base directory, charset string and nullable client timeout.
 */
package com.teltaria.android.pfscsdk.impl.data2;

public final class EngineParam {
    public Client client;
    public BaseDirectory baseDirectory;
    public String charset;
    public Integer clientTimeout;
}
