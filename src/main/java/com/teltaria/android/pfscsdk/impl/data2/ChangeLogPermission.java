/*
 * Three nullable Boolean flags for add, replace and delete, null until assigned.
 */
package com.teltaria.android.pfscsdk.impl.data2;

public final class ChangeLogPermission {
    public Boolean add;
    public Boolean replace;
    public Boolean delete;
}
