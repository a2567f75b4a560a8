/*
 * Parcelable condition for a sorted-list range query, holding range conditions, an offset, per-key
 * sort directions and a record cap. The parcel constructor and writeToParcel must read and write
 * the same fields in the same order: range conditions, offset, direction count, direction array,
 * max record count. CREATOR is the hook Android uses to rebuild instances from a Parcel. Only
 * these values cross the parcel, so rangeEndConditions is left null on an unparceled copy.
 */
package com.teltaria.android.andred.jni.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltaria.android.andred.jni.enums.SortDirection;

public class SortListRangeCondition implements Parcelable
{
    public PropertyConditionVec             rangeConditions;
    public PropertyConditionVec             rangeEndConditions;
    public Integer                          offset;
    public SortDirection []                 directions;
    public Integer                          maxRecordCount;
    
    /**
     * Empty constructor for building the condition in code, with every field starting null.
     */
    public SortListRangeCondition()
    {
    	
    }
    
    /**
     * Reads fields in exactly the order writeToParcel writes them, because Parcel reads are
     * positional.
     */
    public SortListRangeCondition(Parcel in)
    {
    	this.rangeConditions = in.readParcelable(PropertyConditionVec.class.getClassLoader());
    	// readValue keeps a null Integer as null, which a plain readInt could not.
    	this.offset = (Integer) in.readValue(Integer.class.getClassLoader());
    	// The count written ahead of the array sizes the result even when the read array differs
    	// in length.
    	int arrayCnt = in.readInt();
    	directions = new SortDirection[arrayCnt];
    	Object[] readDirections = in.readArray(SortDirection.class.getClassLoader());
    	if (readDirections != null)
    	{
    		// Copies only min(count, read length) entries; for example a count of 3 with 2 read
    		// elements leaves directions[2] null.
    		for (int i = 0; i < Math.min(arrayCnt, readDirections.length); i++)
    		{
    			directions[i] = (SortDirection) readDirections[i];
    		}
    	}
    	// Read last because writeToParcel writes it last.
    	this.maxRecordCount = (Integer) in.readValue(Integer.class.getClassLoader());
    }
    
	/**
	 * Returns 0 because the parcel holds no file descriptors.
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeParcelable(this.rangeConditions, flags);
		dest.writeValue(this.offset);
		// Writes the length first so the reading constructor can size the array before it reads
		// the array.
		dest.writeInt(this.directions.length);
		dest.writeArray(this.directions);
		dest.writeValue(this.maxRecordCount);
	}
	
    /**
     * Required static field that Android's Parcelable machinery looks up to create instances and
     * typed arrays.
     */
    public static final Parcelable.Creator<SortListRangeCondition> CREATOR = new Parcelable.Creator<SortListRangeCondition>()
    {
		@Override
		public SortListRangeCondition createFromParcel(Parcel in)
		{
			return new SortListRangeCondition(in);
		}

		@Override
		public SortListRangeCondition[] newArray(int size)
		{
			return new SortListRangeCondition[size];
		}
	};
}
