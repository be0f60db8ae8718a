/*
 * Both fields have only getters, and nothing in this class assigns them, so they stay null unless
 * set from outside the class.
 */
package com.dalleria.common.context.struct;

/**
 * One registered device and the certificates on it.
 */
public class DeviceInfo {

    private String deviceId;

    private CertInfo[] certList;

    public String getDeviceId() {
        return deviceId;
    }

    public CertInfo[] getCertList() {
        return certList;
    }
}
