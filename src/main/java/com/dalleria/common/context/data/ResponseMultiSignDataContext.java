/*
 * One signed item that travels two ways: across processes as a Parcelable, and into JSON through
 * GsonHolder.GSON (toJSON for a string, toJsonObject for a tree). It is built with the no-argument
 * constructor and the four setters. There are no getters, so its values are read back only from a
 * Parcel or from JSON.
 */
package com.dalleria.common.context.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;
import com.google.gson.JsonElement;

/**
 * One signature of a multi-sign request, as the ASM made it.
 */
public class ResponseMultiSignDataContext implements Parcelable {

    private String signReqId;
    private String signType;
    private String tranType;
    private String signedData;

    public void setSignReqId(String signReqId) {
        this.signReqId = signReqId;
    }

    public void setSignType(String signType) {
        this.signType = signType;
    }

    public void setTranType(String tranType) {
        this.tranType = tranType;
    }

    public void setSignedData(String signedData) {
        this.signedData = signedData;
    }

    public ResponseMultiSignDataContext() {
    }

    /**
     * Reads the strings in exactly the order writeToParcel writes them; a new field must be added
     * at the same position in both, or every later value shifts into the wrong field.
     */
    protected ResponseMultiSignDataContext(Parcel in) {
        signReqId = in.readString();
        signType = in.readString();
        tranType = in.readString();
        signedData = in.readString();
    }

    /**
     * Android looks up this public static field by the name CREATOR to rebuild single instances
     * and arrays from a Parcel.
     */
    public static final Creator<ResponseMultiSignDataContext> CREATOR = new Creator<ResponseMultiSignDataContext>() {
        @Override
        public ResponseMultiSignDataContext createFromParcel(Parcel in) {
            return new ResponseMultiSignDataContext(in);
        }

        @Override
        public ResponseMultiSignDataContext[] newArray(int size) {
            return new ResponseMultiSignDataContext[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because the object holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(signReqId);
        dest.writeString(signType);
        dest.writeString(tranType);
        dest.writeString(signedData);
    }

    public JsonElement toJsonObject() {
        return GsonHolder.GSON.toJsonTree(this);
    }

    public String toJSON() {
        return GsonHolder.GSON.toJson(this);
    }
}
