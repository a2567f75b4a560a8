/*
 * Pairs an indexed property value with a flag marking it updated.
 */
package com.teltaria.android.andred.jni.data;

public class IndexedPropertyValueInfo {

	public IndexedPropertyValue value;
	
	public boolean updateFlag;
}
