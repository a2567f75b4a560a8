/*
 * Arrangement tagged with type code 1 that carries property conditions and a sync anchor for a
 * deletion request, and moves them across a Parcel. The Parcel constructor must read the fields in
 * exactly the order writeToParcel writes them: type, conditions, anchor.
 */
package com.teltaria.android.andred.jni.data.arrangement;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltaria.android.andred.jni.data.PropertyConditionVecVec;
import com.teltaria.android.andred.jni.data.SyncAnchor;
import com.teltaria.android.andred.jni.enums.ArrangementType;

public class ConditionalDeleteArrangement extends Arrangement implements Parcelable {

    /**
    * the property conditions that have to apply to a data record in order to be eligible for deletion
    */
    public PropertyConditionVecVec propertyConditions;
    /**
    * the sync anchor determining the requested deletion set
    */
    public SyncAnchor anchor;

    public ConditionalDeleteArrangement()
    {
        super(new ArrangementType(1));
    }

    /**
     * Implicitly runs the protected no-arg Arrangement constructor, so type stays unset until it
     * is read from the parcel below.
     */
    public ConditionalDeleteArrangement(Parcel in)
    {
        type = in.readParcelable(ArrangementType.class.getClassLoader());
        propertyConditions = in.readParcelable(PropertyConditionVecVec.class.getClassLoader());
        anchor = (SyncAnchor)in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(type, flags);
        out.writeParcelable(propertyConditions, flags);
        // The anchor goes through Java serialization rather than Parcelable, so SyncAnchor must be
        // Serializable for the cast on read to succeed.
        out.writeSerializable(anchor);
    }

    public static final Parcelable.Creator<ConditionalDeleteArrangement> CREATOR = new Parcelable.Creator<ConditionalDeleteArrangement>() {

        @Override
        public ConditionalDeleteArrangement createFromParcel(Parcel in) {
            return new ConditionalDeleteArrangement(in);
        }

        @Override
        public ConditionalDeleteArrangement[] newArray(int size) {
            return new ConditionalDeleteArrangement[size];
        }
    };
    
}
