/*
 * Describes a data type: a numeric id, a MIME type string and its property descriptors. The fields
 * are final, but the list is stored as given.
 */
package com.teltaria.android.pfscsdk.impl.data;

import java.util.List;

public final class DataTypeData{

	public final int id;
	public final String mimeType;
	public final List<PropertyDesc> descs;

	public DataTypeData(int id, String mimeType, List<PropertyDesc> descs) {
		this.id = id;
		this.mimeType = mimeType;
		this.descs = descs;
	}
}
