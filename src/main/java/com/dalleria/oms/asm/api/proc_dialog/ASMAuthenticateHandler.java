/*
 * Runs a FIDO ASM Authenticate request as a chain of stages. Each stage stores its result in a
 * field and posts the next stage number to this same Handler. Dialogs opened on the activity or
 * the dialog helper resume the chain by sending their answer bundle to the matching stage. Any
 * failure calls finish with an ASM status, and stage 10 builds the JSON response from
 * mASMResponseCode. Stage 7 can run twice: once with every matching key handle, and again with a
 * single handle after the user picks a name at stage 11.
 */
package com.dalleria.oms.asm.api.proc_dialog;

import android.os.Bundle;
import android.os.Message;
import android.util.Base64;

import com.priretec.fido.crypto.SecureRandomSource;
import com.priretec.fido.sw.asm.api.ASMProcessorActivity;
import com.priretec.fido.v.u.DataBlock;
import com.priretec.fido.util.Base64Wrapper;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.asm.api.dialog.ASMAccessDlgHelper;
import com.dalleria.oms.asm.api.dialog.ASMAccessOSFingerDlgHelper;
import com.dalleria.oms.asm.command.AuthenticateIn;
import com.dalleria.oms.asm.command.AuthenticateOut;
import com.dalleria.oms.asm.command.AuthenticateRequest;
import com.dalleria.oms.asm.command.AuthenticateResponse;
import com.dalleria.oms.asm.command.Transaction;
import com.dalleria.oms.asm.store.AsmDbHelper;
import com.dalleria.oms.asm.store.AsmRegisterRecord;
import com.dalleria.oms.asm.utility.ASMUtility;
import com.dalleria.oms.auth.command.SignCmdResponse;
import com.dalleria.oms.auth.command.SignCommand;
import com.dalleria.oms.auth.command.TlvEntry;
import com.dalleria.oms.auth.process.SignHandler;
import com.dalleria.oms.auth.storage2.AuthDatabase;
import com.dalleria.oms.auth.storage2.SessionData;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The ASM's Authenticate request, a Handler whose stage is the message's {@code what}:
 * 1 request and authenticator, 4 user verification (the helper's screen answers here),
 * 5 transaction shown, 6 transaction confirmed, 7 Sign command to the authenticator,
 * 8 its response, 11 the user name chosen when several keys match, 9 the assertion,
 * 10 the AuthenticateResponse to the FIDO client.
 */
public class ASMAuthenticateHandler extends ASMStageHandler {
    private static final String CLASS_NAME = "ASMAuthenticateHandler";

    private AuthenticateRequest mASMRequest;
    private ASMAccessDlgHelper m_dlgHelper;
    private Bundle mAddInfo;
    private byte[][] mKeyHandles;
    private byte[] mUVToken;
    private byte[] mWrapKey;
    private byte[] mTransactionContent;
    private byte[] mSignResponseTLV;
    private SignCmdResponse mSignResponse;
    private AuthenticateOut mAuthenticateOut;

    public ASMAuthenticateHandler(ASMProcessorActivity activity, String request, AsmDbHelper asmDbHelper, AuthDatabase authDatabase) {
        // The last argument, 10, is the same number as the stage that sends the response.
        super(activity, request, asmDbHelper, authDatabase, 10);
    }

    @Override
    public void handleMessage(Message msg) {
        // A message with what 0 replays the stage recorded in mCurrentStage, so a caller can
        // resume without knowing the stage.
        if (msg.what == 0) {
            msg.what = this.mCurrentStage;
        }
        Bundle data = msg.getData();
        switch (msg.what) {
            case 1:
                this.mCurrentStage = 1;
                stageRequest();
                return;
            case 4:
                this.mCurrentStage = 4;
                // An empty bundle, or one carrying "resultCode", means the verification screen
                // still has to be shown or shown again. Only a bundle with other keys is treated
                // as the screen's answer.
                if (data.size() == 0 || data.containsKey("resultCode")) {
                    this.m_dlgHelper.openAuthenticateInputDialog(this.mSelectedAuthenticator.getAaid().getBytes(), data, this.mAddInfo);
                    return;
                }
                if (isErrorBundle(data)) {
                    return;
                }
                this.mUVToken = data.getByteArray("uvtoken");
                // A wrap key in the answer replaces the kept one. When the key is absent, the
                // earlier mWrapKey is left unchanged.
                byte[] wrapKey = data.getByteArray(DataBlock.decodeString(""));
                if (wrapKey != null) {
                    this.mWrapKey = wrapKey;
                }
                // The UV token must be saved against the AAID before signing. If the save fails,
                // the request ends with status 1 and nothing is sent to the authenticator.
                if (!this.mASMDbHelper.saveUvToken(this.mSelectedAuthenticator.getAaid(), this.mUVToken)) {
                    finish((short) 1);
                    return;
                }
                Transaction[] transactions = this.mASMRequest.getArgs().getTransaction();
                // Transactions go through display and confirmation first, at stage 5. With none,
                // or an empty array, signing starts at once.
                sendEmptyMessage(transactions != null && transactions.length > 0 ? 5 : 7);
                return;
            case 5:
                this.mCurrentStage = 5;
                stageTransaction();
                return;
            case 6:
                this.mCurrentStage = 6;
                // A missing "userconfirm" key reads as false, so any answer that is not an
                // explicit confirmation ends the request with status 3.
                if (!data.getBoolean("userconfirm")) {
                    finish((short) 3);
                    return;
                }
                sendEmptyMessage(7);
                return;
            case 7:
                this.mCurrentStage = 7;
                stageSign();
                return;
            case 8:
                this.mCurrentStage = 8;
                stageSignResponse();
                return;
            case 9:
                this.mCurrentStage = 9;
                try {
                    byte[] assertion = this.mSignResponse.getPayload().serialize();
                    this.mAuthenticateOut = new AuthenticateOut();
                    // The assertion is base64url-encoded with no padding and no line breaks.
                    this.mAuthenticateOut.setAssertion(Base64.encodeToString(assertion, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
                    this.mAuthenticateOut.setAssertionScheme(this.mSelectedAuthenticator.getAssertionScheme());
                    finish((short) 0);
                } catch (Exception e) {
                    OnePassLogger.e(CLASS_NAME, "handleMessage", String.valueOf(e.getMessage()));
                    this.mASMResponseMessage = e.getMessage();
                    finish((short) 1);
                }
                return;
            case 10:
                this.mCurrentStage = 10;
                stageResponse();
                return;
            case 11:
                this.mCurrentStage = 11;
                if (data.getBoolean("usercancel")) {
                    finish((short) 3);
                    return;
                }
                // Here mSignResponse is the earlier response that had entries but no payload, and
                // the index picks one of its entries. For example, with 3 entries, an index of 3
                // or -1 ends with status 1, while 2 uses the third entry.
                TlvEntry[] entries = this.mSignResponse.getEntries();
                int index = data.getInt("usernameindex", 0);
                if (entries == null || index < 0 || index >= entries.length) {
                    finish((short) 1);
                    return;
                }
                // Signing is retried with only the chosen entry's app data as the key handle list.
                this.mKeyHandles = new byte[][]{entries[index].getAppData()};
                sendEmptyMessage(7);
                return;
            default:
                return;
        }
    }

    private void stageRequest() {
        // The session and pending ASM state are cleared before parsing, so a request rejected
        // later starts from empty state as well.
        this.mAuthDbHelper.resetSession();
        this.mASMDbHelper.clearPending();
        try {
            this.mASMRequest = AuthenticateRequest.fromJson(this.mRequest);
        } catch (Exception e) {
            this.mASMRequest = null;
        }
        // The authenticator index, app ID and final challenge are all required, because stageSign
        // uses the latter two without null checks.
        if (this.mASMRequest == null || this.mASMRequest.getArgs() == null
                || this.mASMRequest.getAuthenticatorIndex() == null
                || this.mASMRequest.getArgs().getAppID() == null
                || this.mASMRequest.getArgs().getFinalChallenge() == null) {
            finish((short) 1);
            return;
        }
        this.mSelectedAuthenticator = this.mASMDbHelper.findAuthenticator(this.mASMRequest.getAuthenticatorIndex());
        // Only authenticators that ASMAccessDlgHelper.isPreDlgHelper accepts are served here;
        // others end with status 1.
        if (this.mSelectedAuthenticator == null || !ASMAccessDlgHelper.isPreDlgHelper(this.mSelectedAuthenticator.getAaid())) {
            finish((short) 1);
            return;
        }
        String aaid = this.mSelectedAuthenticator.getAaid();
        AuthenticateIn args = this.mASMRequest.getArgs();
        ArrayList<AsmRegisterRecord> records = new ArrayList<>();
        for (AsmRegisterRecord record : this.mASMDbHelper.loadRecords()) {
            // A record must match both the selected AAID and the app ID. When the request lists
            // key IDs, the record's key ID must also be in that list; a null or empty list matches
            // every key.
            if (!aaid.equals(record.getAaid()) || !args.getAppID().equals(record.getAppId())) {
                continue;
            }
            if (args.getKeyIDs() != null && args.getKeyIDs().length > 0
                    && !Arrays.asList(args.getKeyIDs()).contains(record.getKeyId())) {
                continue;
            }
            records.add(record);
        }
        if (records.isEmpty()) {
            finish((short) 1);
            return;
        }
        this.mKeyHandles = new byte[records.size()][];
        for (int i = 0; i < records.size(); i++) {
            // Key IDs are stored base64url-encoded, and the raw bytes become the key handles sent
            // in the Sign command.
            this.mKeyHandles[i] = Base64Wrapper.decodeUrlSafeFromString(records.get(i).getKeyId());
        }

        // The user verification the authenticator gives this ASM's own authenticators.
        this.m_dlgHelper = new ASMAccessOSFingerDlgHelper(this.mActivity, this.mASMDbHelper, this.mAuthDbHelper, this);
        this.m_dlgHelper.setContext(this.m_context);

        this.mAddInfo = new Bundle();
        this.mAddInfo.putString("aaid", aaid);
        // Only the first matching record's key ID goes to the dialog helper, even when several
        // records match.
        this.mAddInfo.putString("key_id", records.get(0).getKeyId());
        SessionData session = this.mAuthDbHelper.findSession(aaid.getBytes());
        if (session != null) {
            // The session's certificate is passed to the helper under "wrap_key". mWrapKey itself
            // is set only from the helper's answer at stage 4.
            this.mAddInfo.putByteArray("wrap_key", session.getCertificate());
        }
        if (this.m_AdditionalInfoContext != null) {
            this.mAddInfo.putString("transaction_id", this.m_AdditionalInfoContext.getTrId());
            this.mAddInfo.putString("device_id", this.m_AdditionalInfoContext.getDeviceId());
            this.mAddInfo.putStringArray("onScreen", this.m_AdditionalInfoContext.getOnScreen());
            this.mAddInfo.putString("site_id", this.m_AdditionalInfoContext.getSitdId());
            this.mAddInfo.putString("userid", this.m_AdditionalInfoContext.getUserId());
        }
        // When the helper's isEvaluate returns false, the request ends with status 239 before any
        // screen is shown.
        if (!this.m_dlgHelper.isEvaluate(this.mAddInfo)) {
            finish((short) 239);
            return;
        }
        sendEmptyMessage(4);
    }

    /** Shows the transaction whose content type the authenticator displays (the first one otherwise). */
    private void stageTransaction() {
        Transaction[] transactions = this.mASMRequest.getArgs().getTransaction();
        // Handles the stage only when the transaction array is non-empty, because stage 4 sends
        // stage 5 only in that case; index 0 would throw otherwise.
        Transaction chosen = transactions[0];
        for (Transaction t : transactions) {
            if (t.getContentType() != null && t.getContentType().equals(this.mSelectedAuthenticator.getTcContentTypeValue())) {
                chosen = t;
                break;
            }
        }
        this.mTransactionContent = Base64Wrapper.decodeUrlSafeFromString(chosen.getContent());
        if (this.mTransactionContent == null) {
            // Content that fails to decode ends with status 4.
            finish((short) 4);
            return;
        }
        if ("image/png".equalsIgnoreCase(chosen.getContentType())) {
            this.mActivity.openTransactionImageConfirmDialog(this.mTransactionContent);
        } else {
            // Non-PNG content is turned into text with the platform default charset.
            this.mActivity.openTransactionContentConfirmDialog(new String(this.mTransactionContent));
        }
    }

    private void stageSign() {
        AuthenticateIn args = this.mASMRequest.getArgs();
        byte[] finalChallengeHash;
        try {
            // The final challenge is hashed as UTF-8 bytes. Any exception leaves the hash null,
            // which ends the request with status 1 below.
            finalChallengeHash = SecureRandomSource.digest(args.getFinalChallenge().getBytes("UTF-8"));
        } catch (Exception e) {
            finalChallengeHash = null;
        }
        byte[] khAccessToken = ASMUtility.generateKHAccessToken(args.getAppID().getBytes(),
                this.mASMDbHelper.getKeyHandleBytes(this.mSelectedAuthenticator.getAaid()),
                ASMUtility.getPersonaId(this.m_context), ASMUtility.getCallerID(this.m_context));
        if (finalChallengeHash == null || khAccessToken == null) {
            finish((short) 1);
            return;
        }
        SignCommand signCommand = new SignCommand();
        // The flags byte carries the authenticator index, cast to a byte.
        signCommand.setFlags(Byte.valueOf((byte) this.mSelectedAuthenticator.getAuthenticatorIndex()));
        signCommand.setPrefix(args.getAppID().getBytes());
        signCommand.setAuthData(finalChallengeHash);
        // The decoded transaction content is sent only when stage 5 ran and decoded it.
        if (this.mTransactionContent != null) {
            signCommand.setExtraInfo(this.mTransactionContent);
        }
        signCommand.setSignData(khAccessToken);
        signCommand.setExtraData(this.mUVToken);
        signCommand.setSignatures(this.mKeyHandles);
        try {
            SignHandler signHandler = new SignHandler();
            signHandler.setAdditionalInfo(this.m_AdditionalInfoContext);
            // The Sign command is serialized and processed in-process by SignHandler with the wrap
            // key from stage 4. An exception's message is kept as the response message and the
            // request ends with status 1.
            this.mSignResponseTLV = signHandler.processRequest(this.m_context, signCommand.serialize(), this.mWrapKey);
        } catch (Exception e) {
            OnePassLogger.e(CLASS_NAME, "handleMessage", String.valueOf(e.getMessage()));
            this.mASMResponseMessage = e.getMessage();
            finish((short) 1);
            return;
        }
        if (this.mSignResponseTLV == null) {
            finish((short) 1);
            return;
        }
        sendEmptyMessage(8);
    }

    private void stageSignResponse() {
        try {
            this.mSignResponse = SignCmdResponse.parse(this.mSignResponseTLV);
        } catch (Exception e) {
            OnePassLogger.e(CLASS_NAME, "handleMessage", String.valueOf(e.getMessage()));
            finish((short) 1);
            return;
        }
        // Any non-zero authenticator status ends the request through getASMErrorCode.
        short status = this.mSignResponse.getStatus();
        if (status != 0) {
            finish(getASMErrorCode(status));
            return;
        }
        TlvEntry[] entries = this.mSignResponse.getEntries();
        // No payload but some entries means several keys matched. The user picks a name, and the
        // answer comes back at stage 11.
        if (this.mSignResponse.getPayload() == null && entries != null && entries.length > 0) {
            this.mActivity.openSelectUserNameDialog(entries);
            return;
        }
        sendEmptyMessage(9);
    }

    /**
     * Maps an authenticator status to an ASM status: 2 stays 2, 5 becomes 3, and any other value
     * is negated, so 3 becomes -3.
     */
    private static short getASMErrorCode(short authenticatorStatus) {
        if (authenticatorStatus == 2) {
            return 2;
        } else if (authenticatorStatus == 5) {
            return 3;
        }
        return (short) (authenticatorStatus * -1);
    }

    /**
     * Checks the flags in a fixed order, and only the first one set decides the status. For
     * example, a bundle with both "usercancel" and "verifyfail" ends with 3. Returns true once
     * finish has been called, so the caller must stop. Returns false only when no known flag is
     * set.
     */
    private boolean isErrorBundle(Bundle data) {
        if (data.getBoolean("usercancel")) {
            finish((short) 3);
        } else if (data.getBoolean("verifyfail")) {
            this.mASMResponseMessage = data.getString("lockstatusinfo");
            finish((short) 254);
        } else if (data.getBoolean("wrapfail")) {
            finish((short) 253);
        } else if (data.getBoolean("customkeyfail")) {
            finish((short) 239);
        } else if (data.getBoolean("networkerror")) {
            finish((short) 1);
        } else if (data.getBoolean("internalerror")) {
            short code = data.getShort("internalerrorcode", (short) 0);
            this.mASMResponseMessage = data.getString("internalerrormessage");
            // An internal error without a code, or with code 0, is reported as status 1.
            finish(code == 0 ? (short) 1 : code);
        } else {
            return false;
        }
        return true;
    }

    private void stageResponse() {
        AuthenticateResponse response = new AuthenticateResponse();
        response.setStatusCode(this.mASMResponseCode);
        // Pending authenticator changes are committed and the ASM cache cleared only on success.
        // On failure those changes are not committed here.
        if (this.mASMResponseCode == 0) {
            response.setResponseData(this.mAuthenticateOut);
            this.mAuthDbHelper.commitChanges();
            this.mASMDbHelper.clearCache();
        }
        try {
            // The store is closed and the ASM database committed on every outcome. An exception
            // here is only logged, so the response is still sent.
            this.mAuthDbHelper.closeStore();
            this.mASMDbHelper.commit();
        } catch (Exception e) {
            OnePassLogger.e(CLASS_NAME, "handleMessage", String.valueOf(e.getMessage()));
        }
        Bundle bundle = new Bundle();
        bundle.putString("message", response.toJson());
        // A failure message is attached as "resultMsg" only when it is non-empty.
        if (this.mASMResponseMessage != null && !this.mASMResponseMessage.isEmpty()) {
            bundle.putString("resultMsg", this.mASMResponseMessage);
        }
        if (this.mActivity != null) {
            this.mActivity.responseToFidoClient(bundle, -1);
        }
    }

    @Override
    public void release() {
        super.release();
        if (this.mWrapKey != null) {
            // The wrap key and raw Sign response are overwritten with zeros after the base
            // release, so they do not stay in memory once the handler is done.
            Arrays.fill(this.mWrapKey, (byte) 0);
        }
        if (this.mSignResponseTLV != null) {
            Arrays.fill(this.mSignResponseTLV, (byte) 0);
        }
    }
}
