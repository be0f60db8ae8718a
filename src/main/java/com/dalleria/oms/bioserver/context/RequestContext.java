/*
 * Base type for request payloads. Subclasses hold the request fields and name their command, and
 * toJSON turns the whole object into a JSON envelope. The object is serialized with Gson and
 * encrypted under a fresh 16-byte key. That key is then wrapped, so the envelope holds a plain
 * command plus two URL-safe Base64 strings.
 */
package com.dalleria.oms.bioserver.context;

import com.priretec.fido.util.Base64Wrapper;
import com.dalleria.oms.bioserver.CryptoUtil;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

import org.json.JSONObject;

public abstract class RequestContext {
    public final String COMMAND = "command";
    public final String ENC_DATA = "";
    public final String ENC_KEY = "";

    public abstract String getCommand();

    /**
     * Returns null instead of throwing if serialization, key generation, encryption or wrapping
     * fails, so callers must check for null.
     */
    public String toJSON() {
        try {
            // Gson works on the runtime subclass, so that subclass's fields end up in the
            // encrypted data.
            String data = GsonHolder.GSON.toJson(this);
            byte[] aesKey = CryptoUtil.generateBytes(16);
            byte[] encData = CryptoUtil.encrypt(aesKey, data.getBytes());
            // A new random key is made on each call, and only its wrapped form leaves the method.
            byte[] encKey = CryptoUtil.wrapKey(aesKey);

            JSONObject jobjRequest = new JSONObject();
            jobjRequest.put(COMMAND, getCommand());
            jobjRequest.put(ENC_DATA, Base64Wrapper.encodeUrlSafeToString(encData));
            jobjRequest.put(ENC_KEY, Base64Wrapper.encodeUrlSafeToString(encKey));

            return jobjRequest.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Decodes a string by XOR-ing its characters from the end,
     * alternating between the keys '1' and 'F'.
     */
    public static String decode(String in) {
        int ilen = in.length();
        char[] data = new char[ilen];
        // Walks from the last index, so the key depends on the distance from the end: a
        // 3-character input gets index 2 XORed with '1', index 1 with 'F' and index 0 with '1'.
        // XOR undoes itself, so decoding twice gives back the input.
        for (int index = ilen - 1; index >= 0; ) {
            data[index] = (char) (in.charAt(index) ^ '1');
            index -= 1;
            // Stops odd-length input before the 'F' step would read index -1.
            if (index < 0) {
                break;
            }
            data[index] = (char) (in.charAt(index) ^ 'F');
            index -= 1;
        }

        return new String(data);
    }
}
