/*
 * Declares string names for file metadata fields: title, URL, size, times, type, location,
 * sharing, fingerprint, album, read state, app data and virtual paths. The class holds only
 * constants.
 */
package com.brivelor.sync;

public final class GenericHeader {

    public static final String TITLE = "Title";
    public static final String RESOURCE_URL = "ResourceURL";
    public static final String SIZE = "Size";
    public static final String CREATION_TIME = "CreationTime";
    public static final String UPDATE_TIME = "UpdateTime";
    public static final String APPNAME = "AppName";
    /**
     * The Java name differs from its value, which is just "Type".
     */
    public static final String KII_TYPE = "Type";
    public static final String MIME_TYPE = "MimeType";
    public static final String KEYWORDS = "Keywords";
    public static final String LONGITUDE = "Longitude";
    public static final String LATITUDE = "Latitude";
    public static final String THUMBNAIL = "Thumbnail";
    public static final String DESCRIPTION = "Description";
    public static final String UNIQUE_KEY = "UniqueKey";
    public static final String SHARE_FROM = "ShareFrom";
    public static final String SHARE_TO = "ShareTo";
    public static final String SHARE_TIMESTAMP = "ShareTimestamp";
    public static final String X_KIIFILE_FINGERPRINT = "X-KiiFile-FingerPrint";
    /**
     * The Java name BUCKET holds the value of the album field.
     */
    public static final String BUCKET = "X-KiiFile-Album";
    public static final String RECORD_FILEPATH = "_recordFilepath"; // client
    // virtual
    // path
    public static final String RECORD_FILEPATH_2 = "_recordFilepath2";
    public static final String READ = "X-KiiFile-Read";
    public static final String X_APP_DATA = "X-APP-Data";

    /**
     * These last three names have no "X-" prefix, unlike the fingerprint, album, read and app data
     * fields.
     */
    public static final String SEEMSLIKE = "SeemsLike";
    public static final String VirtualRoot = "VirtualRoot";
    public static final String VirtualPath = "VirtualPath";
}
