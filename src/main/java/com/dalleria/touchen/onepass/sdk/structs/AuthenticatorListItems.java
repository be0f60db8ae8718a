/*
 * Keeps the authenticators offered for selection as a list of AuthInfo entries, optionally paired
 * by index with a list of AuthenticatorInfo records, plus one resource ID derived from the flag
 * string. The constructor stores flags and context before calling resolveResourceId, which needs
 * the context for its lookup. Both lists are created lazily on first add, so count and the getters
 * can be called before anything is added, and clear empties them without discarding them. The two
 * lists line up by index only while every addition goes through addEntryWithInfo.
 */
package com.dalleria.touchen.onepass.sdk.structs;

import android.content.Context;

import com.priretec.fido.uaf.application.StatusCode;
import com.priretec.fido.uaf.processor.RegReq;
import com.priretec.fido.uaf.protocol.AuthenticatorInfo;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.common.RaonUtil;

import java.util.ArrayList;

/**
 * 인증을 선택할 수 있는 리스트를 나타내는 멤버를 가진 클래스
 */
public class AuthenticatorListItems {

    private static final String TAG = "AuthenticatorListItems";

    /**
     * Authenticator 의 리스트
     */
    public ArrayList<AuthInfo> entries;
    /**
     * Authenticator 의 resource ID
     */
    public int resourceId;
    /**
     * Authenticator 의 flag 값
     */
    public String flags;
    /**
     * Authenticator 의 정보
     */
    public ArrayList<AuthenticatorInfo> authenticatorInfos;

    /**
     * Read only by resolveResourceId for the resource lookup; the constructor is the only place
     * that sets it.
     */
    private Context context;

    /**
     * 생성자
     *
     * @param flags   ::{@link #flags}
     */
    public AuthenticatorListItems(String flags, Context context) {
        OnePassLogger.d(TAG, "AuthenticatorListItems", RegReq.decode(""));
        OnePassLogger.i(TAG, "AuthenticatorListItems", StatusCode.decode("") + flags);
        this.entries = null;
        this.flags = flags;
        // The context must be assigned before resolveResourceId runs, because that method reads
        // the field rather than taking a parameter.
        this.context = context;
        resolveResourceId(flags);
        OnePassLogger.d(TAG, "AuthenticatorListItems", RegReq.decode(""));
    }

    /**
     * List 에 포함된 AuthInfo 를 모두 초기화 한다.
     */
    public void clear() {
        // The lists are emptied in place rather than set to null, so count returns 0 and later
        // adds reuse the same list objects.
        if (authenticatorInfos != null)
            authenticatorInfos.clear();
        if (entries != null)
            entries.clear();
    }

    /**
     * 현재 들어있는 authenticator 의 수를 리턴한다.
     */
    public int count() {
        // Counts entries only; authenticatorInfos can be shorter when addEntry was used.
        return entries == null ? 0 : entries.size();
    }

    /**
     * Authenticator 를 추가한다.
     */
    public void addEntry(AuthInfo entry) {
        // Adds to entries alone and leaves authenticatorInfos untouched, so after this call the
        // two lists no longer match by index.
        if (entries == null)
            entries = new ArrayList<>();

        entries.add(entry);
    }

    /**
     * Authenticator 를 추가한다.
     */
    public void addEntryWithInfo(AuthInfo entry, AuthenticatorInfo info) {
        OnePassLogger.d(TAG, StatusCode.decode(""), RegReq.decode(""));
        // A null in either argument drops both, so one call never adds to just one list and the
        // index pairing is kept.
        if (entry != null && info != null) {
            if (entries == null)
                entries = new ArrayList<>();

            entries.add(entry);

            if(authenticatorInfos == null)
                authenticatorInfos = new ArrayList<>();

            authenticatorInfos.add(info);
            OnePassLogger.d(TAG, StatusCode.decode(""), RegReq.decode(""));
        } else {
            OnePassLogger.w(TAG, StatusCode.decode(""), RegReq.decode(""));
            OnePassLogger.d(TAG, StatusCode.decode(""), RegReq.decode(""));
        }
    }

