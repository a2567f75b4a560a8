/*
 * Lets each arrangement kind report its integer type code through one method.
 */
package com.teltaria.android.pfscsdk.impl.data;

public interface Arrangement {
	public int getArrangementType();
}
