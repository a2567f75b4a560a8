/*
 * Base class for session statistics objects; describeContents is fixed at 0 for all subclasses.
 */
package com.teltaria.android.pfscsdk.data;

import android.os.Parcelable;

/**
 * セッション統計情報の基底クラスです。
 *
 */
public abstract class BaseStat implements Parcelable {
    @Override public int describeContents() {
        return 0;
    }
}
