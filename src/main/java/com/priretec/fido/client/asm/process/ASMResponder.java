package com.priretec.fido.client.asm.process;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads the ASM's answers (FIDO UAF ASM API 1.0: {statusCode, responseData, exts}) and keeps
 * those of the running UAF operation, by request code, until the operation ends.
 */
public class ASMResponder {
    private static final Map<Integer, JsonObject> responses = new LinkedHashMap<Integer, JsonObject>();

    /** Reads an ASM response; null when it is missing or no JSON object. */
    public static JsonObject parse(String asmResponse) {
        if (asmResponse == null) {
            return null;
        }
        try {
            JsonElement element = JsonParser.parseString(asmResponse);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** The response's statusCode; UAF_ASM_STATUS_ERROR (1) when it has none. */
    public static short getStatusCode(JsonObject response) {
        if (response == null || !response.has("statusCode") || response.get("statusCode").isJsonNull()) {
            return 1;
        }
        return response.get("statusCode").getAsShort();
    }

    /** The response's responseData, or null. */
    public static JsonObject getResponseData(JsonObject response) {
        if (response == null || !response.has("responseData") || !response.get("responseData").isJsonObject()) {
            return null;
        }
        return response.getAsJsonObject("responseData");
    }

    public static void put(int requestCode, JsonObject response) {
        synchronized (responses) {
            responses.put(requestCode, response);
        }
    }

    public static Map<Integer, JsonObject> getResponses() {
        synchronized (responses) {
            return new LinkedHashMap<Integer, JsonObject>(responses);
        }
    }

    public static void reset() {
        synchronized (responses) {
            responses.clear();
        }
    }
}
