/*
 * Base form of an ASM response: a status code and optional extensions, converted to and from JSON
 * with Gson and printed by toString. AuthenticateResponse extends it with response data.
 */
package com.dalleria.oms.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dalleria.oms.asm.FieldSeparators;
import com.dalleria.oms.asm.store.AsmLogStrings;

import java.util.Arrays;

public class ASMResponse {
    private Extension[] exts;
    /**
     * Primitive, so it reads 0 when the JSON has no statusCode, and toJson always writes it.
     */
    private short statusCode;

    public static ASMResponse fromJson(String json) throws Exception {
        Gson gson = new GsonBuilder().create();
        try {
            return gson.fromJson(json, ASMResponse.class);
        } catch (JsonSyntaxException unused) {
            // Only malformed JSON lands here; null or empty input makes Gson return null.
            throw new Exception(FieldSeparators.decode(""));
        }
    }

    public String toPrettyJson() {
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }

    @Override
    public String toString() {
        StringBuilder insert = new StringBuilder().insert(0, AsmLogStrings.decode(""));
        insert.append(this.statusCode);
        insert.append(FieldSeparators.decode(""));
        insert.append(Arrays.toString(this.exts));
        insert.append(AsmLogStrings.decode(""));
        return insert.toString();
    }

    public Extension[] getExts() {
        return this.exts;
    }

    public short getStatusCode() {
        return this.statusCode;
    }

    public void setExts(Extension[] exts) {
        this.exts = exts;
    }

    public void setStatusCode(short statusCode) {
        this.statusCode = statusCode;
    }

    public String toJson() {
        return new GsonBuilder().create().toJson(this);
    }

    /**
     * Calls toJson through virtual dispatch, so on a subclass instance it produces that subclass's
     * JSON.
     */
    public String toJson12() {
        return toJson();
    }
}
