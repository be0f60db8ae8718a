/*
 * Pairs an app ID with its key IDs and converts the pair to and from JSON with Gson. The
 * no-argument constructor is the one Gson uses, and the two-argument one builds instances
 * directly.
 */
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

    /**
     * Gson uses this constructor, so fields absent from the JSON stay null.
     */
    public AppRegistration() {
    }

    public static AppRegistration fromJson(String json) throws Exception {
        Gson gson = new GsonBuilder().create();
        try {
            return gson.fromJson(json, AppRegistration.class);
        } catch (JsonSyntaxException unused) {
            // Malformed JSON becomes a plain Exception with a decoded message; the
            // JsonSyntaxException is not kept as its cause.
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
        // Arrays.toString prints "null" when keyIDs was never set.
        insert.append(Arrays.toString(this.keyIDs));
        insert.append(ImageHeaderColumns.decode(""));
        return insert.toString();
    }

    /**
     * Stores the caller's array reference as is, so later changes to that array show through
     * getKeyIDs.
     */
    public AppRegistration(String appID, String[] keyIDs) {
        this.appID = appID;
        this.keyIDs = keyIDs;
    }

    public String getAppID() {
        return this.appID;
    }

    public String[] getKeyIDs() {
        return this.keyIDs;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public void setKeyIDs(String[] keyIDs) {
        this.keyIDs = keyIDs;
    }
}
