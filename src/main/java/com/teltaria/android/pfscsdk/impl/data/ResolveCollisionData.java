/*
 * Collision-resolution settings fixed at construction: a summary-merge flag, a default resolution
 * type, and separate types for three combinations of server and client replace or delete.
 */
package com.teltaria.android.pfscsdk.impl.data;

public final class ResolveCollisionData {

	public final boolean useSummaryMerge;
	public final int defaultResolveCollisionType;
	public final int serverRepClientRep;
	public final int serverDelClientRep;
	public final int serverRepClientDel;


	public ResolveCollisionData(boolean useSummaryMerge,
			int defaultResolveCollisionType,
			int serverRepClientRep, int serverDelClientRep,	int serverRepClientDel) {
		this.useSummaryMerge = useSummaryMerge;
		this.defaultResolveCollisionType = defaultResolveCollisionType;
		this.serverRepClientRep = serverRepClientRep;
		this.serverDelClientRep = serverDelClientRep;
		this.serverRepClientDel = serverRepClientDel;
	}
}
