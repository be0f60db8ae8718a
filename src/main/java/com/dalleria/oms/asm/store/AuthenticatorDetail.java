/*
 * Mutable holder for one authenticator's display fields plus a key id and a long timestamp. It is
 * filled through setters and printed by toString, which interleaves every field with separator
 * text decoded through AsmLogStrings and FailAuthContext.
 */
package com.dalleria.oms.asm.store;

import com.dalleria.oms.asm.context.FailAuthContext;

public class AuthenticatorDetail {

    private String authenticatorName;
    private String userName;
    private String displayName;
    private String description;
    private String icon;
    private String keyId;
    /**
     * Stays 0 until setTimestamp is called; no unit or range is checked here.
     */
    private long timestamp;

    public String getAuthenticatorName() {
        return authenticatorName;
    }

    public String getUserName() {

        return userName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getIcon() {
        return icon;
    }

    public String getDescription() {
        return description;
    }

    public String getKeyId() {
        return keyId;
    }

    @Override
    public String toString()
    {
        // Unset string fields are concatenated as the text null, so this never throws on missing
        // values, and the timestamp appears in decimal.
        return AsmLogStrings.decode("")+authenticatorName+FailAuthContext.decodeString("")+displayName+
                AsmLogStrings.decode("")+description+FailAuthContext.decodeString("")+
                icon+AsmLogStrings.decode("")+userName+FailAuthContext.decodeString("")+
                keyId+AsmLogStrings.decode("")+timestamp+FailAuthContext.decodeString("");
    }

    public long getTimestamp() {
        return timestamp;
    }


    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setAuthenticatorName(String authenticatorName) {
        this.authenticatorName = authenticatorName;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

}
