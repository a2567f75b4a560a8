/*
 * Names one sync mode and holds its collision and duplication resolution settings, plus its list
 * of arrangements.
 */
package com.teltaria.android.pfscsdk.impl.data;

import java.util.List;

public final class SyncModeData	{

	/**
	 * Not final, unlike the other fields. StoreData reads it only once, when it picks its default
	 * mode.
	 */
	public boolean isDefault;
	public final String name;
	public final ResolveCollisionData resolveCollisionData;
	public final ResolveDuplicationData resolveDuplicationData;

	public final List<Arrangement> arrangements;

	public SyncModeData(boolean isDefault, String name,
		ResolveCollisionData resolveCollisionData,
		ResolveDuplicationData resolveDuplicationData,
		List<Arrangement> arrangements
	) {
		this.isDefault = isDefault;
		this.name = name;
		this.resolveCollisionData = resolveCollisionData;
		this.resolveDuplicationData = resolveDuplicationData;
		this.arrangements = arrangements;
	}
	
}
