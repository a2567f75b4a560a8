/*
 * Pairs an array of arrangement progress states with a request-command count.
 */
package com.teltaria.android.andred.jni.data;

import com.teltaria.android.andred.jni.enums.ArrangementProgressState;

public class CloseReqmsgReport {

	public ArrangementProgressState[] arrangementProgressStates;
	public ReqcmdCount reqcmdCount;
}
