/*
 * Rebuilds ResultData objects from a Parcel through its Parcel constructor and allocates typed
 * arrays for Android's Parcelable unmarshalling.
 */
package com.dalleria.touchen.onepass.sdk.structs;

import android.os.Parcel;
import android.os.Parcelable;

class ResultDataCreator implements Parcelable.Creator<ResultData> {
    @Override
    public ResultData createFromParcel(Parcel in) {
        return new ResultData(in);
    }

    @Override
    public ResultData[] newArray(int size) {
        return new ResultData[size];
    }
}
