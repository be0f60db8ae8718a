/*
 * Parses an ASM Register request from JSON with Gson and serialises it back. The args key maps
 * onto RegisterIn.
 */
package com.dalleria.oms.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

public class RegisterRequest extends ASMRequest {
    private RegisterIn args;

    /**
     * Malformed JSON surfaces as a plain Exception rather than Gson's unchecked
     * JsonSyntaxException, so callers catch one checked type.
     */
    public static RegisterRequest fromJson(String json) throws Exception {
        Gson gson = new GsonBuilder().create();
        try {
            return gson.fromJson(json, RegisterRequest.class);
        } catch (JsonSyntaxException unused) {
            throw new Exception(Extension.decode(""));
        }
    }

    public RegisterIn getRequestData() {
        return this.args;
    }

    @Override
    public String toJson() {
        return new GsonBuilder().create().toJson(this);
    }
}
