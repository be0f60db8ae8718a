/*
 * Carries the ASM's result as JSON: fromJSON parses it with the shared GsonHolder.GSON and toJSON
 * writes it, with field names serving as the keys. The split between setters and getters shows the
 * direction of each field. authToken, finalchallenge and privatePublickey can only be set and
 * leave through toJSON. multiSignedData, p7SignedData and p7SignedDataList have only getters, so
 * they arrive only through fromJSON.
 */
package com.dalleria.common.context.data;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

/**
 * What the ASM returns to the SDK besides the UAF response: tokens, signatures and certificates
 * it made.
 */
public class ResponseDataFromASMContext {

    private String authToken;
    private String finalchallenge;
    private String newcustomchallenge;
    /**
     * The getters hand out these arrays themselves, not copies, so writing into a returned array
     * changes this object and any JSON it produces later.
     */
    private byte[] privateCertificate;
    private byte[] privatePublickey;
    private byte[] privateSequencePubkeyInfo;
    private ResponseMultiSignDataContext[] multiSignedData;
    private String p7SignedData;
    private String[] p7SignedDataList;

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public void setFinalchallenge(String finalchallenge) {
        this.finalchallenge = finalchallenge;
    }

    public String getNewcustomchallenge() {
        return newcustomchallenge;
    }

    public void setNewcustomchallenge(String newcustomchallenge) {
        this.newcustomchallenge = newcustomchallenge;
    }

    public byte[] getPrivateCertificate() {
        return privateCertificate;
    }

    public void setPrivateCertificate(byte[] privateCertificate) {
        this.privateCertificate = privateCertificate;
    }

    public void setPrivatePublickey(byte[] privatePublickey) {
        this.privatePublickey = privatePublickey;
    }

    public byte[] getPrivateSequencePubkeyInfo() {
        return privateSequencePubkeyInfo;
    }

    public void setPrivateSequencePubkeyInfo(byte[] privateSequencePubkeyInfo) {
        this.privateSequencePubkeyInfo = privateSequencePubkeyInfo;
    }

    public ResponseMultiSignDataContext[] getMultiSignedData() {
        return multiSignedData;
    }

    public String getP7SignedData() {
        return p7SignedData;
    }

    public String[] getP7SignedDataList() {
        return p7SignedDataList;
    }

    public String toJSON() {
        return GsonHolder.GSON.toJson(this);
    }

    /**
     * Malformed JSON throws Gson's unchecked JsonSyntaxException; keys missing from the JSON leave
     * their fields null.
     */
    public static ResponseDataFromASMContext fromJSON(String json) {
        return GsonHolder.GSON.fromJson(json, ResponseDataFromASMContext.class);
    }
}
