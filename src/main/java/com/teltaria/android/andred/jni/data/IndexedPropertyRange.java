/*
 * Bounds a property, chosen by index, between two values, with a sort direction and data type; it
 * is serializable under a fixed version ID.
 */
package com.teltaria.android.andred.jni.data;

import com.teltaria.android.andred.jni.enums.SortDirection;

import java.io.Serializable;

public class IndexedPropertyRange implements Serializable{

	private static final long serialVersionUID = -4252988818282809116L;

	public int index;
	
	public PropertyValue lowerValue;

	public PropertyValue upperValue;
	
	public SortDirection direction;
	
	public int dataTypeId;
	
	public String toString(){
		
		String retStr = "";
		
		// Only the index and the two bounds are printed; a null bound shows as "null".
		retStr = String.format("index:%d\nlowerValue:%s\nupperValue:%s\n", index, lowerValue, upperValue);
		
		return retStr;
	}
}
