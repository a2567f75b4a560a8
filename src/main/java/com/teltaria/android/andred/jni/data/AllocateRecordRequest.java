package com.teltaria.android.andred.jni.data;

/**
 * Plain holder with public fields and no logic; each field stays zero or null until assigned.
 */
public class AllocateRecordRequest {

	/**
	 * ID of the datastore to which the record will be added
	 */
	public int storeId;
	
	/**
	 * ID of the data type of the new record
	 */
	public int dataTypeId;
	
	/**
	 * (possibly provisional) LUID (Locally Unique ID) of the record to be allocated
	 */
	public Luid luid;
	
	/**
	 * Estimated object size of the new record
	 */
	public int estimatedSize;
	
	/**
	 * The values used to merge new record with existing decoupled record which has a duplicated value. Optional.
	 */
	public PropertyValue[] mergeKeyValues;
}
