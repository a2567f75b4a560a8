/*
 * Converts property values to and from JSON arrays of [type code, value], and a record's indexed
 * property map to and from a JSON object keyed by property name. Temporal properties and indexes
 * outside the type's declared properties are skipped. Dates travel as epoch milliseconds and
 * binary data as Base64. Decoding drops names the type does not declare and values whose type code
 * is unknown. A data type is found by linear search on its content type name.
 */
package pfsengine;

import com.teltaria.android.andred.jni.data.DataTypeInfo;
import com.teltaria.android.andred.jni.data.IndexedPropertyValue;
import com.teltaria.android.andred.jni.data.PropertyDesc;
import com.teltaria.android.andred.jni.data.PropertyValue;
import com.teltaria.android.andred.jni.enums.PropertyAttribute;
import com.teltaria.android.andred.jni.enums.PropertyType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Stand-in engine: the stand-in's own message format with the stand-in server. Messages are JSON;
 * a record's properties travel by name as [type, value], and temporal properties (such as the
 * local path of a file) stay on the device.
 */
final class Wire {

    private Wire() {
    }

    static boolean isTemporal(PropertyDesc desc) {
        return desc.attribute != null && desc.attribute.value == PropertyAttribute.TEMPORAL;
    }

    static JSONObject props(DataTypeInfo type, Map<Integer, PropertyValue> values) throws JSONException {
        JSONObject props = new JSONObject();
        for (Map.Entry<Integer, PropertyValue> e : values.entrySet()) {
            int index = e.getKey();
            if (index < 0 || index >= type.propertyDescs.length || isTemporal(type.propertyDescs[index])) {
                continue;
            }
            props.put(type.propertyDescs[index].name, value(e.getValue()));
        }
        return props;
    }

    static JSONArray value(PropertyValue v) throws JSONException {
        JSONArray out = new JSONArray();
        int t = v.type.value;
        out.put(t);
        switch (t) {
        case PropertyType.BOOL:
            out.put(v.boolValue);
            break;
        case PropertyType.INT:
            out.put(v.intValue);
            break;
        case PropertyType.FLOAT:
            out.put((double) v.floatValue);
            break;
        case PropertyType.STRING:
            out.put(v.stringValue == null ? JSONObject.NULL : v.stringValue);
            break;
        case PropertyType.STRING_ARRAY:
            JSONArray items = new JSONArray();
            if (v.stringArrayValue != null) {
                for (String s : v.stringArrayValue) {
                    items.put(s);
                }
            }
            out.put(items);
            break;
        case PropertyType.DATETIME:
            out.put(v.dateTimeValue == null ? 0L : v.dateTimeValue.getTime());
            break;
        case PropertyType.BINARY:
            out.put(v.binaryValue == null ? "" : Base64.getEncoder().encodeToString(v.binaryValue));
            break;
        case PropertyType.LONG:
            out.put(v.longValue);
            break;
        default:
            out.put(JSONObject.NULL);
            break;
        }
        return out;
    }

    static PropertyValue value(JSONArray in) throws JSONException {
        switch (in.getInt(0)) {
        case PropertyType.BOOL:
            return new PropertyValue(in.getBoolean(1));
        case PropertyType.INT:
            return new PropertyValue(in.getInt(1));
        case PropertyType.FLOAT:
            return new PropertyValue((float) in.getDouble(1));
        case PropertyType.STRING:
            return new PropertyValue(in.isNull(1) ? null : in.getString(1));
        case PropertyType.STRING_ARRAY:
            JSONArray items = in.getJSONArray(1);
            String[] strings = new String[items.length()];
            for (int i = 0; i < strings.length; i++) {
                strings[i] = items.getString(i);
            }
            return new PropertyValue(strings);
        case PropertyType.DATETIME:
            return new PropertyValue(new Date(in.getLong(1)));
        case PropertyType.BINARY:
            return new PropertyValue(Base64.getDecoder().decode(in.getString(1)));
        case PropertyType.LONG:
            return new PropertyValue(in.getLong(1));
        default:
            return null;
        }
    }

    /** The values of the properties the data type declares, by index; unknown names are left out. */
    static IndexedPropertyValue[] values(DataTypeInfo type, JSONObject props) throws JSONException {
        List<IndexedPropertyValue> list = new ArrayList<IndexedPropertyValue>();
        for (int i = 0; i < type.propertyDescs.length; i++) {
            String name = type.propertyDescs[i].name;
            if (!props.has(name) || isTemporal(type.propertyDescs[i])) {
                continue;
            }
            PropertyValue value = value(props.getJSONArray(name));
            if (value != null) {
                IndexedPropertyValue v = new IndexedPropertyValue();
                v.index = i;
                v.value = value;
                list.add(v);
            }
        }
        return list.toArray(new IndexedPropertyValue[0]);
    }

    /** The data type with this content type name, or -1. */
    static int dataType(DataTypeInfo[] types, String contentType) {
        for (int i = 0; i < types.length; i++) {
            if (types[i].contentTypeName.equals(contentType)) {
                return i;
            }
        }
        return -1;
    }

    static byte[] body(JSONObject record) throws JSONException {
        return record.has("body") ? Base64.getDecoder().decode(record.getString("body")) : null;
    }

    static String encode(byte[] body) {
        return Base64.getEncoder().encodeToString(body);
    }
}
