/*
 * Holds an app id, an app certificate hash and a certificate filter, all set once by the
 * constructor and never exposed through accessors.
 */
package com.dalleria.touchen.onepass.sdk.structs;

public class InfoSamsungPass implements SdkStructure {
    String appCertHash;
    String appId;
    String certFilter;

    public InfoSamsungPass(String appId, String appCertHash, String certFilter) {
        this.appId = appId;
        this.appCertHash = appCertHash;
        this.certFilter = certFilter;
    }
}
