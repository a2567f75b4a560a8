package com.teltaria.android.andred.jni.data.arrangement;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltaria.android.andred.jni.IDataBuffer;
import com.teltaria.android.andred.jni.data.PropertyConditionVecVec;
import com.teltaria.android.andred.jni.data.SyncAnchor;
import com.teltaria.android.andred.jni.enums.ArrangementType;
import com.teltaria.android.andred.jni.enums.RecpatchType;

/**
 * Parcel layout is type, datatypeId, propertyConditions, anchor, recpatchType, replaceContent. The
 * reading constructor consumes the same fields in the same order.
 */
public class ConditionalReplaceArrangement extends Arrangement implements Parcelable {


    /**
    * the datatype id identifying the datatype of the data record that shall be replaced
    */
    public int datatypeId;
    /**
    * the property conditions that have to apply to a data record in order to be eligible for replacement
    */
    public PropertyConditionVecVec propertyConditions;
    /**
    * the sync anchor determining the requested replacement set
    */
    public SyncAnchor anchor;
    /**
    * denotes whether the replacing data record shall be transmitted as a whole (record mode) or as a record patch
    */
    public RecpatchType recpatchType;
    /**
    * the content that replaces the content identified by the property conditions and the anchor; may either stand for a data record or for a patch, depending on the mode denoted in Recpatch Type
    */
    public IDataBuffer replaceContent;

    /**
     * type stays unset until the caller assigns it or it is read from a parcel.
     */
    public ConditionalReplaceArrangement()
    {
    }

    public ConditionalReplaceArrangement(Parcel in)
    {
        type = in.readParcelable(ArrangementType.class.getClassLoader());
        datatypeId = in.readInt();
        propertyConditions = in.readParcelable(PropertyConditionVecVec.class.getClassLoader());
        // anchor is a Serializable in the stream, sitting between two Parcelables, so it is read
        // with readSerializable and cast.
        anchor = (SyncAnchor)in.readSerializable();
        recpatchType = in.readParcelable(RecpatchType.class.getClassLoader());
        // The class name written with replaceContent decides which implementation comes back.
        // IDataBuffer's loader is only used to find it.
        replaceContent = in.readParcelable(IDataBuffer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(type, flags);
        out.writeInt(datatypeId);
        out.writeParcelable(propertyConditions, flags);
        out.writeSerializable(anchor);
        out.writeParcelable(recpatchType, flags);
        // Written last. recpatchType, written just before, says whether this holds a whole record
        // or a patch.
        out.writeParcelable(replaceContent, flags);
    }

    public static final Parcelable.Creator<ConditionalReplaceArrangement> CREATOR = new Parcelable.Creator<ConditionalReplaceArrangement>() {

        @Override
        public ConditionalReplaceArrangement createFromParcel(Parcel in) {
            return new ConditionalReplaceArrangement(in);
        }

        @Override
        public ConditionalReplaceArrangement[] newArray(int size) {
            return new ConditionalReplaceArrangement[size];
        }
    };

}
