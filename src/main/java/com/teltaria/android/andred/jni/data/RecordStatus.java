/*
 * Reports a record's LUID, state, indexed property values and two update flags, and prints them
 * all as multi-line text.
 */
package com.teltaria.android.andred.jni.data;

import com.teltaria.android.andred.jni.enums.RecordState;

public class RecordStatus {

	public Luid luid;
	
	public RecordState state;
	
	public IndexedPropertyValue[] propertyValues;
	
	public boolean isRecordUpdated;
	
	public boolean isRemainderUpdated;
	
	public String toString(){
		
		String ret = "";
		
		String propertyValuesStr = "";
		
		// propertyValues, luid and state must be non-null here; each value's text already ends in
		// a newline.
		for(IndexedPropertyValue value : propertyValues){
			
			propertyValuesStr += value.toString();
		}
		
		ret = String.format("luid:%s\nstate:%d\npropertyValues:%s\nisRecordUpdated:%s\nisRemainderUpdated:%s\n", 
				luid.toString(), state.value, propertyValuesStr, isRecordUpdated, isRemainderUpdated);
			
		return ret;
	}
}
