/*
 * Holds what was gathered for one ASM entry: the intent used to reach it, the authenticator infos
 * it reported, a list of selected authenticators, and one registration array per authenticator.
 * authinfolist and reginfolist are parallel by index, so the registrations of authenticator i sit
 * at reginfolist position i. Callers add infos, call alignRegistrations so the registration list
 * matches that length, then fill slots with setAppRegistrations. reset empties every list and
 * drops the intent so the object can be refilled.
 */
package com.priretec.fido.client.asm.process;

import android.content.Intent;

import com.dalleria.oms.asm.command.AppRegistration;
import com.priretec.fido.uaf.metadata.VerificationMethodDescriptor;
import com.priretec.fido.uaf.protocol.AuthenticatorInfo;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.structs.ParamTriple;

import java.util.Vector;

public class ASM {
    private final static String CLASS_NAME = "";
    private Vector<AuthenticatorInfo> authinfolist = new Vector<AuthenticatorInfo>();
    private Vector<AuthenticatorInfo> selectedlist = new Vector<AuthenticatorInfo>();
    /**
     * Slot i holds the registrations of authenticator i in authinfolist; a slot stays null until
     * setAppRegistrations fills it.
     */
    private Vector<AppRegistration[]> reginfolist = new Vector<AppRegistration[]>();
    private Intent asmIntent;

    /**
     * Matches the AAID exactly and returns true if any matching authenticator has a non-null,
     * non-empty registration array. reginfolist must be at least as long as authinfolist (see
     * alignRegistrations), or Vector.get throws ArrayIndexOutOfBoundsException.
     */
    public boolean hasRegistration(String aaid) {

        OnePassLogger.d(CLASS_NAME, VerificationMethodDescriptor.decode(""),
                ParamTriple.xorDecode(""));
        OnePassLogger.i(CLASS_NAME, VerificationMethodDescriptor.decode(""),
                ParamTriple.xorDecode("") + aaid);
        boolean result = false;
        for (int i = 0; i < authinfolist.size(); i++) {
            if (authinfolist.get(i).getAaid().equals(aaid)) {
                if (reginfolist.get(i) != null && reginfolist.get(i).length > 0)
                    result = true;
            }
        }
        OnePassLogger.d(CLASS_NAME, VerificationMethodDescriptor.decode(""),
                ParamTriple.xorDecode(""));
        return result;
    }

    /**
     * Unlike hasRegistration, this matches when the stored AAID merely contains the argument. The
     * loop does not stop at a hit, so the last matching authenticator's index wins. With no match
     * the result stays -1.
     */
    public Short getAuthenticatorIndex(String aaid) {

        OnePassLogger.d(CLASS_NAME, VerificationMethodDescriptor.decode(""),
                ParamTriple.xorDecode(""));
        OnePassLogger.i(CLASS_NAME, VerificationMethodDescriptor.decode(""),
                ParamTriple.xorDecode("") + aaid);
        Short result = -1;
        for (int i = 0; i < authinfolist.size(); i++) {
            if (authinfolist.get(i).getAaid().indexOf(aaid) != -1) {
                result = authinfolist.get(i).getAuthenticatorIndex();
            }
        }
        OnePassLogger.d(CLASS_NAME, VerificationMethodDescriptor.decode(""),
                ParamTriple.xorDecode(""));
        return result;
    }

    /**
     * Returns the live vector, so changes made by callers show up here; ASMManager pairs its
     * indexes with getAppRegistrations.
     */
    public Vector<AuthenticatorInfo> getAuthenticatorInfos() {

        return authinfolist;
    }

    public void alignRegistrations() {

        OnePassLogger.d(CLASS_NAME, VerificationMethodDescriptor.decode(""),
                ParamTriple.xorDecode(""));
        // Vector.setSize pads with nulls or truncates. For example, three infos and an empty
        // registration list give three null slots, ready for setAppRegistrations(0..2).
        reginfolist.setSize(authinfolist.size());
        OnePassLogger.d(CLASS_NAME, VerificationMethodDescriptor.decode(""),
                ParamTriple.xorDecode(""));
    }

