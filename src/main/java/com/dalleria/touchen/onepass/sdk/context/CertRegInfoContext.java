/*
 * Collects certificate-registration details (idn, client id, login id, user name, rlCode,
 * additional info, idn type) for rendering through GsonHolder.GSON. It also offers two static
 * helpers that convert text to and from URL-safe Base64 over UTF-8 bytes. The helpers use no
 * instance state.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.priretec.fido.util.Base64Wrapper;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

import java.io.UnsupportedEncodingException;

public class CertRegInfoContext implements RequestContext {

    private String idn;
    private String clientId;
    private String loginId;
    private String userName;
    private String rlCode;
    private String additionalInfo;
    private String idnType;

    /**
     * Inverse of encodeB64URL: it decodes URL-safe Base64 to bytes and reads them as UTF-8, so
     * "YWJj" gives "abc".
     */
    public static String decodeB64URL(String encode) throws UnsupportedEncodingException {
        String decode;
        decode = new String(Base64Wrapper.decodeUrlSafeFromString(encode), "UTF-8");
        return decode;
    }

    /**
     * Encodes the UTF-8 bytes of the text, so "abc" (bytes 61 62 63) gives "YWJj". Non-ASCII
     * characters take two to four bytes each before encoding. UTF-8 is a charset every Java
     * platform must support, so the declared UnsupportedEncodingException does not arise for this
     * name.
     */
    public static String encodeB64URL(String decode) throws UnsupportedEncodingException {
        String encode;
        encode = Base64Wrapper.encodeUrlSafeToString(decode.getBytes("UTF-8"));
        return encode;
    }

    public String getAdditionalInfo() {
        return additionalInfo;
    }

    public String getClientId() {
        return clientId;
    }

    public String getIdn() {
        return idn;
    }

    public String getIdnType() {return idnType;}

    public String getLoginId() {
        return loginId;
    }

    public String getRlCode() {
        return rlCode;
    }

    public String getUserName() {
        return userName;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setIdn(String idn) {
        this.idn = idn;
    }

    public void setIdnType(String idnType) {this.idnType = idnType;}

    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    public void setRlCode(String rlCode) {
        this.rlCode = rlCode;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String toJSON() {
        return GsonHolder.GSON.toJson(this);
    }
}
