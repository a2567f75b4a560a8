/*
 * An arrangement that holds no data and always reports the AUTH type code.
 */
package com.teltaria.android.pfscsdk.impl.data;

public final class AuthArrangement implements Arrangement {

	@Override
	public int getArrangementType() {
		return ArrangementType.AUTH;
	}
}
