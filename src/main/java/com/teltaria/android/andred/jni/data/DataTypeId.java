/*
 * Wraps one int data type ID; the constructor sets it.
 */
package com.teltaria.android.andred.jni.data;

public class DataTypeId {
	
	public int value;
	
	public DataTypeId(int v) {
		value = v;
	}

}
