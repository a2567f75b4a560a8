package com.teltaria.android.andred.jni.data.arrangement;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltaria.android.andred.jni.data.PropertyRecordFilter;
import com.teltaria.android.andred.jni.data.SyncAnchor;
import com.teltaria.android.andred.jni.enums.ArrangementMode;
import com.teltaria.android.andred.jni.enums.ArrangementType;
import com.teltaria.android.andred.jni.enums.ResultsItemSortOrder;
import com.teltaria.android.andred.jni.enums.SearchDirection;

/**
 * Parcel layout is type, direction, anchor, retrievalMode, transmissionMode,
 * useInstantTransmittingOnly, propertyFilter, sortOrder. The fields being declared after the
 * constructor does not change this order.
 */
public class SearchArrangement extends Arrangement implements Parcelable {
    /**
    * whether the search shall be conducted forwards or backwards
    */
    public SearchDirection direction;

    public SearchArrangement()
    {
        // Fixes the type code. Unparceling restores type from the stream instead.
        super(new ArrangementType(7));
    }

    /**
     * Field initializers run before this body, so the sortOrder read below replaces its default.
     * If null was written, sortOrder becomes null.
     */
    public SearchArrangement(Parcel in)
    {
        type = in.readParcelable(ArrangementType.class.getClassLoader());
        direction = in.readParcelable(SearchDirection.class.getClassLoader());
        // anchor is a Serializable between two Parcelables, so it is read with readSerializable
        // and cast.
        anchor = (SyncAnchor) in.readSerializable();
        retrievalMode = in.readParcelable(ArrangementMode.class.getClassLoader());
        transmissionMode = in.readParcelable(ArrangementMode.class.getClassLoader());
        // Only 1 reads as true. Any other int reads as false.
        useInstantTransmittingOnly = in.readInt()==1 ? true : false;
        propertyFilter = in.readParcelable(PropertyRecordFilter.class.getClassLoader());
        sortOrder = in.readParcelable(ResultsItemSortOrder.class.getClassLoader());
    }

    /**
    * the sync anchor marking the starting point of the search
    */
    public SyncAnchor anchor;
    /**
    * specifies how the common flag shall be handled for the search manager
    */
    public ArrangementMode retrievalMode;
    /**
    * specifies how the common flag shall be handled for the search results, or for record patches transmitted via the search manager
    */
    public ArrangementMode transmissionMode;
    /**
    * specifies whether the search shall be limited to "instantly" transmitable data records or otherwise to "later" transmitable data records
    */
    public boolean useInstantTransmittingOnly;
    /**
    * by instantiation of this class a property-based filtering of search results can be defined
    */
    public PropertyRecordFilter propertyFilter;
    /**
    * denotes the sort source of the search results
    */
    public ResultsItemSortOrder sortOrder = new ResultsItemSortOrder(0);
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(type, flags);
        out.writeParcelable(direction, flags);
        out.writeSerializable(anchor);
        out.writeParcelable(retrievalMode, flags);
        out.writeParcelable(transmissionMode, flags);
        // Encoded as 1 or 0 to pair with the check in the reading constructor.
        out.writeInt(useInstantTransmittingOnly ? 1 : 0);
        out.writeParcelable(propertyFilter, flags);
        out.writeParcelable(sortOrder, flags);
    }

    public static final Parcelable.Creator<SearchArrangement> CREATOR = new Parcelable.Creator<SearchArrangement>() {

        @Override
        public SearchArrangement createFromParcel(Parcel in) {
            return new SearchArrangement(in);
        }

        @Override
        public SearchArrangement[] newArray(int size) {
            return new SearchArrangement[size];
        }
    };
}
