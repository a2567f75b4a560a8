/*
 * Duplication-resolution settings fixed at construction: whether summary merge is used, and a
 * single resolution type code.
 */
package com.teltaria.android.pfscsdk.impl.data;

public final class ResolveDuplicationData{

	public final boolean useSummaryMerge;
	public final int resolveDuplicationType;

	public ResolveDuplicationData(boolean useSummaryMerge,
			int resolveDuplicationType) {
		this.useSummaryMerge = useSummaryMerge;
		this.resolveDuplicationType = resolveDuplicationType;
	}

}
