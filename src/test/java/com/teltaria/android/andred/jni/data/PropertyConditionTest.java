/*
 * Round-trips two query objects through an Android Parcel and checks that every set field comes
 * back. One is a property condition with an operator and a long value; the other is a sort range
 * whose offset is left unset.
 */
package com.teltaria.android.andred.jni.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.teltaria.android.andred.jni.enums.ConditionOperator;
import com.teltaria.android.andred.jni.enums.SortDirection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PropertyConditionTest {

    @Test
    public void conditionWithOperatorAndTypedValueCrossesAParcel() {
        PropertyCondition condition = new PropertyCondition();
        condition.dataTypeId = 2;
        condition.propertyIndex = -3;
        condition.conditionOperator = new ConditionOperator(ConditionOperator.LE);
        condition.propertyValue = new PropertyValue(42L);

        Parcel parcel = Parcel.obtain();
        condition.writeToParcel(parcel, 0);
        // Rewinds to the start, since reading would otherwise continue from where writing stopped.
        parcel.setDataPosition(0);
        PropertyCondition copy = PropertyCondition.CREATOR.createFromParcel(parcel);
        // recycle hands the Parcel back to the pool; the copy has already been read out.
        parcel.recycle();

        assertEquals(2, copy.dataTypeId);
        assertEquals(-3, copy.propertyIndex);
        assertEquals(ConditionOperator.LE, copy.conditionOperator.value);
        // Storing a long must give the value type code 8 on the copy.
        assertEquals(8, copy.propertyValue.type.value);
        assertEquals(42L, copy.propertyValue.longValue);
    }

    @Test
    public void sortRangeWithoutPivotOffsetCrossesAParcel() {
        SortListRangeCondition range = new SortListRangeCondition();
        // An empty condition list and no offset: the offset must come back null, not as a default
        // number.
        range.rangeConditions = new PropertyConditionVec();
        range.directions = new SortDirection[] { new SortDirection(1) };
        range.maxRecordCount = 20;

        Parcel parcel = Parcel.obtain();
        range.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        SortListRangeCondition copy = SortListRangeCondition.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        assertNull(copy.offset);
        assertEquals(20, (int) copy.maxRecordCount);
        assertEquals(1, copy.directions[0].value);
    }
}
