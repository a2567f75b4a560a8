/*
 * Describes one property by pairing pfsName with appName, along with a value type code and an
 * attribute code drawn from the constants declared here.
 */
package com.teltaria.android.pfscsdk.impl.data;

public final class PropertyDesc {

	//
	// type
	//
	public static final int INVALID			= 0;
	public static final int BOOL			= 1;
	public static final int INT				= 2;
	public static final int FLOAT			= 3;
	public static final int STRING			= 4;
	public static final int STRING_ARRAY	= 5;
	public static final int DATETIME		= 6;
	public static final int FILEPATH		= 7;
	public static final int BINARY			= 8;
	public static final int LONG			= 9;

	//
	// attribute
	//
	public static final int MERGE_SORT_FILTER_KEY	= 0;
	public static final int SORT_FILTER_KEY			= 1;
	public static final int KEY						= 2;
	public static final int NONE					= 3;
	public static final int BODY					= 4;
	public static final int TEMPORAL				= 5;

	/* ----- params ----- */

	public final String pfsName;
	/**
	 * One of the type constants, INVALID through LONG. The constructor does not check the range.
	 */
	public final int type;
	/**
	 * Attribute codes 0 to 5 overlap the type codes 0 to 9, so swapping the constructor's int
	 * arguments would go unnoticed.
	 */
	public final int attribute;
	public final String appName;

	public PropertyDesc(String pfsName, int type, int attribute,
			String appName) {
		this.pfsName = pfsName;
		this.type = type;
		this.attribute = attribute;
		this.appName = appName;
	}
}
