/*
 * Arrangement subclass adding no fields, so it parcels only the inherited type.
 */
package com.teltaria.android.andred.jni.data.arrangement;

import android.os.Parcelable;

public class RefreshArrangement extends Arrangement implements Parcelable {
}
