/*
 * A Parcelable pair of an int result code and a message, used to pass a result across Android
 * Parcel boundaries. The parcel constructor rebuilds an instance through readFromParcel.
 */
package com.dalleria.touchen.onepass.sdk.structs;

import android.os.Parcel;
import android.os.Parcelable;

public class ResultData implements Parcelable {
    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Creator CREATOR = new ResultDataCreator();
    private int code;
    private String message;

    public ResultData(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public ResultData(Parcel parcel) {
        readFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getCode() {
        return this.code;
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * Must read in the same order that writeToParcel writes, the int first and then the string.
     * Otherwise the code and message would be read from the wrong positions.
     */
    public void readFromParcel(Parcel parcel) {
        this.code = parcel.readInt();
        this.message = parcel.readString();
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.code);
        parcel.writeString(this.message);
    }
}
