/*
 * Describes a failed register on one record: target LUID, store ID, register type, failure reason,
 * change type and a record summary.
 */
package com.teltaria.android.andred.jni.data;

import com.teltaria.android.andred.jni.enums.FailedChangeType;
import com.teltaria.android.andred.jni.enums.FailedRegisterReason;
import com.teltaria.android.andred.jni.enums.RegisterType;

public class FailedRegisterInfo {
	
	public Luid targetLuid;
	
	public int storeId;
	
	public RegisterType registerType;
	
	public FailedRegisterReason failReason;
	
	public RecordSummary summary;
	
	public FailedChangeType changeType;
}
