package com.teltaria.android.pfscsdk.impl.data;

/**
 * Integer codes 0 to 3 for arrangement modes, in minimal and maximal variants.
 */
public class ArrangementMode {
	public static final int MINIMAL			= 0;
	public static final int MINIMAL_RECHDR	= 1;
	public static final int MAXIMAL			= 2;
	public static final int MAXIMAL_RECHDR	= 3;
}
