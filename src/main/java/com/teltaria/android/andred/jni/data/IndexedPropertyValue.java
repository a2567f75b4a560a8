/*
 * Pairs a property index with its value; toString requires a non-null value.
 */
package com.teltaria.android.andred.jni.data;

public class IndexedPropertyValue {

	public int index;
	
	public PropertyValue value;
	
	public String toString(){		
		
		return String.format("index:%d\nvalue:%s\n", index, value.toString());
	}
}
