/*
 * Orders two property values of the same type and fills a value with the lowest or highest bound
 * of a type. String arrays and binary data only test equality, giving 1 for any difference. For
 * string arrays, binary data and unknown types, setBound sets the type but no value.
 */
package pfsengine;

import com.teltaria.android.andred.jni.data.PropertyValue;
import com.teltaria.android.andred.jni.enums.PropertyType;

import java.util.Arrays;
import java.util.Date;

/**
 * Stand-in engine: typed property values, compared and bounded as the engine does.
 */
final class Values {

    private Values() {
    }

    /** Compares two values of the same type; null when the types differ or have no order. */
    static Integer compare(PropertyValue a, PropertyValue b) {
        if (a.type == null || b.type == null || a.type.value != b.type.value) {
            return null;
        }
        switch (a.type.value) {
        case PropertyType.BOOL:
            return Boolean.compare(a.boolValue, b.boolValue);
        case PropertyType.INT:
            return Integer.compare(a.intValue, b.intValue);
        case PropertyType.FLOAT:
            return Float.compare(a.floatValue, b.floatValue);
        case PropertyType.STRING:
            return compareStrings(a.stringValue, b.stringValue);
        case PropertyType.STRING_ARRAY:
            return Arrays.equals(a.stringArrayValue, b.stringArrayValue) ? 0 : 1;
        case PropertyType.DATETIME:
            return a.dateTimeValue == null || b.dateTimeValue == null ? null
                    : a.dateTimeValue.compareTo(b.dateTimeValue);
        case PropertyType.BINARY:
            return Arrays.equals(a.binaryValue, b.binaryValue) ? 0 : 1;
        case PropertyType.LONG:
            return Long.compare(a.longValue, b.longValue);
        default:
            return null;
        }
    }

    private static Integer compareStrings(String a, String b) {
        if (a == null || b == null) {
            return a == b ? 0 : null;
        }
        return Integer.signum(a.compareTo(b));
    }

    /** Gives value the type and the smallest (max false) or largest (max true) value of that type. */
    static void setBound(PropertyType type, PropertyValue value, boolean max) {
        int t = type == null ? 0 : type.value;
        value.type = new PropertyType(t);
        switch (t) {
        case PropertyType.BOOL:
            value.boolValue = max;
            break;
        case PropertyType.INT:
            value.intValue = max ? Integer.MAX_VALUE : Integer.MIN_VALUE;
            break;
        case PropertyType.FLOAT:
            value.floatValue = max ? Float.MAX_VALUE : -Float.MAX_VALUE;
            break;
        case PropertyType.STRING:
            value.stringValue = max ? "\uFFFF" : "";
            break;
        case PropertyType.DATETIME:
            value.dateTimeValue = new Date(max ? Long.MAX_VALUE : 0L);
            break;
        case PropertyType.LONG:
            value.longValue = max ? Long.MAX_VALUE : Long.MIN_VALUE;
            break;
        default:
            break;
        }
    }
}
