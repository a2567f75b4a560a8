/*
 * Parameters for the session-end notice: the session statistics plus three optional arrays, two of
 * SortListRange and one of FailedRegisterInformation. Each array is written as a length prefix
 * followed by a typed array, or as a bare 0 when it is null or empty. The reading constructor
 * checks each prefix to decide whether to allocate and fill the array. Both sides must keep the
 * order stats, overall ranges, ranges, failures.
 */
package com.teltaria.android.pfscsdk.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * セッションの終了通知メッセージのパラメータクラスです。
 *
 */
public final class EndSessionParam extends ActionParam {

    /**
     * Starts as an empty SessionStat, and the Parcel constructor restores one if null was read, so
     * this field is non-null after either construction.
     */
    public SessionStat sessionStat = new SessionStat();

    //	同期対象データの情報
    public SortListRange[] overallSortListRanges = null;
    public SortListRange[] sortListRanges = null;

    public FailedRegisterInformation[] failedRegisterInformation = null;

    public EndSessionParam() {
    }

    public EndSessionParam(Parcel in) {
        // A parcelled null comes back as null here and is replaced on the next lines.
        this.sessionStat =
                (SessionStat)in.readParcelable(SessionStat.class.getClassLoader());
        if (this.sessionStat == null) {
            this.sessionStat = new SessionStat();
        }
        // Length prefix from writeToParcel; 0 means no typed array follows, so the field stays
        // null. For example, an empty array is written as 0 and comes back as null.
        int len = in.readInt();
        if (len > 0) {
            this.overallSortListRanges = new SortListRange[len];
            // readTypedArray fills the array allocated just above, so that array must already have
            // exactly the length that was written.
            in.readTypedArray(this.overallSortListRanges, SortListRange.CREATOR);
        }
        len = in.readInt();
        if (len > 0) {
            this.sortListRanges = new SortListRange[len];
            in.readTypedArray(this.sortListRanges, SortListRange.CREATOR);
        }
        len = in.readInt();
        if (len > 0) {
            this.failedRegisterInformation = new FailedRegisterInformation[len];
            in.readTypedArray(this.failedRegisterInformation, FailedRegisterInformation.CREATOR);
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.sessionStat, flags);
        // Null and zero-length arrays are both written as a lone 0 with no array data, which is
        // what the reader expects.
        if (this.overallSortListRanges != null && this.overallSortListRanges.length > 0) {
            dest.writeInt(this.overallSortListRanges.length);
            dest.writeTypedArray(this.overallSortListRanges, flags);
        } else {
            dest.writeInt(0);
        }
        if (this.sortListRanges != null && this.sortListRanges.length > 0) {
            dest.writeInt(this.sortListRanges.length);
            dest.writeTypedArray(this.sortListRanges, flags);
        } else {
            dest.writeInt(0);
        }
        if (this.failedRegisterInformation != null && this.failedRegisterInformation.length > 0) {
            dest.writeInt(this.failedRegisterInformation.length);
            // writeTypedArray writes its own count and then each element through the element's
            // writeToParcel.
            dest.writeTypedArray(this.failedRegisterInformation, flags);
        } else {
            dest.writeInt(0);
        }
    }

    public static final Parcelable.Creator<EndSessionParam> CREATOR =
        new Parcelable.Creator<EndSessionParam>() {

        @Override
        public EndSessionParam createFromParcel(Parcel in) {
            return new EndSessionParam(in);
        }

        @Override
        public EndSessionParam[] newArray(int size) {
            return new EndSessionParam[size];
        }
    };
}
