package com.teltaria.android.pfscsdk.impl.data2;

/**
 * Property subtype adding an extension, a cleanUp flag and its own content type.
 */
public final class PropertyFilePath extends Property {
    public String extension;
    public Boolean cleanUp;
    public String contentType;
}
