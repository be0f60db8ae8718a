/*
 * Holds a server reply as a result code, a message and a data string. fromJSON reads those three
 * keys from JSON text with org.json and logs its entry and exit. getResultDataByName then parses
 * resultData again as its own JSON object to pull out one named string. Log texts come from
 * decoded constants passed to OnePassLogger.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.priretec.fido.uaf.metadata.MetadataTOCJwt;
import com.google.gson.JsonSyntaxException;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.structs.ParamTriple;

import org.json.JSONObject;

public class CustomDataResContext implements RequestContext {
    private static final String CLASS_NAME = "CustomDataResContext";
    private String resultCode;
    private String resultData;
    private String resultMsg;

    /**
     * Keys missing from the input leave their field null instead of failing, so
     * {"resultCode":"ok"} gives a context with only resultCode set.
     */
    public static CustomDataResContext fromJSON(String json) throws Exception {
        OnePassLogger.d("CustomDataResContext", MetadataTOCJwt.decodeString(""), ParamTriple.xorDecode(""));
        // Logs the full input text at info level before parsing.
        OnePassLogger.i("CustomDataResContext", MetadataTOCJwt.decodeString(""), new StringBuilder().insert(0, ParamTriple.xorDecode("")).append(json).toString());
        try {
            CustomDataResContext customDataResContext = new CustomDataResContext();
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has("resultCode")) {
                customDataResContext.setResultCode(jsonObject.getString("resultCode"));
            }
            if (jsonObject.has("resultMsg")) {
                customDataResContext.setResultMsg(jsonObject.getString("resultMsg"));
            }
            // resultData is read as a string value, not as a nested object; getResultDataByName
            // parses that string later.
            if (jsonObject.has("resultData")) {
                customDataResContext.setResultData(jsonObject.getString("resultData"));
            }
            OnePassLogger.d("CustomDataResContext", MetadataTOCJwt.decodeString(""), ParamTriple.xorDecode(""));
            return customDataResContext;
        } catch (JsonSyntaxException e) {
            // A JsonSyntaxException is logged with its message and rethrown as a plain Exception
            // carrying the same message. Other exceptions leave through the throws clause without
            // being logged here.
            OnePassLogger.e("CustomDataResContext", MetadataTOCJwt.decodeString(""), new StringBuilder().insert(0, ParamTriple.xorDecode("")).append(e.getMessage()).toString());
            OnePassLogger.d("CustomDataResContext", MetadataTOCJwt.decodeString(""), ParamTriple.xorDecode(""));
            throw new Exception(e.getMessage());
        }
    }

    public String getResultCode() {
        return this.resultCode;
    }

    public String getResultData() {
        return this.resultData;
    }

    /**
     * Parses resultData anew on each call and returns the string under key, so resultData
     * {"token":"t1"} with key "token" gives "t1". Any failure, such as text that is not a JSON
     * object or an absent key, is logged twice and yields null. A null result therefore does not
     * tell a missing key apart from bad data.
     */
    public String getResultDataByName(String key) {
        OnePassLogger.i("CustomDataResContext", MetadataTOCJwt.decodeString(""), new StringBuilder().insert(0, ParamTriple.xorDecode("")).append(key).toString());
        String temp = null;
        try {
            temp = new JSONObject(this.resultData).getString(key);
        } catch (Exception e) {
            OnePassLogger.e("CustomDataResContext", MetadataTOCJwt.decodeString(""), new StringBuilder().insert(0, ParamTriple.xorDecode("")).append(e.getMessage()).toString());
            OnePassLogger.e("CustomDataResContext", MetadataTOCJwt.decodeString(""), new StringBuilder().insert(0, ParamTriple.xorDecode("")).append(key).toString());
        }
        OnePassLogger.d("CustomDataResContext", MetadataTOCJwt.decodeString(""), ParamTriple.xorDecode(""));
        return temp;
    }

    public String getResultMsg() {
        return this.resultMsg;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultData(String resultData) {
        this.resultData = resultData;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }
}
