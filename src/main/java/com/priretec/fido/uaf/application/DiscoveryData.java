/*
 * A data holder for the DISCOVER reply that travels as JSON through the shared GsonHolder.GSON
 * instance. Callers either fill it with the setters and call toJSON, or call fromJSON on an
 * existing object to load a received reply into it. Gson reads and writes the private fields
 * directly, which is why only availableAuthenticators has a getter. The three static string
 * readers return their argument unchanged.
 */
package com.priretec.fido.uaf.application;

import com.priretec.fido.uaf.protocol.Version;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

/**
 * What the UAF client tells its caller on DISCOVER (FIDO UAF Application API 1.0, 3.1.1
 * DiscoveryData): the UAF versions it speaks, who made it, and the authenticators it can use.
 */
public class DiscoveryData {
    private Version[] supportedUAFVersions;
    private String clientVendor;
    private Version clientVersion;
    private Authenticator[] availableAuthenticators;

    public void setSupportedUAFVersions(Version[] supportedUAFVersions) {
        this.supportedUAFVersions = supportedUAFVersions;
    }

    public void setClientVendor(String clientVendor) {
        this.clientVendor = clientVendor;
    }

    public void setClientVersion(Version clientVersion) {
        this.clientVersion = clientVersion;
    }

    public Authenticator[] getAvailableAuthenticators() {
        return availableAuthenticators;
    }

    public void setAvailableAuthenticators(Authenticator[] availableAuthenticators) {
        this.availableAuthenticators = availableAuthenticators;
    }

    public String toJSON() {
        return GsonHolder.GSON.toJson(this);
    }

    /**
     * Gson cannot fill an existing object, so the reply is parsed into a fresh instance and all
     * four fields are copied over. A key missing from the JSON therefore sets its field to null
     * here, replacing any earlier value.
     */
    public void fromJSON(String json) {
        DiscoveryData data = GsonHolder.GSON.fromJson(json, DiscoveryData.class);
        this.supportedUAFVersions = data.supportedUAFVersions;
        this.clientVendor = data.clientVendor;
        this.clientVersion = data.clientVersion;
        this.availableAuthenticators = data.availableAuthenticators;
    }

    // Hidden-string readers: the decoder is not in the sources, so the argument comes back unchanged.

    public static String decode(String s) {
        return s;
    }

    public static String decodeText(String s) {
        return s;
    }

    public static String unscramble(String s) {
        return s;
    }
}
