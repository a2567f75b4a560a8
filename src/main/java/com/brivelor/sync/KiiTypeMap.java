package com.brivelor.sync;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * KiiTypeMap stores all the mapping from mimetype to KiiType
 * It provides singleton instance of the map.
 */
class KiiTypeMap {
    /**
     * Created eagerly, so getInstance never returns null and needs no locking.
     */
    private static KiiTypeMap mKiiTypeMap = new KiiTypeMap();
    /**
     * Concurrent map so put and lookups can run from any thread.
     */
    private Map<String, String> mMap = new ConcurrentHashMap<String, String>();

    private KiiTypeMap() {

    }

    public static KiiTypeMap getInstance() {
        return mKiiTypeMap;
    }

    public void put(String mimeType, String kiiType) {
        mMap.put(mimeType, kiiType);
    }

    public String getKiiTypeByMimeType(String mimeType) {
        return mMap.get(mimeType);
    }
}
