/*
 * Forwards acknowledgements for record-IO requests to native code. Each ack method passes the
 * handle from mWrench.pointer, the RequestToken and the response to a matching private native
 * method. It logs entry arguments and the Result through AndredLog when enabled and returns that
 * Result unchanged; none of these calls is timed.
 */
package com.teltaria.android.andred.jni;

import com.teltaria.android.andred.AndredLog;
import com.teltaria.android.andred.jni.data.AllocateRecordResponse;
import com.teltaria.android.andred.jni.data.ReadRecbodyResponse;
import com.teltaria.android.andred.jni.data.RemoveRecordResponse;
import com.teltaria.android.andred.jni.data.RequestToken;
import com.teltaria.android.andred.jni.data.ResolveCollisionResponse;
import com.teltaria.android.andred.jni.data.ResolveDuplicationResponse;
import com.teltaria.android.andred.jni.data.WriteRecbodyResponse;
import com.teltaria.android.andred.jni.data.WriteRechdrResponse;
import com.teltaria.android.andred.jni.enums.Result;

public class IRecordIOHandler {
	/**
	 * Holds the Wrench instead of its pointer, so every ack uses the pointer value current at call
	 * time.
	 */
	public IRecordIOHandler(Wrench wrench) {
		mWrench = wrench;
	}
	private Wrench mWrench;

	// --- ackRemoveRecords ---
	public Result ackRemoveRecords(RequestToken token,
			RemoveRecordResponse[] response) {
		// Skipping fin when disabled avoids building the timestamp, argument strings and stack
		// lookup for a line innner_v would drop.
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer, token, response);
		Result retval = _ackRemoveRecords(mWrench.pointer, token, response);
		if(AndredLog.isEnable())
			AndredLog.fout(retval);
		return retval;
	}

	private native Result _ackRemoveRecords(int pointer, RequestToken token,
			RemoveRecordResponse[] response);

	// --- ackAllocateRecords ---
	public Result ackAllocateRecords(RequestToken token,
			AllocateRecordResponse[] response) {
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer, token, response);
		Result retval = _ackAllocateRecords(mWrench.pointer, token, response);
		if(AndredLog.isEnable())
			AndredLog.fout(retval);
		return retval;
	}

	private native Result _ackAllocateRecords(int pointer, RequestToken token,
			AllocateRecordResponse[] response);

	// --- ackResolveDuplication ---
	public Result ackResolveDuplication(RequestToken token,
			ResolveDuplicationResponse response) {
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer, token, response);
		// Single-response acks differ from the batch ones only in passing one object instead of an
		// array.
		Result retval = _ackResolveDuplication(mWrench.pointer, token, response);
		if(AndredLog.isEnable())
			AndredLog.fout(retval);
		return retval;
	}

	private native Result _ackResolveDuplication(int pointer,
			RequestToken token, ResolveDuplicationResponse response);

	// --- ackResolveCollision ---
	public Result ackResolveCollision(RequestToken token,
			ResolveCollisionResponse response) {
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer, token, response);
		Result retval = _ackResolveCollision(mWrench.pointer, token, response);
		if(AndredLog.isEnable())
			AndredLog.fout(retval);
		return retval;
	}

	private native Result _ackResolveCollision(int pointer, RequestToken token,
			ResolveCollisionResponse response);

	// --- ackWriteRechdr ---
	public Result ackWriteRechdr(RequestToken token,
			WriteRechdrResponse response) {
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer, token, response);
		Result retval = _ackWriteRechdr(mWrench.pointer, token, response);
		if(AndredLog.isEnable())
			AndredLog.fout(retval);
		return retval;
	}

	private native Result _ackWriteRechdr(int pointer, RequestToken token,
			WriteRechdrResponse response);

	// --- ackWriteRecbody ---
	public Result ackWriteRecbody(RequestToken token,
			WriteRecbodyResponse response) {
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer, token, response);
		// No Result is mapped or checked in Java; the caller gets exactly what the native
		// counterpart returned.
		Result retval = _ackWriteRecbody(mWrench.pointer, token, response);
		if(AndredLog.isEnable())
			AndredLog.fout(retval);
		return retval;
	}

	private native Result _ackWriteRecbody(int pointer, RequestToken token,
			WriteRecbodyResponse response);

	// --- ackReadRecbody ---
	public Result ackReadRecbody(RequestToken token,
			ReadRecbodyResponse response) {
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer, token, response);
		Result retval = _ackReadRecbody(mWrench.pointer, token, response);
		if(AndredLog.isEnable())
			AndredLog.fout(retval);
		return retval;
	}

	private native Result _ackReadRecbody(int pointer, RequestToken token,
			ReadRecbodyResponse response);

	// --- ackRemoveAllRecords ---
	public Result ackRemoveAllRecords(RequestToken token, Result response) {
		// Here the response argument is itself a Result, so the entry log shows it as Result=...,
		// and the exit log shows the separate Result returned by the native call.
		if(AndredLog.isEnable())
			AndredLog.fin(mWrench.pointer, token, response);
		Result retval = _ackRemoveAllRecords(mWrench.pointer, token, response);
		if(AndredLog.isEnable())
			AndredLog.fout(retval);
		return retval;
	}

	private native Result _ackRemoveAllRecords(int pointer, RequestToken token,
			Result response);
}
