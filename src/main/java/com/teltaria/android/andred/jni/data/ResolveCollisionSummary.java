/*
 * Records a ResolveCollisionType, source and target Luids, and the RecordSummary of the replaced
 * record.
 */
package com.teltaria.android.andred.jni.data;

import com.teltaria.android.andred.jni.enums.ResolveCollisionType;

public class ResolveCollisionSummary
{
    public ResolveCollisionType  type;
    public Luid                  sourceLuid;
    public Luid                  targetLuid;
    public RecordSummary         replacedRecordSummary;
}
