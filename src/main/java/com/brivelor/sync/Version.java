/*
 * Fixed version constants; getVersion joins MAJOR.MINOR, then appends BUILD_TYPE and REVISION
 * without separators.
 */
package com.brivelor.sync;

public class Version {
    public static final int MAJOR = 1;
    public static final int MINOR = 0;
    public static final String  BUILD_TYPE = "release";
    public static final String  REVISION   = "";

    public static String getVersion() {
        return MAJOR + "." + MINOR + BUILD_TYPE + REVISION;
    }
}
