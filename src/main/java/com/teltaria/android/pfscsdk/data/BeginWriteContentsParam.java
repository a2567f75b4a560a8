/*
 * Carries the sync mode for the notice that a content update is starting, and parcels it as a
 * single string. Writing and reading use the same one-field layout, so a round trip restores
 * targetSyncMode unchanged, including null.
 */
package com.teltaria.android.pfscsdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * コンテンツデータの更新開始通知メッセージのパラメータクラスです。
 *
 */
public class BeginWriteContentsParam extends ActionParam {

    /** 更新開始対象のシンクモード */
    public String targetSyncMode;

    /**
     * コンストラクタ
     * @param syncMode 更新開始対象のシンクモード
     */
    public BeginWriteContentsParam(String syncMode) {
        targetSyncMode = syncMode;
    }

    /**
     * Reads the single string that writeToParcel wrote; any field added later must be written and
     * read in the same position.
     */
    public BeginWriteContentsParam(Parcel in) {
        targetSyncMode = in.readString();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(targetSyncMode);
    }

    /**
     * Android uses this creator to rebuild instances and typed arrays when they are unparcelled.
     */
    public static final Parcelable.Creator<BeginWriteContentsParam> CREATOR =
        new Parcelable.Creator<BeginWriteContentsParam>() {
            public BeginWriteContentsParam createFromParcel(Parcel in) {
                return new BeginWriteContentsParam(in);
            }

            public BeginWriteContentsParam[] newArray(int size) {
                return new BeginWriteContentsParam[size];
            }
        };
}
