/*
 * Holds the fields every ASM request shares (type, ASM version, authenticator index, extensions)
 * and converts them to and from JSON with Gson. Subclasses such as AuthenticateRequest add their
 * own arguments and inherit this constructor's default version.
 */
package com.dalleria.oms.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dalleria.oms.asm.store.AsmStoreStrings;

import java.util.Arrays;

public class ASMRequest {
    private Short authenticatorIndex;
    private Extension[] exts;
    private String requestType;
    private Version asmVersion;

    /**
     * Gson calls this no-argument constructor when parsing, so JSON without asmVersion still
     * yields version 1.0, while JSON that has it overwrites the default.
     */
    public ASMRequest() {
        Version version = new Version();
        version.setMajor((short) 1);
        version.setMinor((short) 0);
        this.asmVersion = version;
    }

    /**
     * Gson returns null for null or empty input instead of throwing; only malformed JSON becomes
     * the checked Exception, and the JsonSyntaxException is not attached as its cause.
     */
    public static ASMRequest fromJson(String json) throws Exception {
        Gson gson = new GsonBuilder().create();
        try {
            return gson.fromJson(json, ASMRequest.class);
        } catch (JsonSyntaxException unused) {
            throw new Exception(Extension.decode(""));
        }
    }

    public String toJson() {
        // Gson leaves out null fields by default, so an unset authenticatorIndex or exts is simply
        // absent from the output.
        return new GsonBuilder().create().toJson(this);
    }

    public String getRequestType() {
        return this.requestType;
    }

    @Override
    public String toString() {
        // Separators come from decoding helpers; null fields print as "null" and the extension
        // array is expanded with Arrays.toString.
        StringBuilder insert = new StringBuilder().insert(0, AsmStoreStrings.decode(""));
        insert.append(this.requestType);
        insert.append(Extension.decode(""));
        insert.append(this.asmVersion);
        insert.append(AsmStoreStrings.decode(""));
        insert.append(this.authenticatorIndex);
        insert.append(Extension.decode(""));
        insert.append(Arrays.toString(this.exts));
        insert.append(AsmStoreStrings.decode(""));
        return insert.toString();
    }

    public Version getAsmVersion() {
        return this.asmVersion;
    }

    public Short getAuthenticatorIndex() {
        return this.authenticatorIndex;
    }

    public Extension[] getExts() {
        return this.exts;
    }

    /**
     * The field is a boxed Short, so passing null records that no index was given.
     */
    public void setAuthenticatorIndex(Short authenticatorIndex) {
        this.authenticatorIndex = authenticatorIndex;
    }

    public void setExts(Extension[] exts) {
        this.exts = exts;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String toPrettyJson() {
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }
}
