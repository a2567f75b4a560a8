/*
 * Sync connection settings and message limits fixed at construction: server URL and name,
 * authentication type code, transport and server timeouts, maximum message size, per-message caps
 * on add, replace and delete commands, and maximum object size.
 */
package com.teltaria.android.pfscsdk.impl.data;

public final class SyncParam {

	public final String url;
	public final String serverName;
	public final int authType;
	public final int transportTimeout;
	public final int serverTimeout;
	public final int maxMsgSize;

	public final int maxAddCmdPerMsg;
	public final int maxReplaceCmdPerMsg;
	public final int maxDeleteCmdPerMsg;
	/**
	 * A plain int here, while StoreData holds a nullable Integer of the same name.
	 */
	public final int maxObjSize;

	public SyncParam(String url, String serverName, int authType,
			int transportTimeout, int serverTimeout, int maxMsgSize,
			int maxAddCmdPerMsg, int maxReplaceCmdPerMsg, int maxDeleteCmdPerMsg, int maxObjSize) {
		this.url = url;
		this.serverName = serverName;
		this.authType = authType;
		this.transportTimeout = transportTimeout;
		this.serverTimeout = serverTimeout;
		this.maxMsgSize = maxMsgSize;

		this.maxAddCmdPerMsg = maxAddCmdPerMsg;
		this.maxReplaceCmdPerMsg = maxReplaceCmdPerMsg;
		this.maxDeleteCmdPerMsg = maxDeleteCmdPerMsg;
		this.maxObjSize = maxObjSize;
	}
}
