/*
 * Keeps a static, process-wide list of ASM objects and answers lookups across all of them.
 * initialize creates the list if it is absent and passes discovery to ASMRequester; addAsm stores
 * each ASM at a position derived from its request code. Lookup methods scan the list either by
 * AAID or by pairing each authenticator with its registration slot to find those registered for an
 * app ID. Counters compare current against available counts, and resetAll zeroes them, resets and
 * drops the list, so initialize must run again before any method that iterates asmlist.
 */
package com.priretec.fido.client.asm.process;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dalleria.oms.asm.command.AppRegistration;
import com.priretec.fido.uaf.auth.crypto.SignatureVerifier;
import com.priretec.fido.uaf.exception.UAFException;
import com.priretec.fido.uaf.protocol.AuthenticatorInfo;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.tokenmanager.AesCrypter;

import java.util.Iterator;
import java.util.Vector;

public class ASMManager {
    private final static String CLASS_NAME = "ASMManager";
    /**
     * Distinct request codes, one per ASM operation; addAsm subtracts ASMGetInfoReqCode from its
     * request code to get a list position.
     */
    public static final int ASMDeRegisterReqCode = 4096;
    public static final int ASMAuthenticateReqCode = 8192;
    public static final int ASMRegisterReqCode = 16384;
    public static final int ASMGetRegistrationReqCode = 32768;
    public static final int ASMListActivityReqCode = 2056;
    public static final int ASMOpenSettingReqCode = 4112;
    public static final int ASMGetInfoReqCode = 134217728;
    /**
     * Null until initialize runs, and null again after resetAll; every lookup that iterates it
     * assumes it exists.
     */
    private static Vector<ASM> asmlist;

    /**
     * These available counts are reset to zero by resetAll; the is...Reached checks compare the
     * current counts against them.
     */
    public static int availableAppRegisterCount = 0;
    public static int availableASMCount = 0;

    static int currentASMCount = 0;
    static int currentAppRegisterCount = 0;
    static int authenticatorCount = 0;

