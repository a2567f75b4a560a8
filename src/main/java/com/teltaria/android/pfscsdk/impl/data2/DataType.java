/*
 * Describes a data type by id and content type, with a default-serialize flag and property and
 * record-view lists that start empty.
 */
package com.teltaria.android.pfscsdk.impl.data2;

import java.util.ArrayList;
import java.util.List;

public final class DataType {
    public String id;
    public String contentType;
    public Boolean useDefaultSerialize;
    public final List<Property> properties = new ArrayList<>();
    public final List<RecView> recViews = new ArrayList<>();
}
