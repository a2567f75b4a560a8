/*
 * Base class for action parameters that are passed as Parcelables; it fixes describeContents to 0
 * for every subclass.
 */
package com.teltaria.android.pfscsdk.data;

import android.os.Parcelable;

/**
 * アクションに対するパラメータの基底クラスです。
 *
 */
public abstract class ActionParam implements Parcelable {
    @Override public int describeContents() {
        return 0;
    }
}
