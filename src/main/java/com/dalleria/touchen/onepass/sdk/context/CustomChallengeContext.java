/*
 * Derives a custom challenge as an HMAC-SHA256 over customData and extension, keyed by
 * serverChallenge, and checks a received value against it. The four fields come from setters or
 * fromJSON. getCustomChallengeBytes computes the MAC, getCustomChallenge Base64url-encodes it, and
 * verifyCustomChallenge compares strings. customData and extension are held Base64url-encoded, and
 * the *Msg accessors convert them to and from plain UTF-8 text.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.priretec.fido.util.Base64Wrapper;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

import java.io.UnsupportedEncodingException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CustomChallengeContext implements RequestContext {
    private String customChallengeVersion;
    private String customData;
    private String extension;
    private String serverChallenge;

    public static CustomChallengeContext fromJSON(String json) {
        return GsonHolder.GSON.fromJson(json, CustomChallengeContext.class);
    }

    /**
     * Any exception thrown while encoding is printed and turned into a null return.
     */
    public String getCustomChallenge() {
        String customChallenge = null;
        try {
            return Base64Wrapper.encodeUrlSafeToString(getCustomChallengeBytes());
        } catch (Exception e) {
            e.printStackTrace();
            return customChallenge;
        }
    }

    /**
     * Returns the 32-byte HMAC-SHA256 result on success, and null if any step throws, for example
     * when serverChallenge is null.
     */
    public byte[] getCustomChallengeBytes() {
        byte[] byRet = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            // The key is the UTF-8 bytes of the serverChallenge text as stored, not the bytes
            // getServerChallengeBytes decodes from it.
            mac.init(new SecretKeySpec(this.serverChallenge.getBytes("UTF-8"), "HmacSHA256"));
            // Null or empty parts are skipped, and customData is fed before extension. The MAC
            // covers their concatenation in that order, so both sides must use the same fields in
            // the same order to match.
            if (!(this.customData == null || this.customData.length() == 0)) {
                mac.update(this.customData.getBytes());
            }
            if (!(this.extension == null || this.extension.length() == 0)) {
                mac.update(this.extension.getBytes());
            }
            byRet = mac.doFinal();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return byRet;
    }

    public String getCustomChallengeVersion() {
        return this.customChallengeVersion;
    }

    public String getCustomData() {
        return this.customData;
    }

    /**
     * Returns null for a null or whitespace-only field. Otherwise it decodes Base64url and reads
     * the bytes as UTF-8, so a stored "YWJj" yields "abc".
     */
    public String getCustomDataMsg() {
        String str = null;
        try {
            if (this.customData == null) {
                return str;
            }
            if (this.customData.trim().length() == 0) {
                return str;
            }
            return new String(Base64Wrapper.decodeUrlSafeFromString(this.customData), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return str;
        }
    }

    public String getExtension() {
        return this.extension;
    }

    public String getExtensionMsg() {
        String str = null;
        try {
            if (this.extension == null) {
                return str;
            }
            if (this.extension.trim().length() == 0) {
                return str;
            }
            return new String(Base64Wrapper.decodeUrlSafeFromString(this.extension), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return str;
        }
    }

    public String getServerChallenge() {
        return this.serverChallenge;
    }

    /**
     * Decodes serverChallenge as Base64url. The MAC key in getCustomChallengeBytes does not pass
     * through this step.
     */
    public byte[] getServerChallengeBytes() {
        return Base64Wrapper.decodeUrlSafeFromString(this.serverChallenge);
    }

    public void setCustomChallengeVersion(String customChallengeVersion) {
        this.customChallengeVersion = customChallengeVersion;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    /**
     * Stores the Base64url form of the text's UTF-8 bytes, so setCustomDataMsg("abc") sets
     * customData to "YWJj", which getCustomDataMsg turns back into "abc". If encoding throws,
     * customData keeps its old value.
     */
    public void setCustomDataMsg(String customMsg) {
        try {
            this.customData = Base64Wrapper.encodeUrlSafeToString(customMsg.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * Uses the same encoding as setCustomDataMsg, applied to extension.
     */
    public void setExtensionMsg(String extensionMsg) {
        try {
            this.extension = Base64Wrapper.encodeUrlSafeToString(extensionMsg.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void setServerChallenge(String serverChallenge) {
        this.serverChallenge = serverChallenge;
    }

    public String toJSON() {
        return GsonHolder.GSON.toJson(this);
    }

    /**
     * Returns false for a null argument or any exception. Otherwise it returns true only when the
     * argument equals the freshly computed Base64url string exactly, case included; if the MAC
     * can't be computed, getCustomChallenge gives null and equals yields false.
     */
    public boolean verifyCustomChallenge(String challenge) {
        if (challenge == null) {
            return false;
        }
        try {
            return challenge.equals(getCustomChallenge());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
