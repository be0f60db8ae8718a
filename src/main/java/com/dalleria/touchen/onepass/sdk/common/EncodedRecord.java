/*
 * Holds two URL-safe Base64 strings and converts the record to and from JSON through a shared Gson
 * instance. setPlainText and getDecodedText encode and decode text with the platform default
 * charset, so "hi" written through one reads back as "hi" from the other. getDataBytes decodes the
 * second field into raw bytes.
 */
package com.dalleria.touchen.onepass.sdk.common;

import com.priretec.fido.util.Base64Wrapper;

/**
 * Encoded data Dto for json string.
 */

public class EncodedRecord {

    private String encodedText;

    private String encodedData;

    public void setEncodedText(String encoded){
        this.encodedText = encoded;
    }

    public String getDecodedText(){
        return new String( Base64Wrapper.decodeUrlSafeFromString(this.encodedText) );
    }

    public byte[] getDataBytes(){
        return Base64Wrapper.decodeUrlSafeFromString(this.encodedData);
    }

    public String getEncodedData(){return encodedData;}

    public static EncodedRecord fromJson(String json){
        return GsonHolder.GSON.fromJson(json, EncodedRecord.class);
    }

    public String toJson(){
        return GsonHolder.GSON.toJson(this);
    }

    public void setPlainText(String plain){
        this.encodedText = Base64Wrapper.encodeUrlSafeToString(plain.getBytes());
    }

    public void setEncodedData(String encodedData) {
        this.encodedData = encodedData;
    }

    public String getEncodedText() { return encodedText; }
}
