package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Bool Property subtype with no fields beyond name and attribute.
 */
public final class PropertyBool extends Property {
}
