/*
 * Result of a duplication resolution: the chosen ResolveDuplicationType, whether to merge by
 * summary, and source and target Luids.
 */
package com.teltaria.android.andred.jni.data;

import com.teltaria.android.andred.jni.enums.ResolveDuplicationType;
import com.teltaria.android.andred.jni.enums.Result;

public class ResolveDuplicationResponse
{
    public Result result;
    public ResolveDuplicationType type;
    public boolean useSummaryMerge;
    public Luid sourceLuid;
    public Luid targetLuid;
}
