/*
 * Describes a data type; the constructor makes propertyDescs an empty array, while fieldFilters
 * starts null.
 */
package com.teltaria.android.andred.jni.data;

public class DataTypeInfo {
	
	public int dataTypeId;
	
	public String contentTypeName;
	
	public PropertyDesc[] propertyDescs;
	
	public DataTypeInfo() {
		propertyDescs = new PropertyDesc[0];
	}

	public FieldFilter[] fieldFilters;
}
