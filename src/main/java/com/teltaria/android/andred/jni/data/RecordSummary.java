/*
 * Summarizes a record by LUID, data type, property values, size estimate and flags; the
 * constructor gives a non-null LUID and an empty array.
 */
package com.teltaria.android.andred.jni.data;

public class RecordSummary {

	public Luid luid;
	
	public int datatypeId;
	
	public IndexedPropertyValue[] propertyValues;
	
	public boolean instantTransmitting;
	
	public int estimatedSize;
	
	public boolean isRemainderUpdated;
	
	public RecordSummary() {
		
		luid = new Luid();
		
		propertyValues = new IndexedPropertyValue[0];
	}
}
