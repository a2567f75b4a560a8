/*
 * Wraps an array of indexed property values with update flags.
 */
package com.teltaria.android.andred.jni.data;

public class IndexedPropertyValueInfoVec {

	public IndexedPropertyValueInfo[] value;
}
