/*
 * Holds the payload of an authentication response: an assertion string and the scheme that names
 * its format, read and written as JSON with Gson. AuthenticateResponse holds one as responseData.
 */
package com.dalleria.oms.asm.command;

import com.priretec.fido.sw.asm.api.ASMAccessDlgSDKHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dalleria.oms.asm.context.FailAuthContext;

public class AuthenticateOut {
    private String assertion;
    private String assertionScheme;

    /**
     * There is no explicit constructor, so Gson uses the default one and fields absent from the
     * JSON stay null.
     */
    public static AuthenticateOut fromJson(String json) throws Exception {
        Gson gson = new GsonBuilder().create();
        try {
            return gson.fromJson(json, AuthenticateOut.class);
        } catch (JsonSyntaxException unused) {
            throw new Exception(ASMAccessDlgSDKHelper.decode(""));
        }
    }

    public String getAssertion() {
        return this.assertion;
    }

    public void setAssertion(String assertion) {
        this.assertion = assertion;
    }

    public String getAssertionScheme() {
        return this.assertionScheme;
    }

    @Override
    public String toString() {
        // Null fields appear as "null" between the decoded separators.
        StringBuilder insert = new StringBuilder().insert(0, FailAuthContext.decodeString(""));
        insert.append(this.assertion);
        insert.append(ASMAccessDlgSDKHelper.decode(""));
        insert.append(this.assertionScheme);
        insert.append(FailAuthContext.decodeString(""));
        return insert.toString();
    }

    public String toPrettyJson() {
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }

    public void setAssertionScheme(String assertionScheme) {
        this.assertionScheme = assertionScheme;
    }

    /**
     * Null fields are omitted from the JSON.
     */
    public String toJson() {
        return new GsonBuilder().create().toJson(this);
    }
}
