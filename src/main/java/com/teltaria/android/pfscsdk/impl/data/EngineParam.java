/*
 * Groups the engine settings fixed at construction: device id and name, character set, data and
 * log directories, and the record I/O acknowledgement timeout.
 */
package com.teltaria.android.pfscsdk.impl.data;

import java.io.File;

public final class EngineParam {

	public final String deviceId;
	public final String deviceName;
	public final String charset;
	public final File dataDir;
	public final File logDir;

	/**
	 * A boxed Integer, so it can be null, unlike the int timeouts held in SyncParam.
	 */
	public final Integer recordIOAckTimeout;

	public EngineParam(String deviceId, String deviceName, String charset,
			File dataDir, File logDir, Integer recordIOAckTimeout) {
		this.deviceId = deviceId;
		this.deviceName = deviceName;
		this.charset = charset;
		this.dataDir = dataDir;
		this.logDir = logDir;

		this.recordIOAckTimeout = recordIOAckTimeout;
	}
}
