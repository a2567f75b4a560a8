/*
 * Integer codes for result item ordering: none, or GUVN ascending.
 */
package com.teltaria.android.pfscsdk.impl.data;

public class ResultsItemSortOrder {
	public static final int NONE = 0;
	public static final int GUVN_ASCENDING = 1;
}
