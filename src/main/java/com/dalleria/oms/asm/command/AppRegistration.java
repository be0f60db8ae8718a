package com.dalleria.oms.asm.command;

import com.priretec.fido.util.Base64Helper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dalleria.oms.auth.storage2.ImageHeaderColumns;

import java.util.Arrays;

public class AppRegistration {
    private String appID;
    private String[] keyIDs;

    public AppRegistration() {
    }

    public static AppRegistration fromJson(String str) throws Exception {
        Gson create = new GsonBuilder().create();
        try {
            return create.fromJson(str, AppRegistration.class);
        } catch (JsonSyntaxException unused) {
            throw new Exception(Base64Helper.xorDecode(""));
        }
    }

    public String toPrettyJson() {
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }

    public String toJson() {
        return new GsonBuilder().create().toJson(this);
    }

    @Override
    public String toString() {
        StringBuilder insert = new StringBuilder().insert(0, ImageHeaderColumns.decode(""));
        insert.append(this.appID);
        insert.append(Base64Helper.xorDecode(""));
        insert.append(Arrays.toString(this.keyIDs));
        insert.append(ImageHeaderColumns.decode(""));
        return insert.toString();
    }

    public AppRegistration(String str, String[] strArr) {
        this.appID = str;
        this.keyIDs = strArr;
    }

    public String getAppID() {
        return this.appID;
    }

    public String[] getKeyIDs() {
        return this.keyIDs;
    }

    public void setAppID(String str) {
        this.appID = str;
    }

    public void setKeyIDs(String[] strArr) {
        this.keyIDs = strArr;
    }
}
