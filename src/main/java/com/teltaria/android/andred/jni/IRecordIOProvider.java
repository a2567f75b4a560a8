/*
 * Declares the record operations that an implementer supplies: removing, allocating and resolving
 * duplication or collision, plus writing record headers and bodies and reading bodies. Each method
 * returns a Result. Every method except catchRejectedRecord takes a RequestToken first, so each
 * call can be matched to the request it serves.
 */
package com.teltaria.android.andred.jni;

import com.teltaria.android.andred.jni.data.AllocateRecordRequest;
import com.teltaria.android.andred.jni.data.Luid;
import com.teltaria.android.andred.jni.data.ReadRecbodyRequest;
import com.teltaria.android.andred.jni.data.RemoveRecordRequest;
import com.teltaria.android.andred.jni.data.RequestToken;
import com.teltaria.android.andred.jni.data.ResolveCollisionRequest;
import com.teltaria.android.andred.jni.data.ResolveDuplicationRequest;
import com.teltaria.android.andred.jni.data.WriteRecbodyRequest;
import com.teltaria.android.andred.jni.data.WriteRechdrRequest;
import com.teltaria.android.andred.jni.enums.RecordState;
import com.teltaria.android.andred.jni.enums.RejectedReason;
import com.teltaria.android.andred.jni.enums.Result;

public interface IRecordIOProvider {
	/**
	 * Batch removal takes a pivoter int together with an array of per-record requests.
	 * removeAllRecords takes the same pivoter with no request list.
	 */
	Result removeRecords(RequestToken requestToken, int pivoter, 
			RemoveRecordRequest[] removeRecordRequestVector);
	Result allocateRecords(RequestToken requestToken, 
			AllocateRecordRequest[] allocateRecordRequestVector);
	Result resolveDuplication(RequestToken requestToken, 
			ResolveDuplicationRequest resolveDuplicationRequest);
	Result resolveCollision(RequestToken requestToken, 
			ResolveCollisionRequest resolveCollisionRequest);
	Result writeRechdr(RequestToken requestToken, WriteRechdrRequest writeRechdrRequest);
	Result writeRecbody(RequestToken requestToken, WriteRecbodyRequest writeRecbodyRequest);
	Result readRecbody(RequestToken requestToken, ReadRecbodyRequest readRecbodyRequest);
	Result removeAllRecords(RequestToken requestToken, int pivoter);
	/**
	 * Unlike the other methods, this one takes no RequestToken; it identifies the record by
	 * pivoter and Luid instead. Here final only stops the implementation from reassigning these
	 * parameters.
	 */
	Result catchRejectedRecord(int pivoter, final Luid luid, final RejectedReason rejectedReason, 
			final RecordState recordState);
}
