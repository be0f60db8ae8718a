/*
 * Builds the GetInfo response JSON from the authenticator records in AsmDbHelper. When
 * ASMProcessorActivity.ALLOWED_AAID_LIST is set, only authenticators whose AAID is in it are
 * listed. Each record becomes an AuthenticatorInfo, with comma-separated columns split into
 * arrays. Enrollment is also read from the AuthDatabase registration record. The same JSON serves
 * both the intent returned by getInfo and responseMessage.
 */
package com.dalleria.oms.asm.api.proc_dialog;

import android.content.Context;
import android.content.Intent;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.priretec.fido.sw.asm.api.ASMProcessorActivity;
import com.dalleria.oms.asm.command.AuthenticatorInfo;
import com.dalleria.oms.asm.command.Version;
import com.dalleria.oms.asm.store.AsmDbHelper;
import com.dalleria.oms.asm.store.AuthenticatorRecord;
import com.dalleria.oms.auth.storage2.AuthDatabase;
import com.dalleria.oms.auth.storage2.RegistrationRecord;

import java.util.ArrayList;
import java.util.Arrays;

/** The ASM's GetInfo request: the authenticators it offers, those of the allowed AAID list only when one is given. */
public class ASMGetInfoHandler extends ASMSingleStepHandler {

    public ASMGetInfoHandler(Context context, String request, AsmDbHelper asmDbHelper) {
        // No activity is given here, and the context is set directly. setActivity supplies the
        // activity only when the request arrives through the ASM's Handler.
        super(null, request, asmDbHelper);
        this.m_context = context;
    }

    /** The ASM that answers the FIDO client when the request came through its Handler. */
    public void setActivity(ASMProcessorActivity activity) {
        this.mActivity = activity;
    }

    @Override
    protected String responseMessage() {
        return getInfo().getStringExtra("message");
    }

    /** Puts the GetInfo response JSON in the intent's "message". */
    public Intent getInfo() {
        String[] allowed = ASMProcessorActivity.ALLOWED_AAID_LIST;
        ArrayList<AuthenticatorInfo> infos = new ArrayList<>();
        // Without a database helper, the status stays 1 and the authenticator list is empty rather
        // than absent.
        short status = 1;
        if (this.mASMDbHelper != null) {
            for (AuthenticatorRecord record : this.mASMDbHelper.loadAuthenticators()) {
                // A null allow-list lets every authenticator through.
                if (allowed != null && !Arrays.asList(allowed).contains(record.getAaid())) {
                    continue;
                }
                infos.add(toInfo(record));
            }
            status = 0;
        }
        JsonObject responseData = new JsonObject();
        responseData.add("Authenticators", new Gson().toJsonTree(infos.toArray(new AuthenticatorInfo[0])));
        JsonObject response = new JsonObject();
        response.addProperty("statusCode", status);
        response.add("responseData", responseData);
        Intent intent = new Intent();
        intent.putExtra("message", response.toString());
        return intent;
    }

    private boolean isUserEnrolled(String aaid) {
        if (this.m_context == null || aaid == null) {
            return false;
        }
        // Enrolled means AuthDatabase has a registration record for the AAID and that record has a
        // signature. A null context or AAID counts as not enrolled.
        RegistrationRecord record = AuthDatabase.getInstance(this.m_context).getRecord(aaid.getBytes());
        return record != null && record.getSignature() != null;
    }

    private AuthenticatorInfo toInfo(AuthenticatorRecord record) {
        AuthenticatorInfo info = new AuthenticatorInfo();
        info.setAuthenticatorIndex(record.getAuthenticatorIndex());
        info.setAaid(record.getAaid());
        info.setAsmVersions(versions(record.getAsmVersions()));
        info.setAssertionScheme(record.getAssertionScheme());
        info.setAuthenticationAlgorithm((short) record.getVersion());
        info.setAttestationTypes(attestationTypes(record.getAttestationTypes()));
        info.setUserVerification(record.getUserVerification());
        info.setKeyProtection(record.getKeyProtection());
        info.setMatcherProtection(record.getMatcherProtection());
        info.setAttachmentHint(record.getAttachmentHint());
        info.setRoamingAuthenticator(record.isRoamingAuthenticator());
        info.setSecondFactorOnly(record.isSecondFactorOnly());
        info.setTcDisplay(record.getTcDisplay());
        info.setTcDisplayContentType(record.getTcContentTypeValue());
        info.setTitle(record.getTitle());
        info.setDescription(record.getDescription());
        info.setIcon(record.getIcon());
        info.setHasSettings(record.hasSettings());
        // The record's own flag is checked first; the database is consulted only when that flag is
        // false.
        info.setUserEnrolled(record.isUserEnrolled() || isUserEnrolled(record.getAaid()));
        if (record.getSupportedExtensionIds() != null && !record.getSupportedExtensionIds().isEmpty()) {
            // Extension IDs are split on commas without trimming, so "a, b" gives "a" and " b".
            info.setSupportedExtensionIDs(record.getSupportedExtensionIds().split(","));
        }
        return info;
    }

    /**
     * Parses "major.minor" pairs separated by commas; a missing minor is 0. For example, "1.0, 2"
     * gives 1.0 and 2.0. A non-numeric part makes Short.parseShort throw, and that exception
     * leaves getInfo, since nothing here catches it.
     */
    private static Version[] versions(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        String[] parts = value.split(",");
        Version[] out = new Version[parts.length];
        for (int i = 0; i < parts.length; i++) {
            String[] mm = parts[i].trim().split("\\.");
            Version v = new Version();
            v.setMajor(Short.parseShort(mm[0]));
            v.setMinor(mm.length > 1 ? Short.parseShort(mm[1]) : (short) 0);
            out[i] = v;
        }
        return out;
    }

    /**
     * Parses a comma-separated list of shorts, trimming each part, so "1, 2" gives [1, 2]. Null or
     * empty input gives null. A non-numeric part throws NumberFormatException.
     */
    private static Short[] attestationTypes(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        String[] parts = value.split(",");
        Short[] out = new Short[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = Short.valueOf(parts[i].trim());
        }
        return out;
    }

    public void release() {
        // Drops the context and activity references so the handler holds neither after release.
        this.m_context = null;
        this.mActivity = null;
    }
}
