/*
 * Collects the states, response-command count, nonce, sent records, sync anchors and sort ranges
 * that close a response message, and supports Java serialization.
 */
package com.teltaria.android.andred.jni.data;

import com.teltaria.android.andred.jni.enums.ArrangementProgressState;

import java.io.Serializable;

public class CloseRespmsgReport implements Serializable{

	/**
	 * The fixed ID keeps serialized forms readable across compatible edits.
	 */
	private static final long serialVersionUID = 1926492194155544828L;

	public ArrangementProgressState[] arrangementProgressStates;
	public RespcmdCount respcmdCount;
	public NextNonceId nonceId;
	public SentRecords[] sentRecords;
	public SyncAnchor[] anchors;
	public IndexedPropertyRange[][] overallSortListRanges;
	public SortListInfo sortListInfo;
}
