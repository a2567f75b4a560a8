/*
 * Holds an int property-type code as a Serializable value, and the constants are the codes value
 * is meant to take.
 */
package com.teltaria.android.andred.jni.enums;

import java.io.Serializable;

public class PropertyType implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized instances readable across class changes that leave
	 * the fields compatible.
	 */
	private static final long serialVersionUID = 1L;

	public int value;

    public PropertyType() {}

    public PropertyType(int value) {
        this.value = value;
    }

	/**
	 * INVALID is 0, the value the no-argument constructor leaves in place.
	 */
	public static final int INVALID      = 0;
	public static final int BOOL         = 1;
	public static final int INT          = 2;
	public static final int FLOAT        = 3;
	public static final int STRING       = 4;
	public static final int STRING_ARRAY = 5;
	public static final int DATETIME     = 6;
	public static final int BINARY       = 7;
	public static final int LONG         = 8;

}
