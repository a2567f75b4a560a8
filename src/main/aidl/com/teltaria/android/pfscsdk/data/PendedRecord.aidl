package com.teltaria.android.pfscsdk.data;

parcelable PendedRecord;
