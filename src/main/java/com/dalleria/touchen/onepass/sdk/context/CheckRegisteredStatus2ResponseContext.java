/*
 * Response to checkRegisteredStatus2, built from JSON text by fromJSON, exposing a result code, a
 * message and a ResultDataContext. getCertificateInfo walks that data from registered login
 * entries down to their devices to find the certificate list for one login id and device id pair.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.priretec.fido.uaf.application.StatusCode;
import com.priretec.fido.uaf.metadata.VerificationMethodDescriptor;
import com.dalleria.common.context.struct.CertInfo;
import com.dalleria.common.context.struct.DeviceInfo;
import com.dalleria.common.context.struct.RegisteredInfo;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.common.ByteUtils;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class CheckRegisteredStatus2ResponseContext implements RequestContext {
    private final String CLASS_NAME = "OnePassManager";
    private String resultCode;
    private ResultDataContext resultData;
    private String resultMsg;

    public static CheckRegisteredStatus2ResponseContext fromJSON(String json) {
        return GsonHolder.GSON.fromJson(json, CheckRegisteredStatus2ResponseContext.class);
    }

    public CertInfo[] getCertificateInfo(String loginId, String deviceId) {
        // A login or device id that ByteUtils.isEmptyString judges empty is logged as an error and
        // answered with null before any lookup.
        if (ByteUtils.isEmptyString(loginId) || ByteUtils.isEmptyString(deviceId)) {
            OnePassLogger.e(CLASS_NAME, StatusCode.decodeText(""), VerificationMethodDescriptor.decodeString(""));
            return null;
        }
        // Scans entries in list order and does not stop at the first login match. With entries
        // [u1: d1] and [u1: d2], a lookup for u1 and d2 misses in the first entry and returns d2's
        // certificates from the second. Null entries are skipped.
        for (RegisteredInfo info : getResultData().getRegisteredList()) {
            if (info != null && info.getLoginId().equals(loginId)) {
                for (DeviceInfo deviceInfo : info.getDeviceList()) {
                    if (deviceInfo.getDeviceId().equals(deviceId)) {
                        return deviceInfo.getCertList();
                    }
                }
            }
        }
        // Reached when no entry matches both ids, returning the same null as the empty-input case.
        return null;
    }

    public String getResultCode() {
        return this.resultCode;
    }

    public ResultDataContext getResultData() {
        return this.resultData;
    }

    public String getResultMsg() {
        return this.resultMsg;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public void setResultData(ResultDataContext resultData) {
        this.resultData = resultData;
    }

    public void setResultMsg(String resultMsg) {
        this.resultMsg = resultMsg;
    }
}
