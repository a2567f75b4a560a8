/*
 * Session-level sync results: message size totals, the round-trip count, start time, elapsed time,
 * and an array of per-store DataStoreStat. Five scalars are written and then the array, and the
 * constructor reads them in the same order. The array is never null after construction, because a
 * parcelled null becomes a zero-length array.
 */
package com.teltaria.android.pfscsdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * セッションの同期結果情報を保持する値オブジェクトクラスです。
 *
 */
public final class SessionStat extends BaseStat {

    /** 同期要求メッセージのデータサイズの合計 */
    public int totalReqmsgSize = 0;

    /** 同期応答メッセージのデータサイズの合計 */
    public int totalRespmsgSize = 0;

    /** ラウンドトリップ数の合計 */
    public int roundTripCount = 0;

    /** セッション開始時刻 */
    public long startSyncTime = 0;

    /** セッション完了までの処理時間 */
    public long totalSyncTime = 0;

    /** データストアごとの統計情報 */
    public DataStoreStat[] dataStores = new DataStoreStat[0];

    public SessionStat() {}

    /**
     * Ints, then longs, then the array; this order must match writeToParcel.
     */
    public SessionStat(Parcel in) {
        totalReqmsgSize = in.readInt();
        totalRespmsgSize = in.readInt();
        roundTripCount = in.readInt();
        startSyncTime = in.readLong();
        totalSyncTime = in.readLong();
        dataStores = readDataStoreStatArray(in);
    }

    /**
     * Converts the Parcelable[] from readParcelableArray into a DataStoreStat[]. Null yields an
     * empty array, so dataStores.length is always safe to read after unparcelling.
     */
    private static DataStoreStat[] readDataStoreStatArray(Parcel in) {
        Parcelable[] array = in.readParcelableArray(DataStoreStat.class.getClassLoader());
        DataStoreStat[] retval;
        if ( null != array ) {
            retval = new DataStoreStat[array.length];
            System.arraycopy(array, 0, retval, 0, array.length);
        } else {
            retval = new DataStoreStat[0];
        }
        return retval;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(totalReqmsgSize);
        dest.writeInt(totalRespmsgSize);
        dest.writeInt(roundTripCount);
        dest.writeLong(startSyncTime);
        dest.writeLong(totalSyncTime);
        // writeParcelableArray records each element's class, which is why the reader supplies
        // DataStoreStat's class loader.
        dest.writeParcelableArray(dataStores, flags);
    }

    public static final Parcelable.Creator<SessionStat> CREATOR = new Parcelable.Creator<SessionStat>() {

        @Override
        public SessionStat createFromParcel(Parcel in) {
            return new SessionStat(in);
        }

        @Override
        public SessionStat[] newArray(int size) {
            return new SessionStat[size];
        }
    };
}
