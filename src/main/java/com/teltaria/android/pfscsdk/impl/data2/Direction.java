/*
 * Three direction constants: two-way, one-way from client, or one-way from server.
 */
package com.teltaria.android.pfscsdk.impl.data2;

public enum Direction {
    TWOWAY, ONEWAY_FROM_CLIENT, ONEWAY_FROM_SERVER,
}
