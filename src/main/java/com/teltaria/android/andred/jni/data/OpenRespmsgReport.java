/*
 * Gives a store's total object count, with total size as a long.
 */
package com.teltaria.android.andred.jni.data;

public class OpenRespmsgReport {

	public int storeId;

	public int totalObjCount;

	public long totalObjSize;
}
