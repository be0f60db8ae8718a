/*
 * Buckets authenticator records into nine lazily created AuthenticatorListItems groups, keyed by
 * keyProtection code, and lets callers walk those groups in a fixed order. Records are first
 * registered by aaid with put. addInfo then looks a record up by aaid and files it, together with
 * its AuthenticatorInfo, so put must come before addInfo for that aaid. Codes above 512 fold into
 * a lower group: 2048 and 131072 go to "2", 16384 and 32768 go to "4", 8192 goes to "16", 4096
 * goes to "64", and 65536 goes to "128". firstGroup and nextGroup share the cursor field to step
 * through the non-null groups.
 */
package com.dalleria.touchen.onepass.sdk.structs;

import android.content.Context;

import com.priretec.fido.uaf.protocol.AuthenticatorInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AuthGroupRegistry {
    /**
     * The add and groupFor switches have no case for "1", "1024" or the empty code, so records
     * carrying those keyProtection values are dropped without notice.
     */
    public static final String CODE_1 = "1";
    public static final String CODE_1024 = "1024";
    public static final String CODE_128 = "128";
    public static final String CODE_16 = "16";
    public static final String CODE_16384 = "16384";
    public static final String CODE_2 = "2";
    public static final String CODE_2048 = "2048";
    public static final String CODE_256 = "256";
    public static final String CODE_32 = "32";
    public static final String CODE_32768 = "32768";
    public static final String CODE_4 = "4";
    public static final String CODE_4096 = "4096";
    public static final String CODE_512 = "512";
    public static final String CODE_64 = "64";
    public static final String CODE_65536 = "65536";
    public static final String CODE_8 = "8";
    public static final String CODE_8192 = "8192";
    public static final String CODE_EMPTY = "";
    private HashMap<String, AuthInfo> entries;
    /**
     * Each group stays null until the first record for its code or a folded code arrives.
     */
    AuthenticatorListItems group128 = null;
    AuthenticatorListItems group16 = null;
    AuthenticatorListItems group2 = null;
    AuthenticatorListItems group256 = null;
    AuthenticatorListItems group32 = null;
    AuthenticatorListItems group4 = null;
    AuthenticatorListItems group512 = null;
    AuthenticatorListItems group64 = null;
    AuthenticatorListItems group8 = null;

    private Context context;
    /**
     * Index into supportedCodes of the next code that nextGroup will examine.
     */
    private int cursor = 0;
    /**
     * The order here fixes the order in which firstGroup and nextGroup return groups, and the set
     * of groups countGroups counts.
     */
    private String[] supportedCodes;

    public AuthGroupRegistry(Context context) {
        this.supportedCodes = new String[]{"2", "4", "8", "16", "32", "64", "128", "256", "512"};
        this.entries = new HashMap<>();
        this.context = context;
    }

    /**
     * Switching on a String throws NullPointerException when keyProtection is null. For example,
     * "4096" creates group64 with label "64" if it is still missing, then adds the record to it.
     */
    public void add(AuthInfo authInfo) {
        switch (authInfo.keyProtection) {
            case "2":
                if (this.group2 == null) {
                    this.group2 = new AuthenticatorListItems("2", this.context);
                }
                this.group2.addEntry(authInfo);
                return;
            case "4":
                if (this.group4 == null) {
                    this.group4 = new AuthenticatorListItems("4", this.context);
                }
                this.group4.addEntry(authInfo);
                return;
            case "8":
                if (this.group8 == null) {
                    this.group8 = new AuthenticatorListItems("8", this.context);
                }
                this.group8.addEntry(authInfo);
                return;
            case "16":
                if (this.group16 == null) {
                    this.group16 = new AuthenticatorListItems("16", this.context);
                }
                this.group16.addEntry(authInfo);
                return;
            case "32":
                if (this.group32 == null) {
                    this.group32 = new AuthenticatorListItems("32", this.context);
                }
                this.group32.addEntry(authInfo);
                return;
            case "64":
                if (this.group64 == null) {
                    this.group64 = new AuthenticatorListItems("64", this.context);
                }
                this.group64.addEntry(authInfo);
                return;
            case "128":
                if (this.group128 == null) {
                    this.group128 = new AuthenticatorListItems("128", this.context);
                }
                this.group128.addEntry(authInfo);
                return;
            case "256":
                if (this.group256 == null) {
                    this.group256 = new AuthenticatorListItems("256", this.context);
                }
                this.group256.addEntry(authInfo);
                return;
            case "512":
                if (this.group512 == null) {
                    this.group512 = new AuthenticatorListItems("512", this.context);
                }
                this.group512.addEntry(authInfo);
                return;
            case "2048":
                if (this.group2 == null) {
                    this.group2 = new AuthenticatorListItems("2", this.context);
                }
                this.group2.addEntry(authInfo);
                return;
            case "4096":
                if (this.group64 == null) {
                    this.group64 = new AuthenticatorListItems("64", this.context);
                }
                this.group64.addEntry(authInfo);
                return;
            case "8192":
                if (this.group16 == null) {
                    this.group16 = new AuthenticatorListItems("16", this.context);
                }
                this.group16.addEntry(authInfo);
                return;
            case "16384":
                if (this.group4 == null) {
                    this.group4 = new AuthenticatorListItems("4", this.context);
                }
                this.group4.addEntry(authInfo);
                return;
            case "32768":
                if (this.group4 == null) {
                    this.group4 = new AuthenticatorListItems("4", this.context);
                }
                this.group4.addEntry(authInfo);
                return;
            case "65536":
                if (this.group128 == null) {
                    this.group128 = new AuthenticatorListItems("128", this.context);
                }
                this.group128.addEntry(authInfo);
                return;
            case "131072":
                if (this.group2 == null) {
                    this.group2 = new AuthenticatorListItems("2", this.context);
                }
                this.group2.addEntry(authInfo);
                return;
            default:
                return;
        }
    }

    /**
     * Does nothing when the AuthenticatorInfo has no aaid or the aaid was never registered through
     * put.
     */
    public void addInfo(AuthenticatorInfo authenticatorInfo) {
        String aaid = authenticatorInfo.getAaid();
        if (aaid != null) {
            AuthInfo entry = getEntry(aaid);
            if (entry != null) {
                addWithInfo(entry, authenticatorInfo);
            }
        }
    }

    /**
     * Uses the same code-to-group folding as add, but forwards the AuthenticatorInfo along with
     * the record.
     */
    public void addWithInfo(AuthInfo authInfo, AuthenticatorInfo authenticatorInfo) {
        switch (authInfo.keyProtection) {
            case "2":
                if (this.group2 == null) {
                    this.group2 = new AuthenticatorListItems("2", this.context);
                }
                this.group2.addEntryWithInfo(authInfo, authenticatorInfo);
                return;
            case "4":
                if (this.group4 == null) {
                    this.group4 = new AuthenticatorListItems("4", this.context);
                }
                this.group4.addEntryWithInfo(authInfo, authenticatorInfo);
                return;
            case "8":
                if (this.group8 == null) {
                    this.group8 = new AuthenticatorListItems("8", this.context);
                }
                this.group8.addEntryWithInfo(authInfo, authenticatorInfo);
                return;
            case "16":
                if (this.group16 == null) {
                    this.group16 = new AuthenticatorListItems("16", this.context);
                }
                this.group16.addEntryWithInfo(authInfo, authenticatorInfo);
                return;
            case "32":
                if (this.group32 == null) {
                    this.group32 = new AuthenticatorListItems("32", this.context);
                }
                this.group32.addEntryWithInfo(authInfo, authenticatorInfo);
                return;
            case "64":
                if (this.group64 == null) {
                    this.group64 = new AuthenticatorListItems("64", this.context);
                }
                this.group64.addEntryWithInfo(authInfo, authenticatorInfo);
                return;
            case "128":
                if (this.group128 == null) {
                    this.group128 = new AuthenticatorListItems("128", this.context);
                }
                this.group128.addEntryWithInfo(authInfo, authenticatorInfo);
                return;
            case "256":
                if (this.group256 == null) {
                    this.group256 = new AuthenticatorListItems("256", this.context);
                }
                this.group256.addEntryWithInfo(authInfo, authenticatorInfo);
                return;
            case "512":
                if (this.group512 == null) {
                    this.group512 = new AuthenticatorListItems("512", this.context);
                }
                this.group512.addEntryWithInfo(authInfo, authenticatorInfo);
                return;
            case "2048":
                if (this.group2 == null) {
                    this.group2 = new AuthenticatorListItems("2", this.context);
                }
                this.group2.addEntryWithInfo(authInfo, authenticatorInfo);
                return;
            case "4096":
                if (this.group64 == null) {
                    this.group64 = new AuthenticatorListItems("64", this.context);
                }
                this.group64.addEntryWithInfo(authInfo, authenticatorInfo);
                return;
            case "8192":
                if (this.group16 == null) {
                    this.group16 = new AuthenticatorListItems("16", this.context);
                }
                this.group16.addEntryWithInfo(authInfo, authenticatorInfo);
                return;
            case "16384":
                if (this.group4 == null) {
                    this.group4 = new AuthenticatorListItems("4", this.context);
                }
                this.group4.addEntryWithInfo(authInfo, authenticatorInfo);
                return;
            case "32768":
                if (this.group4 == null) {
                    this.group4 = new AuthenticatorListItems("4", this.context);
                }
                this.group4.addEntryWithInfo(authInfo, authenticatorInfo);
                return;
            case "65536":
                if (this.group128 == null) {
                    this.group128 = new AuthenticatorListItems("128", this.context);
                }
                this.group128.addEntryWithInfo(authInfo, authenticatorInfo);
                return;
            case "131072":
                if (this.group2 == null) {
                    this.group2 = new AuthenticatorListItems("2", this.context);
                }
                this.group2.addEntryWithInfo(authInfo, authenticatorInfo);
                return;
            default:
                return;
        }
    }

    /**
     * Clears each existing group but leaves the fields non-null, so countGroups and nextGroup
     * still see the emptied groups afterwards. The entries map is left untouched.
     */
    public void close() {
        if (this.group2 != null) {
            this.group2.clear();
        }
        if (this.group4 != null) {
            this.group4.clear();
        }
        if (this.group8 != null) {
            this.group8.clear();
        }
        if (this.group16 != null) {
            this.group16.clear();
        }
        if (this.group32 != null) {
            this.group32.clear();
        }
        if (this.group64 != null) {
            this.group64.clear();
        }
        if (this.group128 != null) {
            this.group128.clear();
        }
        if (this.group256 != null) {
            this.group256.clear();
        }
        if (this.group512 != null) {
            this.group512.clear();
        }
    }

    /**
     * Each of the nine supported codes maps to a distinct field, so the result ranges from 0 to 9.
     */
    public int countGroups() {
        int i = 0;
        for (int index = 0; index < this.supportedCodes.length; index++) {
            if (groupFor(this.supportedCodes[index]) != null) {
                i++;
            }
        }
        return i;
    }

    /**
     * Returns null for an aaid that was never put.
     */
    public AuthInfo getEntry(String aaid) {
        return this.entries.get(aaid);
    }

    /**
     * Mirrors the folding in add, so a folded code such as "8192" resolves to group16. Unknown
     * codes return null.
     */
    private AuthenticatorListItems groupFor(String code) {
        switch (code) {
            case "2":
                return this.group2;
            case "4":
                return this.group4;
            case "8":
                return this.group8;
            case "16":
                return this.group16;
            case "32":
                return this.group32;
            case "64":
                return this.group64;
            case "128":
                return this.group128;
            case "256":
                return this.group256;
            case "512":
                return this.group512;
            case "2048":
                return this.group2;
            case "4096":
                return this.group64;
            case "8192":
                return this.group16;
            case "16384":
                return this.group4;
            case "32768":
                return this.group4;
            case "65536":
                return this.group128;
            case "131072":
                return this.group2;
            default:
                return null;
        }
    }

    /**
     * Restarts iteration from the first supported code.
     */
    public AuthenticatorListItems firstGroup() {
        this.cursor = 0;
        return nextGroup();
    }

    /**
     * The cursor advances past every code examined, including the one that matched, so the next
     * call resumes after it. With only group4 and group64 present, firstGroup checks "2" and then
     * returns group4 with the cursor at 2. The next call skips 8, 16 and 32, returns group64, and
     * leaves the cursor at 6. The call after that exhausts the list and returns null.
     */
    public AuthenticatorListItems nextGroup() {
        AuthenticatorListItems authenticatorListItems = null;
        for (int i = this.cursor; i < this.supportedCodes.length; i++) {
            authenticatorListItems = groupFor(this.supportedCodes[i]);
            this.cursor++;
            if (authenticatorListItems != null) {
                break;
            }
        }
        return authenticatorListItems;
    }

    /**
     * A second record with the same aaid replaces the first. Putting a record does not place it in
     * any group.
     */
    public void put(AuthInfo authInfo) {
        this.entries.put(authInfo.aaid, authInfo);
    }

    /**
     * Returns null rather than an empty array when nothing is registered. The key order follows
     * HashMap iteration and is not specified.
     */
    public String[] keys() {
        if (this.entries.size() <= 0) {
            return null;
        }
        String[] keys = new String[this.entries.size()];
        int i = 0;
        Iterator<Map.Entry<String, AuthInfo>> it = this.entries.entrySet().iterator();
        while (it.hasNext()) {
            int next = i + 1;
            keys[i] = it.next().getKey();
            i = next;
        }
        return keys;
    }

    public void resetCursor() {
        this.cursor = 0;
    }
}
