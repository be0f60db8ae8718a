/*
 * Static settings that RaonHttpRequest.post reads at the start of each request, so a change
 * applies process-wide to requests that begin afterwards.
 */
package com.dalleria.common.http;

import com.dalleria.touchen.onepass.sdk.datastore.OPDataManager;

/**
 * Connection settings shared by every request of the SDK.
 */
public class RaonHttpManager {

    /**
     * Seconds; post multiplies the value by 1000, so 30 becomes 30000 ms. 0 means no timeout, and
     * a negative value makes HttpURLConnection throw.
     */
    private static int connectionTimeoutSec = 30;

    private static int readTimeoutSec = 30;

    public static void setConnectionTimeoutSec(int sec) {
        connectionTimeoutSec = sec;
    }

    public static void setReadTimeoutSec(int sec) {
        readTimeoutSec = sec;
    }

    public static int getConnectionTimeoutSec() {
        return connectionTimeoutSec;
    }

    public static int getReadTimeoutSec() {
        return readTimeoutSec;
    }

    /**
     * @return the CA certificate the host app set with OnePassManager.SetCACertificate, or null
     */
    public static byte[] getCertificationCA() {
        return OPDataManager.getData();
    }
}
