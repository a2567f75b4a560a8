/*
 * Wraps an array of record statuses as one object.
 */
package com.teltaria.android.andred.jni.data;

public class RecordStatusVec {

	public RecordStatus[] value;
}
