package com.teltaria.android.pfscsdk.impl.pendeddatabase;

import android.content.ContentValues;

/**
 * The class to manage the SQLIte Table.
 * @param <T> Type of instance to be managed.
 */
/*package*/interface PropertyDatabase<T> {
    /**
     * Insert a property value, or update it if it already exists.
     * @param datastoreId Datastore ID.
     * @param id Record ID.
     * @param key Property key.
     * @param value Property value.
     * @return "true" on success.
     */
    boolean insertOrUpdate(int datastoreId, String id, String key, T value);
    /**
     * Delete all properties of a record.
     * @param datastoreId Datastore ID.
     * @param id Record ID.
     * @return "true" on success.
     */
    boolean deleteAll(int datastoreId, String id);
    /**
     * Read all properties of a record.
     * @param datastoreId Datastore ID.
     * @param id Record ID.
     * @param outPropertiesArray Output to store the properties.
     * @return "true" on success.
     */
    boolean getValues(int datastoreId, String id, ContentValues outPropertiesArray);
    /**
     * Check whether a record has properties.
     * @param datastoreId Datastore ID.
     * @param id Record ID.
     * @return "true" if a value exists.
     */
    boolean hasValue(int datastoreId, String id);
    /**
     * Delete all properties of a datastore.
     * @param datastoreId Datastore ID.
     * @return "true" on success.
     */
    boolean deleteAllByDatastoreId(int datastoreId);
    /**
     * Reset table data.
     * @return "true" on success.
     */
    boolean resetData();
}
