/*
 * An arrangement of the DATA2 kind that pairs an arrangement base object with a reference, both
 * fixed at construction. The constructor stores both as passed, with no null checks.
 */
package com.teltaria.android.pfscsdk.impl.data;

import com.teltaria.android.pfscsdk.impl.data2.ArrangementBase;
import com.teltaria.android.pfscsdk.impl.data2.ArrangementRef;

public final class Data2Arrangement implements Arrangement {

	public final ArrangementBase arrangement;
	public final ArrangementRef ref;

	public Data2Arrangement(ArrangementBase arrangement, ArrangementRef ref) {
		this.arrangement = arrangement;
		this.ref = ref;
	}

	@Override
	public int getArrangementType() {
		return ArrangementType.DATA2;
	}
}
