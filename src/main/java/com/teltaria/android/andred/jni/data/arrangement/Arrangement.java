/*
 * Base parcelable record for arrangements, holding only a type tag. Subclasses set the tag through
 * the type constructor, and every subclass writes it first into its parcel so a reader restores it
 * before the subclass's own fields.
 */
package com.teltaria.android.andred.jni.data.arrangement;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltaria.android.andred.jni.enums.ArrangementType;

public class Arrangement implements Parcelable {
    /**
    * type of arrangement
    */
    public ArrangementType type;

    /**
     * Leaves type null; the subclass parcel constructors call this implicitly and then read type
     * from the parcel themselves.
     */
    protected Arrangement()
    {
    }
    
    public Arrangement(ArrangementType type)
    {
        this.type = type;
    }

    public Arrangement(Parcel in)
    {
        type = in.readParcelable(ArrangementType.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(type, flags);
    }

    public static final Parcelable.Creator<Arrangement> CREATOR = new Parcelable.Creator<Arrangement>() {

        @Override
        public Arrangement createFromParcel(Parcel in) {
            return new Arrangement(in);
        }

        @Override
        public Arrangement[] newArray(int size) {
            return new Arrangement[size];
        }
    };

}
