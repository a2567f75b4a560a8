/*
 * Result of a collision resolution: the chosen ResolveCollisionType, whether to merge by summary,
 * and source and target Luids.
 */
package com.teltaria.android.andred.jni.data;

import com.teltaria.android.andred.jni.enums.ResolveCollisionType;
import com.teltaria.android.andred.jni.enums.Result;

public class ResolveCollisionResponse
{
	public Result result;
	public ResolveCollisionType type;
	public boolean useSummaryMerge;
	public Luid sourceLuid;
	public Luid targetLuid;
	/**
	 * Boxed Boolean, so unlike useSummaryMerge it can also be null as well as true or false.
	 */
	public Boolean hasRemainder;
}
