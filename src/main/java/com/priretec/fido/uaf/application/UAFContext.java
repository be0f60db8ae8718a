/*
 * Filled through setters and serialized by toJson or toJSON via GsonHolder.GSON. getData and
 * getContextInfo hand back this same object, so setters called on their result change this context
 * rather than a copy.
 */
package com.priretec.fido.uaf.application;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

/**
 * The context string of a {@link GetUAFRequest}: who asks (application, facet) and for which
 * transaction.
 */
public class UAFContext {

    private String appId;

    private String appUrl;

    private String facetId;

    private String userId;

    private String computedFacetId;

    /** @return this context, whose setters fill it */
    public UAFContext getData() {
        // No copy is made, so a later setter call also changes what earlier callers of getData
        // hold.
        return this;
    }

    /** @return this context, whose setters fill it */
    public UAFContext getContextInfo() {
        return this;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }

    public void setFacetId(String facetId) {
        this.facetId = facetId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setComputedFacetId(String computedFacetId) {
        this.computedFacetId = computedFacetId;
    }

    public String toJson() {
        return GsonHolder.GSON.toJson(this);
    }

    public String toJSON() {
        return toJson();
    }
}
