/*
 * Describes a datastore; maxObjSize is an Integer, so it may be null.
 */
package com.teltaria.android.andred.jni.data;

public class DatastoreInfo {

	public int storeId;
	
	public String clientStorePath;
	
	public String serverStorePath;
	
	public Integer maxObjSize;
	
	public int[] dataTypeIds;
}
