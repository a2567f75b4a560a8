/*
 * Bundles engine parameters, sync parameters and per-URI store data with a logging flag. Only the
 * SyncSetting field can change after construction.
 */
package com.teltaria.android.pfscsdk.impl.data;

import android.net.Uri;

import com.teltaria.android.pfscsdk.impl.data2.SyncSetting;

import java.util.Map;

public final class Setting {

	public final EngineParam engineParam;
	public final SyncParam syncParam;
	public final Map<Uri, StoreData> storeDataMap;
	public final boolean canLog;

	/**
	 * The constructor does not set it, so it stays null until assigned.
	 */
	public SyncSetting setting;

	public Setting(EngineParam engineParam, SyncParam syncParam,
			Map<Uri, StoreData> storeDataMap, boolean canLog) {
		this.engineParam = engineParam;
		this.syncParam = syncParam;
		this.storeDataMap = storeDataMap;
		this.canLog = canLog;
	}

	/**
	 * An empty nested class that shares its simple name with the top-level AuthType constants
	 * class.
	 */
	public static class AuthType {
	}
}
