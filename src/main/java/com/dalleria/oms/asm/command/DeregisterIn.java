/*
 * Holds the app ID and key ID of a deregister request with Gson conversion and a readable
 * toString. The class also provides a character decoder, decodeXor, and both decode and D_3
 * forward to it unchanged.
 */
package com.dalleria.oms.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dalleria.oms.asm.store.AsmStoreStrings;
import com.dalleria.oms.auth.storage.SecureStorageSetup;

public class DeregisterIn {
    private String appID;
    private String keyID;

    // Walks the string from the end, XOR-ing characters alternately with two fixed keys.
    public static String decodeXor(String str) {
        // The output has the same length as the input; empty input skips the loop and returns an
        // empty string.
        int length = str.length();
        char[] chars = new char[length];
        int i = length - 1;
        while (i >= 0) {
            char charAt = str.charAt(i);
            int prev = i - 1;
            // The last character and every second one before it use ':', and the others use 'B';
            // for a length-3 input, indices 2 and 0 get ':' and index 1 gets 'B'.
            chars[i] = (char) (charAt ^ ':');
            // prev drops below 0 only on odd lengths, once index 0 is done; breaking here keeps
            // the loop from reading index -1, while even lengths end when i reaches -1.
            if (prev < 0) {
                break;
            }
            i -= 2;
            chars[prev] = (char) (str.charAt(prev) ^ 'B');
        }
        return new String(chars);
    }

    public String toPrettyJson() {
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }

    public String getAppID() {
        return this.appID;
    }

    public String toJson() {
        return new GsonBuilder().create().toJson(this);
    }

    @Override
    public String toString() {
        // Null fields print as "null" between the decoded separators.
        StringBuilder insert = new StringBuilder().insert(0, SecureStorageSetup.decode(""));
        insert.append(this.appID);
        insert.append(AsmStoreStrings.decode(""));
        insert.append(this.keyID);
        insert.append(SecureStorageSetup.decode(""));
        return insert.toString();
    }

    public static DeregisterIn fromJson(String str) throws Exception {
        Gson create = new GsonBuilder().create();
        try {
            return create.fromJson(str, DeregisterIn.class);
        } catch (JsonSyntaxException unused) {
            // Only malformed JSON reaches this branch; null or empty input makes Gson return null.
            throw new Exception(AsmStoreStrings.decode(""));
        }
    }

    public void setAppID(String str) {
        this.appID = str;
    }

    public String getKeyID() {
        return this.keyID;
    }

    public void setKeyID(String str) {
        this.keyID = str;
    }

    /**
     * Forwards to decodeXor without changing the input or the result.
     */
    public static String decode(String s) {
        return decodeXor(s);
    }

    public static String D_3(String s) {
        return decodeXor(s);
    }
}
