/*
 * Holds one datastore's ID, its state and an int count array.
 */
package com.teltaria.android.andred.jni.data;

import com.teltaria.android.andred.jni.enums.DatastoreState;

public class DatastoreStatus {
	
	public int storeId;
	
	public DatastoreState state;
	
	public int[] counts;

}
