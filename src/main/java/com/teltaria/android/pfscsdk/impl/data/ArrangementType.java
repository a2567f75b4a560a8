package com.teltaria.android.pfscsdk.impl.data;

/**
 * Integer type codes that the Arrangement implementations return: search, auth and data2.
 */
public class ArrangementType {
	public static final int SEARCH	= 0;
	public static final int AUTH	= 1;
	public static final int DATA2	= 2;
}
