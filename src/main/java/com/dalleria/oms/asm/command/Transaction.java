/*
 * Holds a command payload made of a content type, a content string and a RecordHeader, and
 * converts it to and from JSON with Gson. A fresh default Gson is built on every call, so JSON
 * keys must match the three private field names for a round trip to fill them.
 */
package com.dalleria.oms.asm.command;

import com.priretec.fido.model.RecordHeader;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dalleria.oms.asm.store.StoreTextDecoder;
import com.dalleria.oms.asm.store.StoreValueDecoder;

public class Transaction {

    private String contentType;
    private String content;
    private RecordHeader tcDisplayPNGCharacteristics;

    /**
     * fromJSON relies on this no-arg constructor, so any field missing from the parsed input stays
     * null.
     */
    public Transaction() {}

    /**
     * Gson's fromJson returns null for null or empty input rather than throwing. A malformed
     * document raises JsonSyntaxException, which is rethrown as a plain Exception with a message
     * built by StoreTextDecoder.
     */
    public static Transaction fromJSON(String jsonStr) throws Exception {
        Gson gson = new GsonBuilder().create();
        try {
            return gson.fromJson(jsonStr, Transaction.class);
        } catch (JsonSyntaxException exc) {
            throw new Exception(StoreTextDecoder.decodeString(""));
        }
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /**
     * Same content as toJSON, only laid out over several indented lines. Because neither builder
     * calls serializeNulls, fields that are null are left out of both outputs.
     */
    public String toPrettyJSON() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.setPrettyPrinting().create();
        return gson.toJson(this);
    }

    /**
     * Interleaves decoded label strings with the three fields. A null field prints as "null", and
     * the RecordHeader contributes its own toString.
     */
    public String toString() {
        return StoreTextDecoder.decodeString("") + this.contentType + StoreValueDecoder.decodeString("") + this.content + StoreTextDecoder.decodeString("") + this.tcDisplayPNGCharacteristics + StoreValueDecoder.decodeString("");
    }

    /**
     * Stores the arguments as given, with no null checks.
     */
    public Transaction(String contentType, String content, RecordHeader tcDisplayPNGCharacteristics) {
        this.contentType = contentType;
        this.content = content;
        this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
    }

    public String toJSON() {
        Gson gson = new GsonBuilder().create();
        return gson.toJson(this);
    }

    public String getContent() {
        return content;
    }

    public RecordHeader getTcDisplayPNGCharacteristics() {
        return tcDisplayPNGCharacteristics;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTcDisplayPNGCharacteristics(RecordHeader tcDisplayPNGCharacteristics) {
        this.tcDisplayPNGCharacteristics = tcDisplayPNGCharacteristics;
    }
}
