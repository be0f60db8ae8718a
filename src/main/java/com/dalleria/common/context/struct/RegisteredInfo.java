/*
 * Only getters exist; loginId and deviceList are never assigned in this class, so an instance made
 * with new holds nulls.
 */
package com.dalleria.common.context.struct;

/**
 * A user's registrations as the server lists them: the login and the user's devices.
 */
public class RegisteredInfo {

    private String loginId;

    private DeviceInfo[] deviceList;

    public String getLoginId() {
        return loginId;
    }

    public DeviceInfo[] getDeviceList() {
        return deviceList;
    }
}
