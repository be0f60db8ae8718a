/*
 * Parses the message with Gson and accepts either a single entry object or an array of entries,
 * using only the first. Any missing part or parse failure gives "", never an exception. For
 * example, [{"header":{"op":"Reg"}}] gives "Reg", while [] or malformed text gives "".
 * UAFProcessor then rejects "" with error 6.
 */
package com.priretec.fido.client.process;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Reads which operation a UAF protocol message asks for: the header's op ("Reg", "Auth",
 * "Dereg") of the message's first entry.
 */
public class PatternParser {

    /** The op of the first entry's header; "" when the message has none. */
    public static String getOperationType(String uafProtocolMessage) {
        if (uafProtocolMessage == null) {
            return "";
        }
        try {
            JsonElement message = JsonParser.parseString(uafProtocolMessage);
            if (message.isJsonArray()) {
                JsonArray entries = message.getAsJsonArray();
                // An empty array leaves no entry, so the check below returns "".
                message = entries.size() > 0 ? entries.get(0) : null;
            }
            if (message == null || !message.isJsonObject()) {
                return "";
            }
            JsonObject entry = message.getAsJsonObject();
            if (!entry.has("header") || !entry.get("header").isJsonObject()) {
                return "";
            }
            JsonElement op = entry.getAsJsonObject("header").get("op");
            // getAsString also turns a numeric op into text; an op given as an object or an array
            // throws, which the catch turns into "".
            return (op == null || op.isJsonNull()) ? "" : op.getAsString();
        } catch (RuntimeException e) {
            return "";
        }
    }
}
