/*
 * Carries the arguments of an authenticate request (app ID, final challenge, key IDs and
 * transactions) and converts them to and from JSON with Gson. AuthenticateRequest holds one in its
 * args field.
 */
package com.dalleria.oms.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dalleria.oms.auth.command.UserNameKeyHandle;
import com.dalleria.oms.auth.storage2.KeyInfoColumns;

import java.util.Arrays;

public class AuthenticateIn {
    private String appID;
    private String finalChallenge;
    private String[] keyIDs;
    private Transaction[] transaction;

    /**
     * Null or empty input returns null; only syntax errors become the checked Exception, without
     * the original cause.
     */
    public static AuthenticateIn fromJson(String json) throws Exception {
        Gson gson = new GsonBuilder().create();
        try {
            return gson.fromJson(json, AuthenticateIn.class);
        } catch (JsonSyntaxException unused) {
            throw new Exception(UserNameKeyHandle.decryptString(""));
        }
    }

    /**
     * Fields left null are omitted, so a request without transactions serializes without that key.
     */
    public String toJson() {
        return new GsonBuilder().create().toJson(this);
    }

    public String getAppID() {
        return this.appID;
    }

    public String getFinalChallenge() {
        return this.finalChallenge;
    }

    @Override
    public String toString() {
        // Prints the four fields between decoded separators; both arrays go through
        // Arrays.toString, which calls each element's toString and prints "null" for a null array.
        StringBuilder insert = new StringBuilder().insert(0, KeyInfoColumns.decodeString(""));
        insert.append(this.appID);
        insert.append(UserNameKeyHandle.decryptString(""));
        insert.append(Arrays.toString(this.keyIDs));
        insert.append(KeyInfoColumns.decodeString(""));
        insert.append(this.finalChallenge);
        insert.append(UserNameKeyHandle.decryptString(""));
        insert.append(Arrays.toString(this.transaction));
        insert.append(KeyInfoColumns.decodeString(""));
        return insert.toString();
    }

    public void setFinalChallenge(String finalChallenge) {
        this.finalChallenge = finalChallenge;
    }

    public String[] getKeyIDs() {
        return this.keyIDs;
    }

    public Transaction[] getTransaction() {
        return this.transaction;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    /**
     * Stores the given array reference without copying it.
     */
    public void setKeyIDs(String[] keyIDs) {
        this.keyIDs = keyIDs;
    }

    public void setTransaction(Transaction[] transaction) {
        this.transaction = transaction;
    }

    public String toPrettyJson() {
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }
}
