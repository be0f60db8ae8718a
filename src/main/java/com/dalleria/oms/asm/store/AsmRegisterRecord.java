/*
 * Plain holder for one registration row. loadRecords fills it from the register table and
 * saveRecord writes it back, each field mapping to one column.
 */
package com.dalleria.oms.asm.store;

/** One registration the ASM keeps: the app, the authenticator and the key handle it holds. */
public class AsmRegisterRecord {
    /**
     * aaid and keyId together form the table's primary key; saveRecord refuses a record where
     * either is null.
     */
    private String aaid;
    private String appId;
    private String callerId;
    private String keyId;
    private String publicKey;
    private String personaId;
    /**
     * Orders the results of loadRecords. A record whose time was never set keeps 0 and sorts
     * before any positive time.
     */
    private long timestamp;

    public String getAaid() {
        return aaid;
    }

    public void setAaid(String aaid) {
        this.aaid = aaid;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getCallerId() {
        return callerId;
    }

    public void setCallerId(String callerId) {
        this.callerId = callerId;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getPersonaId() {
        return personaId;
    }

    public void setPersonaId(String personaId) {
        this.personaId = personaId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
