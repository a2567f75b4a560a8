/*
 * Records a ResolveDuplicationType, source and target Luids, and the RecordSummary of the replaced
 * record, mirroring the collision summary.
 */
package com.teltaria.android.andred.jni.data;

import com.teltaria.android.andred.jni.enums.ResolveDuplicationType;

public class ResolveDuplicationSummary
{
    public ResolveDuplicationType  type;
    public Luid                    sourceLuid;
    public Luid                    targetLuid;
    public RecordSummary           replacedRecordSummary;
}
