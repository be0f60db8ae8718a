/*
 * Holds a certificate and a public-key hash and renders them through the shared GsonHolder.GSON
 * instance, either as JSON text via toJSON or as a Gson tree via getObject.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class AdditionalBioCertResponseContext implements RequestContext {
    private String certificate;
    private String pukHash;

    public String getCertificate() {
        return certificate;
    }

    /**
     * Returns a JsonElement tree instead of text, which can be added to a larger Gson structure.
     */
    public Object getObject() {
        return GsonHolder.GSON.toJsonTree(this);
    }

    public String getPukHash() {
        return pukHash;
    }

    public void setCertificate(String certificate) {
        this.certificate = certificate;
    }

    public void setPukHash(String pukHash) {
        this.pukHash = pukHash;
    }

    public String toJSON() {
        return GsonHolder.GSON.toJson(this);
    }
}