    /**
     * True once the current count reaches or passes the available count; with both at zero, as
     * after resetAll, it returns true.
     */
    public static boolean isAsmCountReached() {

        if (currentASMCount >= availableASMCount) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the first ASM, in list order, that reports an authenticator whose AAID contains the
     * given info's AAID, or null when none does.
     */
    public static ASM findAsmFor(AuthenticatorInfo info) {
        OnePassLogger.d(CLASS_NAME,
                SignatureVerifier.decode(""),
                AesCrypter.unscramble(""));

        for (Iterator<ASM> iterator = asmlist.iterator(); iterator.hasNext(); ) {
            ASM asm = iterator.next();
            if (asm.hasAuthenticator(info.getAaid())) {
                return asm;
            }
        }

        OnePassLogger.i(CLASS_NAME,
                SignatureVerifier.decode(""),
                AesCrypter.unscramble(""));
        OnePassLogger.d(CLASS_NAME,
                SignatureVerifier.decode(""),
                AesCrypter.unscramble(""));
        return null;
    }

    /**
     * Same scan as findAsmFor but keyed by an AAID string; the containment match comes from
     * ASM.hasAuthenticator.
     */
    public static ASM findAsm(String aaid) {
        OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""),
                AesCrypter.unscramble(""));
        for (ASM asm : asmlist) {
            if (asm.hasAuthenticator(aaid)) {
                OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""),
                        AesCrypter.unscramble(""));
                return asm;
            }
        }
        OnePassLogger.i(CLASS_NAME, SignatureVerifier.decode(""),
                AesCrypter.unscramble(""));
        OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""),
                AesCrypter.unscramble(""));
        return null;
    }

    public static boolean isAppRegisterCountReached() {

        if (currentAppRegisterCount >= availableAppRegisterCount) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * For each ASM, pairs authenticator i with registration slot i and collects every
     * authenticator holding a registration whose app ID equals AppID. If one authenticator has two
     * matching registrations, it is added twice and keeps the key IDs of the last one. Returns an
     * empty array when nothing matches.
     */
    public static AuthenticatorInfo[] getAuthenticatorsByAppId(String AppID) {
        OnePassLogger.d(CLASS_NAME,
                SignatureVerifier.decode(""),
                AesCrypter.unscramble(""));
        Vector<AuthenticatorInfo> selectedList = new Vector<AuthenticatorInfo>();
        for (ASM asm : asmlist) {
            if (asm == null) {
                continue;
            }

            Vector<AuthenticatorInfo> authlist = asm.getAuthenticatorInfos();
            for (int i = 0; i < authlist.size(); i++) {
                // A null slot means no registrations were stored for that authenticator, so it is
                // skipped.
                if (asm.getAppRegistrations(i) != null) {
                    AppRegistration[] regs = asm.getAppRegistrations(i);
                    for (int j = 0; j < regs.length; j++) {
                        if (regs[j].getAppID().equals(AppID)) {
                            // This writes key IDs into the shared AuthenticatorInfo, so the change
                            // is visible through the ASM's own list as well.
                            authlist.get(i).setKeyID(regs[j].getKeyIDs());
                            selectedList.add(authlist.get(i));
                        }
                    }
                }
            }
        }
        OnePassLogger.d(CLASS_NAME,
                SignatureVerifier.decode(""),
                AesCrypter.unscramble(""));
        return selectedList
                .toArray(new AuthenticatorInfo[selectedList.size()]);
    }

    /**
     * Throws NullPointerException if called before initialize or after resetAll.
     */
    public static boolean isEmpty() {

        return (asmlist.size() == 0) ? true : false;
    }

    public static Vector<ASM> getAsmList() {

        return asmlist;
    }

    /**
     * Creates the list only if absent, so a second call keeps ASMs already added; discovery errors
     * surface as UAFException.
     */
    public static void initialize(Context context) throws UAFException {
        OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""),
                AesCrypter.unscramble(""));
        if (asmlist == null) {
            asmlist = new Vector<ASM>();
        }
        ASMRequester.discover(context);
        OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""),
                AesCrypter.unscramble(""));
    }

    /**
     * Same as the Context overload but takes an Activity and declares no checked exception.
     */
    public static void initialize(Activity activity) {
        OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""),
                AesCrypter.unscramble(""));
        if (asmlist == null) {
            asmlist = new Vector<ASM>();
        }
        ASMRequester.discover(activity);
        OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""),
                AesCrypter.unscramble(""));
    }

    public static void addAsm(int requestCode, Intent intent) {
        OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""),
                AesCrypter.unscramble(""));
        OnePassLogger.i(CLASS_NAME, SignatureVerifier.decode(""),
                AesCrypter.unscramble("") + requestCode);
        ASM asm = new ASM();
        asm.setIntent(intent);
        // the request code's offset from the GetInfo code is the list position
        asmlist.add(requestCode - ASMGetInfoReqCode, asm);
        OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""),
                AesCrypter.unscramble(""));
    }

    /**
     * The first pass sizes the array and the second copies into it, in list order and then each
     * ASM's authenticator order.
     */
    public static AuthenticatorInfo[] getAllAuthenticators() {

        OnePassLogger.d(CLASS_NAME,
                SignatureVerifier.decode(""),
                AesCrypter.unscramble(""));
        int totsize = 0;
        for (ASM asm : asmlist) {
            totsize += asm.getAuthenticatorInfos().size();
        }
        AuthenticatorInfo[] result = new AuthenticatorInfo[totsize];
        int idx = 0;
        for (ASM asm : asmlist) {
            for (AuthenticatorInfo info : asm.getAuthenticatorInfos()) {
                result[idx++] = info;
            }
        }
        OnePassLogger.d(CLASS_NAME,
                SignatureVerifier.decode(""),
                AesCrypter.unscramble(""));
        return result;
    }

    /**
     * Same matching as getAuthenticatorsByAppId, done in two passes: the first counts matches, the
     * second fills an array of exactly that size and sets key IDs. It returns null, not an empty
     * array, when nothing matches.
     */
    public static AuthenticatorInfo[] getRegisteredAuthenticators(String appID) {

        OnePassLogger.d(CLASS_NAME,
                SignatureVerifier.decode(""),
                AesCrypter.unscramble(""));
        OnePassLogger.i(CLASS_NAME,
                SignatureVerifier.decode(""),
                AesCrypter.unscramble("") + appID);
        int matchCount = 0;
        AuthenticatorInfo[] result = null;
        for (ASM asm : asmlist) {
            if (asm == null) {
                continue;
            }
            Vector<AuthenticatorInfo> authlist = asm.getAuthenticatorInfos();
            for (int i = 0; i < authlist.size(); i++) {
                if (asm.getAppRegistrations(i) != null) {
                    AppRegistration[] regs = asm.getAppRegistrations(i);
                    for (int j = 0; j < regs.length; j++) {
                        if (regs[j].getAppID().equals(appID)) {
                            matchCount++;
                        }
                    }
                }
            }
        }
        if (matchCount > 0) {
            result = new AuthenticatorInfo[matchCount];
            int idx = 0;
            for (ASM asm : asmlist) {
                if (asm == null) {
                    continue;
                }
                Vector<AuthenticatorInfo> authlist = asm.getAuthenticatorInfos();
                for (int i = 0; i < authlist.size(); i++) {
                    if (asm.getAppRegistrations(i) != null) {
                        AppRegistration[] regs = asm.getAppRegistrations(i);
                        for (int j = 0; j < regs.length; j++) {
                            if (regs[j].getAppID().equals(appID)) {
                                authlist.get(i).setKeyID(regs[j].getKeyIDs());
                                result[idx++] = authlist.get(i);
                            }
                        }
                    }
                }
            }
        }
        OnePassLogger.d(CLASS_NAME,
                SignatureVerifier.decode(""),
                AesCrypter.unscramble(""));
        return result;
    }

    /**
     * Delegates to findAsmFor, so the result is null when no ASM holds the authenticator.
     */
    public static ASM lookupAsm(AuthenticatorInfo info) {
        OnePassLogger.d(CLASS_NAME,
                SignatureVerifier.decode(""),
                AesCrypter.unscramble(""));

        ASM findAsm = findAsmFor(info);

        OnePassLogger.d(CLASS_NAME,
                SignatureVerifier.decode(""),
                AesCrypter.unscramble(""));
        return findAsm;
    }

    /**
     * Each ASM is reset before the list is cleared and set to null, so initialize must run before
     * the list is used again; the requester and responder are reset last.
     */
    public static void resetAll() {

        OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""),
                AesCrypter.unscramble(""));
        availableAppRegisterCount = 0;
        availableASMCount = 0;
        authenticatorCount = 0;
        currentAppRegisterCount = 0;
        currentASMCount = 0;

        if (asmlist != null) {
            for (ASM asm : asmlist) {
                asm.reset();
            }
            asmlist.clear();
            asmlist = null;
        }

        ASMRequester.reset();

        ASMResponder.reset();
        OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""),
                AesCrypter.unscramble(""));
    }
}
