/*
 * Wraps a sort direction, ASCENDING as 0 or DESCENDING as 1, and is passed by Java serialization.
 * The no-argument constructor leaves 0, ASCENDING.
 */
package com.teltaria.android.andred.jni.enums;

import java.io.Serializable;

public class SortDirection implements Serializable {
	
	/**
	 * Changing this number makes previously serialized objects fail to deserialize.
	 */
	private static final long serialVersionUID = 4299419225006715620L;

	public int value;
	
    public SortDirection() {}
    
    public SortDirection(int value) {
        this.value = value;
    }
	
	public static final int ASCENDING           = 0;
	public static final int DESCENDING          = 1;
	
}
