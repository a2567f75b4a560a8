/*
 * Parameters for the pause notice: an int reason code and the session statistics, parcelled in
 * that order. The statistics field is non-null after either constructor.
 */
package com.teltaria.android.pfscsdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 中断通知メッセージのパラメータクラスです。
 *
 */
public final class PauseSessionParam extends ActionParam {

    /** コンテンツデータの中断通知があった理由 */
    public int pauseReason = 0;

    /** セッションの統計情報 */
    public SessionStat sessionStat = new SessionStat();

    public PauseSessionParam() {}

    /**
     * Reads the reason before the stats, mirroring writeToParcel.
     */
    public PauseSessionParam(Parcel in) {
        pauseReason = in.readInt();
        sessionStat = in.readParcelable(SessionStat.class.getClassLoader());
        // A parcelled null is replaced by an empty SessionStat so callers can read the stats
        // without a null check.
        if (sessionStat == null) {
            sessionStat = new SessionStat();
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(pauseReason);
        dest.writeParcelable(sessionStat, flags);
    }

    public static final Parcelable.Creator<PauseSessionParam> CREATOR =
        new Parcelable.Creator<PauseSessionParam>() {

        @Override
        public PauseSessionParam createFromParcel(Parcel in) {
            return new PauseSessionParam(in);
        }

        @Override
        public PauseSessionParam[] newArray(int size) {
            return new PauseSessionParam[size];
        }
    };
}
