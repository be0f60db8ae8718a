/*
 * Authenticate variant of ASMRequest: it adds an AuthenticateIn as args, and its JSON and string
 * forms include both the inherited fields and args.
 */
package com.dalleria.oms.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dalleria.oms.asm.FieldSeparators;
import com.dalleria.oms.asm.context.LockStatusContext;

public class AuthenticateRequest extends ASMRequest {
    private AuthenticateIn args;

    /**
     * Runs after ASMRequest's constructor, so a new instance has version 1.0 and the request type
     * set here; Gson also calls it, and a requestType present in the JSON then replaces this
     * value.
     */
    public AuthenticateRequest() {
        setRequestType("");
    }

    public static AuthenticateRequest fromJson(String json) throws Exception {
        Gson gson = new GsonBuilder().create();
        try {
            // Only malformed JSON reaches this branch; null or empty input yields null.
            return gson.fromJson(json, AuthenticateRequest.class);
        } catch (JsonSyntaxException unused) {
            throw new Exception(FieldSeparators.decode(""));
        }
    }

    @Override // com.dalleria.oms.asm.command.ASMRequest
    public String toJson() {
        return new GsonBuilder().create().toJson(this);
    }

    @Override // com.dalleria.oms.asm.command.ASMRequest
    public String toString() {
        StringBuilder insert = new StringBuilder().insert(0, LockStatusContext.decodeString(""));
        // Nests the base class's string, then appends args through its own toString, or "null"
        // when args is unset.
        insert.append(super.toString());
        insert.append(FieldSeparators.decode(""));
        insert.append(this.args);
        insert.append(LockStatusContext.decodeString(""));
        return insert.toString();
    }

    public AuthenticateIn getArgs() {
        return this.args;
    }

    public void setArgs(AuthenticateIn authenticateIn) {
        this.args = authenticateIn;
    }

    @Override // com.dalleria.oms.asm.command.ASMRequest
    public String toPrettyJson() {
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }
}
