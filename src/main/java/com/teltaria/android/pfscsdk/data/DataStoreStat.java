/*
 * Holds one data store's sync results: an id, object count and size, four CommandStat blocks for
 * sent or received and requested or completed commands, and a pending-records flag. writeToParcel
 * and the Parcel constructor use the same field order, with each CommandStat written as a nested
 * Parcelable. SessionStat carries an array of these objects.
 */
package com.teltaria.android.pfscsdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * データストアごとの同期結果情報を保持する値オブジェクトクラスです。
 *
 */
public final class DataStoreStat extends BaseStat {

    /** データストア Id */
    public String dataStoreId = null;

    /** 全同期データ総数 */
    public int totalObjCount = 0;

    /** 送信対象データ合計サイズ */
    public long totalObjSize = 0;

    /** サーバへの送信コマンド統計情報 */
    public CommandStat sentCommandStat = new CommandStat();

    /** サーバへの送信完了コマンド統計情報 */
    public CommandStat sentCompletedCommandStat = new CommandStat();

    /** サーバからの受信コマンド統計情報 */
    public CommandStat receivedCommandStat = new CommandStat();

    /** サーバからの受信完了コマンド統計情報 */
    public CommandStat receivedCompletedCommandStat = new CommandStat();

    /**
     * データストアが待機状態かどうかのフラグ。
     * <ul>
     *   <li>{@code true}: 待機状態のレコードが存在する。</li>
     *   <li>{@code false}: 待機状態のレコードが存在しない。</li>
     * </ul>
     */
    public boolean hasPendedRecords;

    public DataStoreStat() {}

    /**
     * The field order here must mirror writeToParcel exactly: string, int, long, four nested
     * CommandStat values, then the flag as an int.
     */
    public DataStoreStat(Parcel in) {
        dataStoreId = in.readString();
        totalObjCount = in.readInt();
        totalObjSize = in.readLong();
        sentCommandStat = readCommandStat(in);
        sentCompletedCommandStat = readCommandStat(in);
        receivedCommandStat = readCommandStat(in);
        receivedCompletedCommandStat = readCommandStat(in);
        // The boolean travels as an int; only 1 reads back as true, and writeToParcel writes only
        // 1 or 0.
        hasPendedRecords = (in.readInt() == 1);
    }

    /**
     * Returns a fresh zeroed CommandStat when a null was parcelled, so readers never see a null
     * stat field after a round trip.
     */
    private static CommandStat readCommandStat(Parcel in) {
        CommandStat s =  in.readParcelable(CommandStat.class.getClassLoader());
        return (s != null) ? s : new CommandStat();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(dataStoreId);
        dest.writeInt(totalObjCount);
        dest.writeLong(totalObjSize);
        // writeParcelable also records the class name, which is why readCommandStat passes
        // CommandStat's class loader when reading.
        dest.writeParcelable(sentCommandStat, flags);
        dest.writeParcelable(sentCompletedCommandStat, flags);
        dest.writeParcelable(receivedCommandStat, flags);
        dest.writeParcelable(receivedCompletedCommandStat, flags);
        dest.writeInt(hasPendedRecords ? 1 : 0);
    }

    public static final Parcelable.Creator<DataStoreStat> CREATOR =
        new Parcelable.Creator<DataStoreStat>() {

        @Override
        public DataStoreStat createFromParcel(Parcel in) {
            return new DataStoreStat(in);
        }

        @Override
        public DataStoreStat[] newArray(int size) {
            return new DataStoreStat[size];
        }
    };
}