    public Intent getIntent() {
        return asmIntent;
    }

    public void setIntent(Intent intent) {
        OnePassLogger.d(CLASS_NAME, VerificationMethodDescriptor.decode(""),
                ParamTriple.xorDecode(""));
        asmIntent = intent;
        OnePassLogger.d(CLASS_NAME, VerificationMethodDescriptor.decode(""),
                ParamTriple.xorDecode(""));
    }

    public void addAuthenticatorInfos(AuthenticatorInfo[] infos) {
        OnePassLogger.d(CLASS_NAME, VerificationMethodDescriptor.decode(""),
                ParamTriple.xorDecode(""));
        // Null entries are skipped, so a position in authinfolist can differ from the position in
        // the input array.
        for (AuthenticatorInfo info : infos) {
            if (info != null) {
                authinfolist.add(info);
            }
        }
        OnePassLogger.d(CLASS_NAME, VerificationMethodDescriptor.decode(""),
                ParamTriple.xorDecode(""));
    }

    /**
     * Containment match, as in getAuthenticatorIndex; returns on the first hit.
     */
    public boolean hasAuthenticator(String aaid) {

        OnePassLogger.d(CLASS_NAME, VerificationMethodDescriptor.decode(""),
                ParamTriple.xorDecode(""));
        OnePassLogger.i(CLASS_NAME, VerificationMethodDescriptor.decode(""),
                ParamTriple.xorDecode("") + aaid);
        for (AuthenticatorInfo info : authinfolist) {
            if (info.getAaid().indexOf(aaid) != -1) {
                OnePassLogger.d(CLASS_NAME, VerificationMethodDescriptor.decode(""),
                        ParamTriple.xorDecode(""));
                return true;
            }
        }
        OnePassLogger.i(CLASS_NAME, VerificationMethodDescriptor.decode(""),
                ParamTriple.xorDecode(""));
        OnePassLogger.d(CLASS_NAME, VerificationMethodDescriptor.decode(""),
                ParamTriple.xorDecode(""));
        return false;
    }

    public Vector<AppRegistration[]> getRegistrations() {

        return reginfolist;
    }

    /**
     * Returns null for a slot that was never filled; throws if index is at or past the list size.
     */
    public AppRegistration[] getAppRegistrations(int index) {

        return reginfolist.get(index);
    }

    /**
     * Vector.set needs index < size, so alignRegistrations must run after the infos are added and
     * before this call.
     */
    public void setAppRegistrations(int index, AppRegistration[] registrations) {

        OnePassLogger.d(CLASS_NAME, VerificationMethodDescriptor.decode(""),
                ParamTriple.xorDecode(""));
        OnePassLogger.i(CLASS_NAME, VerificationMethodDescriptor.decode(""),
                ParamTriple.xorDecode("") + index);
        reginfolist.set(index, registrations);
        OnePassLogger.d(CLASS_NAME, VerificationMethodDescriptor.decode(""),
                ParamTriple.xorDecode(""));
    }

    public void addSelectedAuthenticator(AuthenticatorInfo info) {
        OnePassLogger.d(CLASS_NAME, VerificationMethodDescriptor.decode(""),
                ParamTriple.xorDecode(""));
        selectedlist.add(info);
        OnePassLogger.d(CLASS_NAME, VerificationMethodDescriptor.decode(""),
                ParamTriple.xorDecode(""));
    }

    public void reset() {
        OnePassLogger.d(CLASS_NAME, VerificationMethodDescriptor.decode(""),
                ParamTriple.xorDecode(""));
        asmIntent = null;
        authinfolist.clear();
        selectedlist.clear();
        reginfolist.clear();
        OnePassLogger.d(CLASS_NAME, VerificationMethodDescriptor.decode(""),
                ParamTriple.xorDecode(""));
    }

}
