/*
 * Authenticate variant of ASMResponse: it adds an AuthenticateOut as responseData next to the
 * inherited status code and extensions, with Gson conversion and a nested toString.
 */
package com.dalleria.oms.asm.command;

import com.priretec.fido.tlv.TlvDecoder2;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dalleria.oms.auth.command.RegisterCmdResp;

public class AuthenticateResponse extends ASMResponse {
    private AuthenticateOut responseData;

    /**
     * Parsing also fills the inherited statusCode, which stays 0 when absent; malformed JSON
     * becomes a plain Exception.
     */
    public static AuthenticateResponse fromJson(String json) throws Exception {
        Gson gson = new GsonBuilder().create();
        try {
            return gson.fromJson(json, AuthenticateResponse.class);
        } catch (JsonSyntaxException unused) {
            throw new Exception(TlvDecoder2.unscramble(""));
        }
    }

    @Override // com.dalleria.oms.asm.command.ASMResponse
    public String toPrettyJson() {
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }

    @Override // com.dalleria.oms.asm.command.ASMResponse
    public String toString() {
        StringBuilder insert = new StringBuilder().insert(0, RegisterCmdResp.decryptString(""));
        // Embeds the base class's string, then responseData, which prints as "null" when unset.
        insert.append(super.toString());
        insert.append(TlvDecoder2.unscramble(""));
        insert.append(this.responseData);
        insert.append(RegisterCmdResp.decryptString(""));
        return insert.toString();
    }

    public AuthenticateOut getResponseData() {
        return this.responseData;
    }

    public void setResponseData(AuthenticateOut authenticateOut) {
        this.responseData = authenticateOut;
    }

    @Override // com.dalleria.oms.asm.command.ASMResponse
    public String toJson() {
        // Gson serializes the runtime class, so the inherited statusCode and exts appear alongside
        // responseData.
        return new GsonBuilder().create().toJson(this);
    }
}