    /**
     * AuthenticatorListItems 로 부터 AuthInfo 정보를 얻는다.
     */
    public AuthInfo getEntry(int nIndex) {
        // Returns null only when no entry was ever added; an index outside 0 to size-1 makes
        // ArrayList.get throw IndexOutOfBoundsException.
        if (entries == null || !(entries.size() >= 0))
            return null;

        return entries.get(nIndex);
    }

    /**
     * AuthenticatorListItems 로 부터 AuthenticatorInfo 정보를 얻는다.
     */
    public AuthenticatorInfo getAuthenticatorInfo(int nIndex) {
        // Same rule as getEntry, but against authenticatorInfos, whose indices match entries only
        // for items added through addEntryWithInfo.
        if (authenticatorInfos == null || !(authenticatorInfos.size() >= 0))
            return null;

        return authenticatorInfos.get(nIndex);
    }

    /**
     * Resource Id를 얻어냄
     */
    private void resolveResourceId(String flags) {
        OnePassLogger.d(TAG, StatusCode.decode(""), RegReq.decode(""));
        OnePassLogger.i(TAG, StatusCode.decode(""), RegReq.decode("") + flags);
        // With no context no lookup is made, so resourceId keeps its current value, which is 0 for
        // a new object.
        if (context == null) {
            OnePassLogger.w(TAG, StatusCode.decode(""), RegReq.decode(""));
            OnePassLogger.d(TAG, StatusCode.decode(""), RegReq.decode(""));
            return;
        }

        // flag 값을 아이콘 그룹 번호로 변환
        int iconIndex;
        // The switch compares exact decimal text, so "0x20" or " 32" fall to the default of -1; a
        // null flags would throw NullPointerException here, but only when a context is present.
        // Example: "2048" gives 1.
        switch (flags) {
            case "2":
                iconIndex = 0;
                break;
            case "4":
                iconIndex = 3;
                break;
            case "8":
                iconIndex = 5;
                break;
            case "16":
                iconIndex = 6;
                break;
            case "32":
                iconIndex = 13;
                break;
            case "64":
                iconIndex = 7;
                break;
            case "128":
                iconIndex = 9;
                break;
            case "256":
                iconIndex = 11;
                break;
            case "512":
                iconIndex = 12;
                break;
            case "2048":
                iconIndex = 1;
                break;
            case "4096":
                iconIndex = 8;
                break;
            case "32768":
                iconIndex = 4;
                break;
            case "65536":
                iconIndex = 10;
                break;
            case "131072":
                iconIndex = 2;
                break;
            default:
                iconIndex = -1;
                break;
        }

        // Several indices share a branch (0–2, 3–4, 7–8, 9–10). Index 13, produced by "32", has no
        // case, so like the -1 of an unknown flag it takes the default lookup. Example: "131072"
        // gives 2 and uses the first branch.
        switch (iconIndex) {
            case 0:
            case 1:
            case 2:
                resourceId = RaonUtil.getResourceID(StatusCode.decode(""), RegReq.decode(""), context);
                break;
            case 3:
            case 4:
                resourceId = RaonUtil.getResourceID(StatusCode.decode(""), RegReq.decode(""), context);
                break;
            case 5:
                resourceId = RaonUtil.getResourceID(StatusCode.decode(""), RegReq.decode(""), context);
                break;
            case 6:
                resourceId = RaonUtil.getResourceID(StatusCode.decode(""), RegReq.decode(""), context);
                break;
            case 7:
            case 8:
                resourceId = RaonUtil.getResourceID(StatusCode.decode(""), RegReq.decode(""), context);
                break;
            case 9:
            case 10:
                resourceId = RaonUtil.getResourceID(StatusCode.decode(""), RegReq.decode(""), context);
                break;
            case 11:
                resourceId = RaonUtil.getResourceID(StatusCode.decode(""), RegReq.decode(""), context);
                break;
            case 12:
                resourceId = RaonUtil.getResourceID(StatusCode.decode(""), RegReq.decode(""), context);
                break;
            default:
                resourceId = RaonUtil.getResourceID(StatusCode.decode(""), RegReq.decode(""), context);
                break;
        }

        OnePassLogger.d(TAG, StatusCode.decode(""), RegReq.decode(""));
    }
}
