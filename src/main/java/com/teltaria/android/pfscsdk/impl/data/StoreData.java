/*
 * Describes one sync store: its id, URI, record directory, client and server store paths, optional
 * maximum object size, data type and named sync modes. The constructor also picks the default sync
 * mode out of the map.
 */
package com.teltaria.android.pfscsdk.impl.data;

import android.net.Uri;

import java.io.File;
import java.util.Map;

public final class StoreData {

	public final int id;
	public final Uri storeUri;
	public final File recordDirectoryPath;
	public final String clientStorePath;
	public final String serverStorePath;
	/**
	 * Boxed, so it can be null here, unlike the int maxObjSize in SyncParam.
	 */
	public final Integer maxObjSize;

	public final DataTypeData dataTypeData;

	public final SyncModeData defaultSyncModeData;
	public final Map<String, SyncModeData> syncModeMap;

	public StoreData(int id, Uri storeUri, File recordDirectoryPath, String clientStorePath, String serverStorePath, Integer maxObjSize,
						DataTypeData dataTypeData,
						Map<String, SyncModeData> syncModeMap) {
		this.id = id;
		this.storeUri = storeUri;
		this.recordDirectoryPath = recordDirectoryPath;
		this.clientStorePath = clientStorePath;
		this.serverStorePath = serverStorePath;
        this.maxObjSize = maxObjSize;

		this.dataTypeData = dataTypeData;

		// Takes the first non-null map value with isDefault set. With a null map or no flagged
		// entry the default stays null, and when several are flagged the map's iteration order
		// decides which one wins.
		SyncModeData tmpDefaultSyncModeData = null;
		if(syncModeMap != null){
			for(SyncModeData data: syncModeMap.values()){
				if((data != null) && (data.isDefault)){
					tmpDefaultSyncModeData = data;
					break;
				}
			}
		}
		// Computed once, so setting isDefault on a mode later does not change this field.
		this.defaultSyncModeData = tmpDefaultSyncModeData;
		this.syncModeMap = syncModeMap;

	}
}
