/*
 * Holds per-type command counts (add, replace, delete) and parcels them as three ints in a fixed
 * order. DataStoreStat nests four of these objects, so this layout also sits inside that class's
 * parcel data.
 */
package com.teltaria.android.pfscsdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * コマンドの数を保持する値オブジェクトクラスです。
 *
 */
public final class CommandStat extends BaseStat {

    /** Addコマンド数 */
    public int add = 0;

    /** Replaceコマンド数 */
    public int replace = 0;

    /** Deleteコマンド数 */
    public int delete = 0;

    public CommandStat() {}

    /**
     * Reads back in the order add, replace, delete, matching writeToParcel; swapping two reads
     * would silently exchange the counts.
     */
    public CommandStat(Parcel in) {
        add = in.readInt();
        replace = in.readInt();
        delete = in.readInt();
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(add);
        dest.writeInt(replace);
        dest.writeInt(delete);
    }

    public static final Parcelable.Creator<CommandStat> CREATOR =
            new Parcelable.Creator<CommandStat>() {

            @Override
            public CommandStat createFromParcel(Parcel in) {
                return new CommandStat(in);
            }

            @Override
            public CommandStat[] newArray(int size) {
                return new CommandStat[size];
            }
    };
}
