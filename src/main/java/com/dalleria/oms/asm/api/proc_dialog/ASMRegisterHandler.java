/*
 * Drives one authenticator registration as a numbered stage machine. handleMessage switches on the
 * message's stage number and records it in mCurrentStage; stages hand off by calling
 * sendEmptyMessage with the next stage number or by opening a dialog helper. Stage 1 builds the
 * request and picks the authenticator and helper; stages 2 to 5 and 11 run the verification
 * dialogs; stage 6 builds the command TLV; stages 7 and 8 register and parse; stage 9 stores the
 * record; stage 12 may request a private certificate; stage 10 reports the outcome. All
 * intermediate data lives in fields shared between stages, so setContext and setAdditionalInfo
 * must come before startStage.
 */
package com.dalleria.oms.asm.api.proc_dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import com.priretec.fido.error.TlvException;
import com.priretec.fido.sw.asm.api.ASMAccessDlgSDKHelper;
import com.priretec.fido.sw.asm.api.ASMProcessorActivity;
import com.priretec.fido.v.u.DataBlock;
import com.priretec.fido.crypto.SecureRandomSource;
import com.priretec.fido.util.Base64Wrapper;
import com.dalleria.common.context.data.AdditionalInfoContext;
import com.dalleria.common.context.data.AdditionalIssueInfoContext;
import com.dalleria.common.context.data.ResponseDataFromASMContext;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.common.ByteUtils;
import com.dalleria.oms.asm.api.ASMRegProc;
import com.dalleria.oms.asm.api.dialog.ASMAccessDlgHelper;
import com.dalleria.oms.asm.api.dialog.ASMAccessOSFingerDlgHelper;
import com.dalleria.oms.asm.api.dialog.ASMAccessOSFingerTeeDlgHelper;
import com.dalleria.oms.asm.api.dialog.ASMAccessPinDlgHelper;
import com.dalleria.oms.asm.api.dialog.ASMAccessSPassDlgHelper;
import com.dalleria.oms.asm.api.dialog.ASMAccessSilentDlgHelper;
import com.dalleria.oms.asm.api.dialog.samsungpass.SPassManagerActivitry;
import com.dalleria.oms.asm.api.dialog.ui.mfinger.tee.FingerKeyChain;
import com.dalleria.oms.asm.command.RegisterOut;
import com.dalleria.oms.asm.command.RegisterResponse;
import com.dalleria.oms.asm.context.CustomChallengeContext;
import com.dalleria.oms.asm.context.CustomCmdsContext;
import com.dalleria.oms.asm.context.ExtensionContext;
import com.dalleria.oms.asm.context.LockStatusContext;
import com.dalleria.oms.asm.utility.ASMUtility;
import com.dalleria.oms.asm.store.AsmDbHelper;
import com.dalleria.oms.asm.store.AsmRegisterRecord;
import com.dalleria.oms.auth.command.SignCmdResponse;
import com.dalleria.oms.auth.command.RegisterCmd;
import com.dalleria.oms.auth.command.RegisterCmdResp;
import com.dalleria.oms.auth.process.RegisterProcessor;
import com.dalleria.oms.auth.storage2.SessionData;
import com.dalleria.oms.auth.storage2.AuthDatabase;
import com.dalleria.oms.bioserver.context.RequestContext;
import com.dalleria.touchen.onepass.biocertmanager.OPPrivateCertManager;
import com.dalleria.touchen.onepass.biocertmanager.callback.IOPResultCallback;
import com.dalleria.touchen.onepass.biocertmanager.util.OPCertManagerUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fields such as mASMRequest, mSelectedAuthenticator, mASMResponseCode, mASMResponseMessage,
 * mCurrentStage, mActivity, mASMDbHelper and mAuthDbHelper are not declared here, so they come
 * from ASMRegProc. Each stage reads what earlier stages left in them. Calling a stage out of order
 * therefore meets null fields: for example, stage 9 before stage 8 has no mRegisterResponse to
 * read.
 */
public class ASMRegisterHandler extends ASMRegProc {
    private static final String CLASS_NAME = "ASMRegisterHandler";
    /**
     * Captured in handleMessage from any incoming bundle that carries the token key. It is copied
     * into the reply only when the ASMUtility check in getRespAdditionanData passes.
     */
    private String AUTH_TOKEN;
    /**
     * Built in stage 9 from the parsed response. Stage 10 attaches it to the reply only when
     * mASMResponseCode is 0.
     */
    private RegisterOut mRegisterOut;
    /**
     * Used only when mIsAsmOwnAuthenticator is true. Stage 1 stops the flow if it is null, so
     * later stages call it without a check.
     */
    ASMAccessDlgHelper m_dlgHelper;
    /**
     * Used only when mIsAsmOwnAuthenticator is false. Stage 1 likewise stops the flow when it is
     * null.
     */
    ASMAccessDlgSDKHelper m_dlgSDKHelper;
    private Context m_context;
    private Bundle mAddInfo;
    AdditionalInfoContext m_AdditionalInfoContext;
    /**
     * Stage 1 fills 32 fresh random bytes, and stage 7 passes them to RegisterProcessor.register.
     * Their url-safe Base64 form goes into mAddInfo under "key_id", so the dialogs and the
     * processor see the same id. release clears them.
     */
    byte[] mTemporaryKeyId;
    /**
     * Set only when a dialog result (stage 3 or 5) carries a wrap key, so a later result without
     * one keeps the earlier key. Stage 7 zero-fills it once register has used it.
     */
    byte[] mTemporaryWrapKey;
    /**
     * Read from "uvtoken" in stage 3 or 5 and saved through mASMDbHelper. It is then placed in the
     * register command as its trailer.
     */
    byte[] mUVToken;
    /**
     * Serialized register command built in stage 6. Stage 7 hands it to the processor.
     */
    byte[] mRegisterCommandTLV;
    /**
     * Raw processor output from stage 7, which stage 8 parses into mRegisterResponse.
     */
    byte[] mRegisterResponseTLV;
    RegisterCmdResp mRegisterResponse;
    /**
     * Both are set only in stage 6 when a custom challenge exists. Otherwise they stay null and
     * reach the reply as null.
     */
    String mFinalChallenge;
    String mNewCustomChallenge;

    /**
     * True when ASMAccessDlgHelper.isPreDlgHelper accepts the selected AAID. It decides between
     * m_dlgHelper and m_dlgSDKHelper in every dialog stage.
     */
    boolean mIsAsmOwnAuthenticator;
    /**
     * Set only inside createDlgHelper's TEE branch, and nothing in this class resets it. It
     * reroutes stage 4 straight to stage 5, makes stage 7 call registerWithTee, and makes stage 8
     * check the message for error flags first.
     */
    boolean mIsTEEAuthenticatorSelected;

    /**
     * Filled by the issue callback in requestIssue and returned to the caller through
     * getRespAdditionanData.
     */
    private byte[] mPrivCertificate;
    /**
     * Taken from RegisterProcessor after a non-TEE register. It is the key requestIssue sends for
     * certificate issuance and also goes into the reply.
     */
    private byte[] mPrivPublicKey;
    /**
     * Signature from the same register call. requestIssue passes it with the public key.
     */
    private byte[] mPrivPOPSign;
    /**
     * Set by checkPrivateCertSatus in stage 1. When true, stage 9 goes to stage 12 to issue a
     * certificate instead of finishing at stage 10.
     */
    private boolean mCanIssuePrivateCert;
    /**
     * Starts at 1 and is overwritten by specific failures: 6097 or 6092 here, a TlvException's
     * code such as 6089 to 6091, 6039 for other issuance errors, or the issuer's own error code.
     * Stage 10 always writes it into the reply bundle.
     */
    private int mDetailStatusCode;
    String mSelectedAaid;


    /**
     * The superclass gets the activity, AAID and both databases. The optional issuance data starts
     * empty and the detail status starts at 1, so a reply sent before any failure sets a code
     * still carries 1.
     */
    public ASMRegisterHandler(ASMProcessorActivity asmProcessorActivity, String aaid, AsmDbHelper asmDbHelper, AuthDatabase authDatabase) {
        super(asmProcessorActivity, aaid, asmDbHelper, authDatabase);
        this.mAddInfo = null;
        this.mPrivCertificate = null;
        this.mPrivPublicKey = null;
        this.mPrivPOPSign = null;
        this.mCanIssuePrivateCert = false;
        this.mDetailStatusCode = 1;
        OnePassLogger.d(CLASS_NAME, "ASMRegisterHandler", SignCmdResponse.decodeText(""));
        OnePassLogger.d(CLASS_NAME, "ASMRegisterHandler", DataBlock.decodeString(""));
    }

    /**
     * Returns true only when the job type equals one fixed value and
     * ASMUtility.isPrivateCertAuthnr accepts the AAID; any other combination gives false. It reads
     * m_AdditionalInfoContext directly, so setAdditionalInfo must have supplied a non-null
     * context.
     */
    private boolean canPrivateCertIssue(String aaid) {
        String jobType = this.m_AdditionalInfoContext.getJobType();
        OnePassLogger.i(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText("") + jobType);
        if (!DataBlock.decodeString("").equalsIgnoreCase(jobType)) {
            return false;
        }
        if (ASMUtility.isPrivateCertAuthnr(aaid)) {
            return true;
        }
        return false;
    }

    /**
     * Decides in stage 1 whether registration may go on and whether a certificate will be issued
     * afterwards. It first clears mCanIssuePrivateCert, so a value from an earlier run cannot leak
     * in. A false return means the method has already set code 1 and detail 6097 and queued stage
     * 10, so the caller only returns.
     */
    private boolean checkPrivateCertSatus(String aaid) {
        OnePassLogger.i(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
        this.mCanIssuePrivateCert = false;
        String jobType = this.m_AdditionalInfoContext.getJobType();
        // A job type other than the fixed one needs no certificate check at all, so registration
        // continues with the flag left false.
        if (!SignCmdResponse.decodeText("").equalsIgnoreCase(jobType)) {
            return true;
        }
        OnePassLogger.i(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText("") + jobType);
        OnePassLogger.i(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText("") + aaid);
        AdditionalIssueInfoContext issueInfoContext = this.m_AdditionalInfoContext.getIssueInfoContext();
        // With no issue info, or with an issue type that does not match, registration still goes
        // on, just without issuance.
        if (issueInfoContext != null) {
            OnePassLogger.i(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText("") + issueInfoContext.getIssueType());
            if (DataBlock.decodeString("").equals(issueInfoContext.getIssueType())) {
                // The matching issue type requires an authenticator that can hold a private
                // certificate; any other AAID ends the run here.
                if (!ASMUtility.isPrivateCertAuthnr(aaid)) {
                    OnePassLogger.e(CLASS_NAME, SignCmdResponse.decodeText(""), aaid + DataBlock.decodeString(""));
                    this.mASMResponseCode = (short) 1;
                    this.mDetailStatusCode = 6097;
                    this.mASMResponseMessage = aaid + SignCmdResponse.decodeText("");
                    sendEmptyMessage(10);
                    return false;
                }
                this.mCanIssuePrivateCert = true;
            }
        }
        return true;
    }

    /**
     * Builds the row that stage 9 stores after a successful registration. It needs
     * mRegisterResponse from stage 8 and mSelectedAuthenticator from stage 1. Byte values are
     * stored as url-safe Base64 strings: the response's extra data becomes the key id, the key's
     * app data becomes the public key, and caller id and persona id come from ASMUtility with
     * m_context. The timestamp is the wall-clock time of the call.
     */
    private AsmRegisterRecord createASMRegisterInfo() {
        OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
        AsmRegisterRecord asmRegisterInfo = new AsmRegisterRecord();
        asmRegisterInfo.setAaid(this.mSelectedAuthenticator.getAaid());
        asmRegisterInfo.setAppId(this.mASMRequest.getRequestData().getAppId());
        asmRegisterInfo.setCallerId(Base64Wrapper.encodeUrlSafeToString(ASMUtility.getCallerID(this.m_context)));
        asmRegisterInfo.setTimestamp(System.currentTimeMillis());
        asmRegisterInfo.setKeyId(Base64Wrapper.encodeUrlSafeToString(this.mRegisterResponse.getExtraData()));
        byte[] encoded = this.mRegisterResponse.getKey().getAppData();
        asmRegisterInfo.setPublicKey(Base64Wrapper.encodeUrlSafeToString(encoded));
        OnePassLogger.i(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText("") + Base64Wrapper.encodeUrlSafeToString(encoded));
        asmRegisterInfo.setPersonaId(Base64Wrapper.encodeUrlSafeToString(ASMUtility.getPersonaId(this.m_context)));
        OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
        return asmRegisterInfo;
    }

    /**
     * Returns an existing m_dlgHelper unchanged. Otherwise it tests the AAID against a fixed chain
     * of substrings and builds the helper of the first branch that matches, so branch order
     * decides the result when an AAID matches more than one. The two ASMAccessSPassDlgHelper
     * branches differ only in the integer argument, 1 or 2. An AAID that matches nothing yields
     * null, which stage 1 turns into response code 1.
     */
    private ASMAccessDlgHelper createDlgHelper(String aaid) {
        OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
        OnePassLogger.i(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString("") + aaid);
        if (this.m_dlgHelper == null) {
            if (aaid.contains("") || aaid.contains("")) {
                OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
                return new ASMAccessOSFingerDlgHelper(this.mActivity, this.mASMDbHelper, this.mAuthDbHelper, this);
            } else if (aaid.contains("")) {
                // The flag is set as a side effect of choosing this helper, so it changes the
                // later stages even though nothing else in stage 1 looks at it.
                this.mIsTEEAuthenticatorSelected = true;
                OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
                return new ASMAccessOSFingerTeeDlgHelper(this.mActivity, this.mASMDbHelper, this.mAuthDbHelper, this);
            } else if (aaid.contains("") || aaid.contains("")) {
                OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
                return new ASMAccessPinDlgHelper(this.mActivity, this.mASMDbHelper, this.mAuthDbHelper, this);
            } else if (aaid.contains("")) {
                OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
                return new ASMAccessSPassDlgHelper(this.mActivity, this.mASMDbHelper, this.mAuthDbHelper, this, 1, this.m_AdditionalInfoContext, this.mASMRequest.getRequestData().getAppId());
            } else if (aaid.contains("")) {
                OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
                return new ASMAccessSPassDlgHelper(this.mActivity, this.mASMDbHelper, this.mAuthDbHelper, this, 2, this.m_AdditionalInfoContext, this.mASMRequest.getRequestData().getAppId());
            } else if (aaid.contains("")) {
                OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
                return new ASMAccessSilentDlgHelper(this.mActivity, this.mASMDbHelper, this.mAuthDbHelper, this);
            } else {
                OnePassLogger.i(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
                OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
                return null;
            }
        }
        OnePassLogger.i(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
        OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
        return this.m_dlgHelper;
    }

    /**
     * Asks ASMAccessDlgSDKHelper.getInstance only while no SDK helper is held. When one is already
     * held it returns null, and stage 1 treats a null as a failure with code 1.
     */
    private ASMAccessDlgSDKHelper createDlgSDKHelper(String aaid) {
        OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
        OnePassLogger.i(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText("") + aaid);
        if (this.m_dlgSDKHelper == null) {
            OnePassLogger.i(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
            OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
            return ASMAccessDlgSDKHelper.getInstance(this.m_context, this.mASMDbHelper, this.mAuthDbHelper, this, aaid, this.mActivity);
        }
        OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
        return null;
    }

    /**
     * Combines the request's app id bytes (default charset), the key handle stored for this AAID,
     * the persona id and the caller id through ASMUtility.generateKHAccessToken. Stage 6 fails
     * with code 1 if the result is null.
     */
    private byte[] createKHAccessToken(String aaid) {
        OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
        OnePassLogger.i(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString("") + aaid);
        byte[] khAccessToken = ASMUtility.generateKHAccessToken(this.mASMRequest.getRequestData().getAppId().getBytes(), this.mASMDbHelper.getKeyHandleBytes(aaid), ASMUtility.getPersonaId(this.m_context), ASMUtility.getCallerID(this.m_context));
        OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
        return khAccessToken;
    }

    /**
     * Assembles the register command from the request and the values of earlier stages, then
     * serializes it. A TlvException from serialize is logged and turned into null, which stage 6
     * reports as code 1.
     */
    private byte[] createRegisterCmdTLV(byte[] fidoRegisterChallenge, byte[] keyHandle) {
        OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
        RegisterCmd registerCmd = new RegisterCmd();
        // The authenticator index is narrowed to one byte, so only its low 8 bits survive: index
        // 300 (0x12C) becomes 44 (0x2C).
        registerCmd.setType(Byte.valueOf((byte) this.mASMRequest.getAuthenticatorIndex().shortValue()));
        registerCmd.setExtra(this.mASMRequest.getRequestData().getAppId().getBytes());
        registerCmd.setKind(Short.valueOf(this.mASMRequest.getRequestData().getRequestKind()));
        registerCmd.setPayload(fidoRegisterChallenge);
        // Stage 6 passes the KH access token as keyHandle, so the token travels in the command's
        // nonce field, while the request's own key handle goes into the handle field.
        registerCmd.setNonce(keyHandle);
        registerCmd.setHandle(this.mASMRequest.getRequestData().getKeyHandle().getBytes());
        // The UV token from stage 3 or 5 goes in as the trailer; on a path that never stored a
        // token this is null.
        registerCmd.setTrailer(this.mUVToken);
        try {
            byte[] commandTlv = registerCmd.serialize();
            OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
            return commandTlv;
        } catch (TlvException e) {
            OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText("") + e.getMessage());
            OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
            return null;
        }
    }



    /**
     * Maps a non-zero processor status to the response code. Status 2 stays 2, status 5 becomes 3,
     * and any other status is negated, so 4 gives -4 and -7 gives 7. Stage 8 calls it only after
     * checking that the status is not 0, and the argument is unboxed, so it must not be null.
     */
    private short getASMErrorCode(Short fidoErrorCode) {
        OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
        OnePassLogger.i(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString("") + fidoErrorCode);
        if (fidoErrorCode.shortValue() == (short) 2) {
            OnePassLogger.i(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
            OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
            return (short) 2;
        } else if (fidoErrorCode.shortValue() == (short) 5) {
            OnePassLogger.i(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
            OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
            return (short) 3;
        } else {
            OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
            return (short) (fidoErrorCode.shortValue() * -1);
        }
    }

    /**
     * Builds the extra data that stage 10 serializes to JSON for the caller. The final and new
     * custom challenges are copied even when null. The private certificate and public key are
     * added only when present. If OPCertManagerUtil cannot derive the sequence key info, the
     * exception is dropped and that one field stays unset, so the reply still goes out.
     */
    private ResponseDataFromASMContext getRespAdditionanData() {
        ResponseDataFromASMContext responseDataFromASMContext = new ResponseDataFromASMContext();
        if (ASMUtility.isLoadedSamsungPass()) {
            responseDataFromASMContext.setAuthToken(this.AUTH_TOKEN);
        }
        responseDataFromASMContext.setFinalchallenge(this.mFinalChallenge);
        responseDataFromASMContext.setNewcustomchallenge(this.mNewCustomChallenge);
        if (this.mPrivCertificate != null) {
            responseDataFromASMContext.setPrivateCertificate(this.mPrivCertificate);
        }
        if (this.mPrivPublicKey != null) {
            responseDataFromASMContext.setPrivatePublickey(this.mPrivPublicKey);
            try {
                responseDataFromASMContext.setPrivateSequencePubkeyInfo(OPCertManagerUtil.getSequencePubkeyInfo(this.mPrivPublicKey));
            } catch (Exception e) {
            }
        }
        return responseDataFromASMContext;
    }

    /**
     * Encodes the challenge string as UTF-8 and hashes it with SecureRandomSource.digest. Either
     * exception is logged and returned as null, which stage 6 turns into response code 1.
     */
    private byte[] hashFinalChallenge(String finalChallenge) {
        OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
        OnePassLogger.i(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString("") + finalChallenge);
        byte[] challengeBytes;
        try {
            challengeBytes = finalChallenge.getBytes("UTF-8");
            try {
                byte[] digest = SecureRandomSource.digest(challengeBytes);
                OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
                return digest;
            } catch (TlvException e) {
                OnePassLogger.e(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString("") + e.getMessage());
                OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
                return null;
            }
        } catch (UnsupportedEncodingException e2) {
            OnePassLogger.e(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString("") + e2.getMessage());
            OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
            return null;
        }
    }

    /**
     * Requests a private certificate for the registered key, answering asynchronously through the
     * callback. Synchronous checks throw TlvException instead: 6089 when the key is null, 6090
     * without issue info, and 6091 for an issue type other than the fixed one. Stage 12 converts
     * the exception into the reply fields. On the accepted path the callback always queues stage
     * 10 itself, whatever the result.
     */
    private void requestIssue(byte[] privKeyRawData) throws TlvException {
        OnePassLogger.i(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
        if (privKeyRawData == null) {
            OnePassLogger.e(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
            throw new TlvException(6089, SignCmdResponse.decodeText(""));
        }
        OPPrivateCertManager privateCertManager = new OPPrivateCertManager(this.m_context);
        AdditionalIssueInfoContext issueInfoContext = this.m_AdditionalInfoContext.getIssueInfoContext();
        if (issueInfoContext == null) {
            OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
            throw new TlvException(6090, DataBlock.decodeString(""));
        } else if (SignCmdResponse.decodeText("").equals(issueInfoContext.getIssueType())) {
            // Clears the bytes of any earlier certificate before the callback replaces the field.
            ByteUtils.clear(this.mPrivCertificate);
            OnePassLogger.i(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString("") + issueInfoContext.toString());
            // Sends the key, the proof-of-possession signature from stage 7 and the code, auth
            // code and address from the issue info.
            privateCertManager.issue(privKeyRawData, this.mPrivPOPSign, issueInfoContext.getRlCode(), issueInfoContext.getAuthCode(), issueInfoContext.getRlAddress(), new IOPResultCallback() {
                public void onResult(int errorCode, String errorMsg, Bundle values) {
                    OnePassLogger.d(ASMRegisterHandler.CLASS_NAME, RequestContext.decode(""), LockStatusContext.decodeString(""));
                    // Only result 1200 counts as success, and even then a missing or zero-length
                    // certificate is turned into failure with detail 6092.
                    if (errorCode == 1200) {
                        OnePassLogger.i(ASMRegisterHandler.CLASS_NAME, RequestContext.decode(""), LockStatusContext.decodeString("") + values.toString());
                        ASMRegisterHandler.this.mPrivCertificate = values.getByteArray("certificate");
                        if (ASMRegisterHandler.this.mPrivCertificate == null || ASMRegisterHandler.this.mPrivCertificate.length <= 0) {
                            OnePassLogger.e(ASMRegisterHandler.CLASS_NAME, RequestContext.decode(""), LockStatusContext.decodeString(""));
                            ASMRegisterHandler.this.mASMResponseCode = (short) 1;
                            ASMRegisterHandler.this.mDetailStatusCode = 6092;
                            ASMRegisterHandler.this.mASMResponseMessage = RequestContext.decode("");
                            ASMRegisterHandler.this.sendEmptyMessage(10);
                            return;
                        }
                        // The response code keeps the 0 that stage 9 set, so stage 10 reports
                        // success and getRespAdditionanData includes the new certificate.
                        ASMRegisterHandler.this.sendEmptyMessage(10);
                        return;
                    }
                    // Any other result fails the run and passes the issuer's code and message
                    // through as the detail code and result message.
                    ASMRegisterHandler.this.mASMResponseCode = (short) 1;
                    ASMRegisterHandler.this.mDetailStatusCode = errorCode;
                    ASMRegisterHandler.this.mASMResponseMessage = errorMsg;
                    ASMRegisterHandler.this.sendEmptyMessage(10);
                }
            });
        } else {
            OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
            throw new TlvException(6091, DataBlock.decodeString(""));
        }
    }

    /**
     * Returns the number of the last stage that handleMessage entered. Message 0 repeats that
     * stage.
     */
    public int getCurrentStage() {
        OnePassLogger.i(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString("") + this.mCurrentStage);
        return this.mCurrentStage;
    }

    /**
     * Each case first stores its number in mCurrentStage, then does its work and either queues the
     * next stage, opens a dialog, or finishes. Failure paths set mASMResponseCode (and sometimes
     * the detail code and message) before queuing stage 10, which always sends the reply. Stage
     * numbers outside 1 to 12 are ignored.
     */
    @Override
    public void handleMessage(Message msg) {
        OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
        // A message with what 0 is rewritten to the current stage, so it re-runs that stage: with
        // mCurrentStage 4, a 0 message reopens the register dialog.
        if (msg.what == 0) {
            msg.what = this.mCurrentStage;
        }
        Bundle data = msg.getData();
        // Any stage's bundle may carry the auth token; once captured it persists until a later
        // bundle replaces it.
        if (!(data == null || data.getString(DataBlock.decodeString("")) == null)) {
            this.AUTH_TOKEN = data.getString(SignCmdResponse.decodeText(""));
        }
        OnePassLogger.i(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText("") + msg.what);
        switch (msg.what) {
            case 1:
                this.mCurrentStage = 1;
                // Each run starts from a reset auth session and cleared pending ASM state before
                // the request is rebuilt.
                this.mAuthDbHelper.resetSession();
                this.mASMDbHelper.clearPending();
                this.mASMRequest = createRegisterRequest();
                if (this.mASMRequest == null) {
                    this.mASMResponseCode = (short) 1;
                    sendEmptyMessage(10);
                    OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    return;
                }
                // The request's index must match an authenticator known to mASMDbHelper; otherwise
                // the run ends with code 1.
                short authenticatorIndex = this.mASMRequest.getAuthenticatorIndex().shortValue();
                this.mSelectedAuthenticator = this.mASMDbHelper.findAuthenticator(authenticatorIndex);
                if (this.mSelectedAuthenticator == null) {
                    this.mASMResponseCode = (short) 1;
                    sendEmptyMessage(10);
                    OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    return;
                } else if (checkPrivateCertSatus(this.mSelectedAuthenticator.getAaid())) {
                    this.mIsAsmOwnAuthenticator = ASMAccessDlgHelper.isPreDlgHelper(this.mSelectedAuthenticator.getAaid());
                    this.mSelectedAaid = this.mSelectedAuthenticator.getAaid();
                    // Own authenticators get a dialog helper with this handler's context; all
                    // others go through the SDK helper. A null helper in either branch ends the
                    // run with code 1.
                    if (this.mIsAsmOwnAuthenticator) {
                        this.m_dlgHelper = createDlgHelper(this.mSelectedAuthenticator.getAaid());
                        if (this.m_dlgHelper == null) {
                            this.mASMResponseCode = (short) 1;
                            sendEmptyMessage(10);
                            OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                            OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                            return;
                        }
                        this.m_dlgHelper.setContext(this.m_context);
                    } else {
                        this.m_dlgSDKHelper = createDlgSDKHelper(this.mSelectedAuthenticator.getAaid());
                        if (this.m_dlgSDKHelper == null) {
                            this.mASMResponseCode = (short) 1;
                            sendEmptyMessage(10);
                            OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                            OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                            return;
                        }
                    }
                    if (this.mTemporaryKeyId != null) {
                        this.mTemporaryKeyId = null;
                    }
                    // A fresh 32-byte key id is drawn for every run, replacing any earlier one.
                    this.mTemporaryKeyId = new byte[32];
                    try {
                        SecureRandomSource.fillRandom(this.mTemporaryKeyId);
                        String keyId = Base64Wrapper.encodeUrlSafeToString(this.mTemporaryKeyId);
                        if (this.mAddInfo == null) {
                            this.mAddInfo = new Bundle();
                        }
                        this.mAddInfo.putString("aaid", this.mSelectedAuthenticator.getAaid());
                        this.mAddInfo.putString("key_id", keyId);
                        // The session returned for this AAID is dereferenced directly, so it must
                        // exist. Its certificate is what the dialogs receive as "wrap_key".
                        SessionData session = this.mAuthDbHelper.findSession(this.mSelectedAuthenticator.getAaid().getBytes());
                        this.mAddInfo.putByteArray("wrap_key", session.getCertificate());
                        // Transaction, device, screen, site, service and user data are added only
                        // when setAdditionalInfo supplied a context.
                        if (this.m_AdditionalInfoContext != null) {
                            this.mAddInfo.putString("transaction_id", this.m_AdditionalInfoContext.getTrId());
                            this.mAddInfo.putString("device_id", this.m_AdditionalInfoContext.getDeviceId());
                            this.mAddInfo.putStringArray("onScreen", this.m_AdditionalInfoContext.getOnScreen());
                            this.mAddInfo.putString("site_id", this.m_AdditionalInfoContext.getSitdId());
                            this.mAddInfo.putString("", this.m_AdditionalInfoContext.getSvcId());
                            this.mAddInfo.putString("userid", this.m_AdditionalInfoContext.getUserId());
                        }
                        // For own authenticators, isEvaluate gates the whole flow; false ends with
                        // code 239. Certain fixed AAIDs go straight to setup (stage 2), one after
                        // resetting its enrollment. Others go to the register dialog (stage 4)
                        // when already enrolled; otherwise they reset enrollment and run setup
                        // first.
                        if (this.mIsAsmOwnAuthenticator) {
                            if (this.m_dlgHelper.isEvaluate(this.mAddInfo)) {
                                if ("".equals(this.mSelectedAuthenticator.getAaid()) || "".equals(this.mSelectedAuthenticator.getAaid())) {
                                    sendEmptyMessage(2);
                                    return;
                                } else if ("".equals(this.mSelectedAuthenticator.getAaid())) {
                                    this.m_dlgHelper.resetEnrollment(this.mSelectedAuthenticator.getAaid(), false, this.mAddInfo);
                                    sendEmptyMessage(2);
                                    return;
                                } else if (this.m_dlgHelper.isEnrollment(this.mAddInfo)) {
                                    sendEmptyMessage(4);
                                    OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                                    return;
                                } else {
                                    this.m_dlgHelper.resetEnrollment(this.mSelectedAuthenticator.getAaid(), false, this.mAddInfo);
                                    sendEmptyMessage(2);
                                    return;
                                }
                            }
                            this.mASMResponseCode = (short) 239;
                            sendEmptyMessage(10);
                            return;
                        }
                        // SDK authenticators continue in stage 11, which picks between setup and
                        // an enrollment reset.
                        sendEmptyMessage(11);
                        return;
                    } catch (TlvException e) {
                        OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText("") + e.getMessage());
                        OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                        sendEmptyMessage(10);
                        OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                        return;
                    }
                } else {
                    OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    return;
                }
            // Opens the setup dialog through the chosen helper. The message bundle is passed on,
            // and an empty bundle also triggers sendASMStatus(4), which in this class only logs.
            // Stage 3 is the stage that reads the setup outcome.
            case 2:
                this.mCurrentStage = 2;
                if (msg.getData().size() == 0) {
                    sendASMStatus(4);
                }
                if (this.mIsAsmOwnAuthenticator) {
                    this.m_dlgHelper.openSetupDialog(this.mSelectedAuthenticator.getAaid().getBytes(), msg.getData(), this.mAddInfo);
                    return;
                } else {
                    this.m_dlgSDKHelper.openSetupDlg(msg.getData(), this.mAddInfo);
                    return;
                }
            // Reads the setup outcome flags in a fixed order, and the first true flag decides the
            // code: user cancel 3, license 252, custom key 239, wrap 253, verify 254, an offset
            // code for "samsungfail", then internal error. With no flag set, the wrap key and UV
            // token are taken and registration continues at stage 6.
            case 3:
                this.mCurrentStage = 3;
                Bundle data2 = msg.getData();
                if (data2.getBoolean("usercancel")) {
                    this.mASMResponseCode = (short) 3;
                    sendEmptyMessage(10);
                    OnePassLogger.i(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    return;
                } else if (data2.getBoolean("licensefail")) {
                    this.mASMResponseCode = (short) 252;
                    sendEmptyMessage(10);
                    OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    return;
                } else if (data2.getBoolean("customkeyfail")) {
                    this.mASMResponseCode = (short) 239;
                    sendEmptyMessage(10);
                    OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    return;
                } else if (data2.getBoolean("wrapfail")) {
                    this.mASMResponseCode = (short) 253;
                    sendEmptyMessage(10);
                    OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    return;
                } else if (data2.getBoolean("verifyfail")) {
                    this.mASMResponseCode = (short) 254;
                    sendEmptyMessage(10);
                    OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    return;
                } else if (data2.getBoolean("samsungfail")) {
                    // The supplied code is offset by 10000 in short arithmetic: 5 gives 10005,
                    // while 30000 would overflow to -25536.
                    this.mASMResponseCode = (short) (data2.getShort("samsungfailcode") + 10000);
                    sendEmptyMessage(10);
                    OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    return;
                } else if (data2.getBoolean("internalerror")) {
                    // A missing or zero internal error code is reported as 1 so that the reply
                    // never signals success by accident; the message is passed through as given.
                    this.mASMResponseCode = data2.getShort("internalerrorcode", (short) 0);
                    if (this.mASMResponseCode == (short) 0) {
                        this.mASMResponseCode = (short) 1;
                    }
                    this.mASMResponseMessage = data2.getString("internalerrormessage");
                    sendEmptyMessage(10);
                    OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    return;
                } else {
                    byte[] setupWrapKey = data2.getByteArray(DataBlock.decodeString(""));
                    if (setupWrapKey != null) {
                        this.mTemporaryWrapKey = setupWrapKey;
                    }
                    this.mUVToken = data2.getByteArray("uvtoken");
                    // The UV token must be stored before stage 6 builds the command; a failed save
                    // ends the run with code 1.
                    if (this.mASMDbHelper.saveUvToken(this.mSelectedAuthenticator.getAaid(), this.mUVToken)) {
                        sendEmptyMessage(6);
                        return;
                    } else {
                        this.mASMResponseCode = (short) 1;
                        sendEmptyMessage(10);
                        OnePassLogger.e(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
                        OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
                        return;
                    }
                }
            // On the TEE path no dialog opens here. Stage 5 then gets an empty bundle, finds no
            // flags and reads a null "uvtoken". Other authenticators open the register input
            // dialog, and the SDK helper is told to answer with stage 5.
            case 4:
                this.mCurrentStage = 4;
                if (this.mIsTEEAuthenticatorSelected) {
                    sendEmptyMessage(5);
                    return;
                } else if (msg.getData().size() == 0) {
                    sendASMStatus(4);
                }
                if (this.mIsAsmOwnAuthenticator) {
                    this.m_dlgHelper.openRegisterInputDialog(this.mSelectedAuthenticator.getAaid().getBytes(), msg.getData(), this.mAddInfo);
                    return;
                } else {
                    this.m_dlgSDKHelper.openRegDlg(msg.getData(), 5, this.mAddInfo);
                    return;
                }
            // Handles the register input result: a wrap key replaces the stored one only when
            // present, cancel gives code 3, internal error gives its code (0 becomes 1) and
            // message. Otherwise the UV token is saved and stage 6 follows, with code 1 if the
            // save fails.
            case 5:
                this.mCurrentStage = 5;
                Bundle data3 = msg.getData();
                byte[] inputWrapKey = data3.getByteArray(SignCmdResponse.decodeText(""));
                if (inputWrapKey != null) {
                    this.mTemporaryWrapKey = inputWrapKey;
                }
                if (data3.getBoolean("usercancel")) {
                    this.mASMResponseCode = (short) 3;
                    sendEmptyMessage(10);
                    OnePassLogger.w(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    return;
                } else if (data3.getBoolean("internalerror")) {
                    this.mASMResponseCode = data3.getShort("internalerrorcode", (short) 0);
                    if (this.mASMResponseCode == (short) 0) {
                        this.mASMResponseCode = (short) 1;
                    }
                    this.mASMResponseMessage = data3.getString("internalerrormessage");
                    sendEmptyMessage(10);
                    OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    return;
                } else {
                    this.mUVToken = data3.getByteArray("uvtoken");
                    if (this.mASMDbHelper.saveUvToken(this.mSelectedAuthenticator.getAaid(), this.mUVToken)) {
                        sendEmptyMessage(6);
                        return;
                    } else {
                        this.mASMResponseCode = (short) 1;
                        sendEmptyMessage(10);
                        OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                        OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                        return;
                    }
                }
            // Builds the command in three steps, each ending the run with code 1 on null: the KH
            // access token, the hash of the final challenge, then the serialized TLV. Success
            // moves to stage 7.
            case 6:
                this.mCurrentStage = 6;
                byte[] khAccessToken = createKHAccessToken(this.mSelectedAuthenticator.getAaid());
                if (khAccessToken == null) {
                    this.mASMResponseCode = (short) 1;
                    sendEmptyMessage(10);
                    OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    return;
                }
                String customChallenge = this.m_AdditionalInfoContext != null ? this.m_AdditionalInfoContext.getCustomChallenge() : null;
                String challenge;
                // Without a custom challenge the request's challenge is hashed as is, and
                // mFinalChallenge and mNewCustomChallenge stay null.
                if (customChallenge == null) {
                    challenge = this.mASMRequest.getRequestData().getChallenge();
                } else {
                    challenge = this.mASMRequest.getRequestData().getChallenge();
                    // The custom challenge JSON gets an extension holding one command, which
                    // carries a certificate only for the fixed job type. The commands are set as
                    // Base64 JSON and merged into the request challenge by ASMUtility. The merged
                    // challenge and the rewritten custom challenge are kept for the reply.
                    CustomChallengeContext customChallengeContext = CustomChallengeContext.fromJSON(customChallenge);
                    ExtensionContext extensionContext = new ExtensionContext();
                    String jobType = this.m_AdditionalInfoContext.getJobType();
                    OnePassLogger.i(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText("") + jobType);
                    if (DataBlock.decodeString("").equalsIgnoreCase(jobType)) {
                        extensionContext.setCommand(SignCmdResponse.decodeText(""));
                        extensionContext.setCertificate(SPassManagerActivitry.CERTIFICATE);
                    }
                    CustomCmdsContext customCmdsContext = new CustomCmdsContext();
                    customCmdsContext.addCommand(extensionContext.getObject());
                    customChallengeContext.setExtension(customCmdsContext.toJSONB64());
                    challenge = ASMUtility.getNewFinalChallengeParmas(challenge, customChallengeContext.getCustomChallenge());
                    this.mFinalChallenge = challenge;
                    this.mNewCustomChallenge = customChallengeContext.toJSON();
                }
                byte[] finalChallengeHash = hashFinalChallenge(challenge);
                if (finalChallengeHash == null) {
                    this.mASMResponseCode = (short) 1;
                    sendEmptyMessage(10);
                    OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    return;
                }
                this.mRegisterCommandTLV = createRegisterCmdTLV(finalChallengeHash, khAccessToken);
                if (this.mRegisterCommandTLV == null) {
                    this.mASMResponseCode = (short) 1;
                    sendEmptyMessage(10);
                    OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    return;
                }
                sendEmptyMessage(7);
                return;
            // Runs the register command. On the TEE path, registerWithTee runs only when the
            // bundle has no "resultCode". Because createDlgHelper sets the TEE flag only together
            // with an own helper, that path then opens the register input dialog with
            // FingerKeyChain's last key and returns. Other authenticators register with the wrap
            // key and key id and keep the public key and signature for stage 12.
            case 7:
                this.mCurrentStage = 7;
                Bundle data4 = msg.getData();
                RegisterProcessor registerProcessor = new RegisterProcessor();
                if (this.mIsTEEAuthenticatorSelected) {
                    if (!data4.containsKey("resultCode")) {
                        sendASMStatus(4);
                        try {
                            this.mRegisterResponseTLV = registerProcessor.registerWithTee(this.m_context, this.mRegisterCommandTLV, FingerKeyChain.getInstance());
                            if (this.mRegisterResponseTLV == null) {
                                OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                                this.mASMResponseCode = (short) 1;
                                sendEmptyMessage(10);
                                OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                                return;
                            }
                        } catch (TlvException e2) {
                            OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                            OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText("") + e2.getMessage());
                            // The error code is cast to short before being stored, so codes above
                            // 32767 wrap, for example 70000 becomes 4464.
                            this.mDetailStatusCode = (short) e2.getErrorCode();
                            this.mASMResponseCode = (short) 1;
                            this.mASMResponseMessage = e2.getMessage();
                            sendEmptyMessage(10);
                            OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                            return;
                        }
                    }
                    if (this.mIsAsmOwnAuthenticator) {
                        data4.putByteArray("keyId", FingerKeyChain.getInstance().getLastKey());
                        OnePassLogger.printHex(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""), FingerKeyChain.getInstance().getLastKey());
                        this.m_dlgHelper.openRegisterInputDialog(this.mSelectedAuthenticator.getAaid().getBytes(), data4, this.mAddInfo);
                        return;
                    }
                } else {
                    try {
                        this.mRegisterResponseTLV = registerProcessor.register(this.m_context, this.mRegisterCommandTLV, this.mTemporaryWrapKey, this.mTemporaryKeyId);
                        this.mPrivPublicKey = registerProcessor.getPublicKey();
                        this.mPrivPOPSign = registerProcessor.getSignature();
                    } catch (TlvException e3) {
                        OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                        OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText("") + e3.getMessage());
                        this.mDetailStatusCode = (short) e3.getErrorCode();
                        this.mASMResponseCode = (short) 1;
                        this.mASMResponseMessage = e3.getMessage();
                        sendEmptyMessage(10);
                        OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                        return;
                    }
                }
                // The wrap key is wiped as soon as register has used it, before the response is
                // parsed.
                if (this.mTemporaryWrapKey != null) {
                    Arrays.fill(this.mTemporaryWrapKey, (byte) 0);
                }
                sendEmptyMessage(8);
                return;
            // On the TEE path, isErrorBundle runs first; if it finds an error flag it has already
            // queued stage 10, so this stage just returns. Otherwise the response TLV is parsed.
            // Status 0 leads to stage 9, any other status is mapped by getASMErrorCode, and a
            // parse failure gives code 1.
            case 8:
                this.mCurrentStage = 8;
                if (!this.mIsTEEAuthenticatorSelected || !isErrorBundle(msg)) {
                    try {
                        this.mRegisterResponse = RegisterCmdResp.parse(this.mRegisterResponseTLV);
                        if (this.mRegisterResponse.getStatus().shortValue() != (short) 0) {
                            this.mASMResponseCode = getASMErrorCode(this.mRegisterResponse.getStatus());
                            sendEmptyMessage(10);
                            OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                            OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                            return;
                        }
                        sendEmptyMessage(9);
                        return;
                    } catch (TlvException e22) {
                        OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText("") + e22.getMessage());
                        this.mASMResponseCode = (short) 1;
                        sendEmptyMessage(10);
                        OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                        OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                        return;
                    }
                } else {
                    OnePassLogger.w(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                    return;
                }
            // Builds the RegisterOut from the authenticator index and the Base64 payload, then
            // stores the registration record. Only a successful save sets code 0. It then goes to
            // stage 12 when a certificate is to be issued, otherwise to stage 10; a failed save
            // ends with code 1.
            case 9:
                this.mCurrentStage = 9;
                this.mRegisterOut = new RegisterOut();
                this.mRegisterOut.setAuthenticatorIndex(this.mSelectedAuthenticator.getAuthenticatorIndex());
                this.mRegisterOut.setRegistrationData(Base64Wrapper.encodeUrlSafeToString(this.mRegisterResponse.getPayload()));
                AsmRegisterRecord registerRecord = createASMRegisterInfo();
                if (this.mASMDbHelper.saveRecord(registerRecord)) {
                    // Reading all records back only feeds the log with each record's app id; it
                    // does not affect the outcome.
                    ArrayList records = this.mASMDbHelper.loadRecords();
                    for (int i = 0; i < records.size(); i++) {
                        OnePassLogger.i(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText("") + i + DataBlock.decodeString("") + ((AsmRegisterRecord) records.get(i)).getAppId());
                    }
                    this.mASMResponseCode = (short) 0;
                    if (this.mCanIssuePrivateCert) {
                        sendEmptyMessage(12);
                        return;
                    } else {
                        sendEmptyMessage(10);
                        return;
                    }
                }
                this.mASMResponseCode = (short) 1;
                sendEmptyMessage(10);
                OnePassLogger.e(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
                return;
            // Sends the reply. On code 0 it attaches RegisterOut, commits the auth changes and
            // clears the ASM cache. It then closes the auth store and commits the ASM database on
            // every outcome. If that throws, the activity's error response replaces the normal
            // reply.
            case 10:
                this.mCurrentStage = 10;
                RegisterResponse registerResponse = new RegisterResponse();
                registerResponse.setStatus(this.mASMResponseCode);
                if (this.mASMResponseCode == (short) 0) {
                    registerResponse.setRegisterOut(this.mRegisterOut);
                    this.mAuthDbHelper.commitChanges();
                    this.mASMDbHelper.clearCache();
                } else {
                    OnePassLogger.e(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString("") + this.mASMResponseCode);
                }
                try {
                    this.mAuthDbHelper.closeStore();
                    this.mASMDbHelper.commit();
                } catch (Exception e222) {
                    OnePassLogger.e(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString("") + e222.getMessage());
                    OnePassLogger.e(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
                    OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
                    if (this.mActivity != null) {
                        this.mActivity.returnErrorResponseFromHelper();
                    }
                    return;
                }
                String message = registerResponse.getMessage();
                OnePassLogger.i(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString("") + message);
                // The bundle carries the serialized response, the extra data JSON, the detail
                // status code and, only when non-empty, the result message. The -1 passed along
                // matches Android's Activity.RESULT_OK value.
                Bundle bundle = new Bundle();
                bundle.putString("message", message);
                bundle.putString(SignCmdResponse.decodeText(""), getRespAdditionanData().toJSON());
                if (!(this.mASMResponseMessage == null || this.mASMResponseMessage.isEmpty())) {
                    bundle.putString("resultMsg", this.mASMResponseMessage);
                }
                bundle.putInt(DataBlock.decodeString(""), this.mDetailStatusCode);
                if (this.mActivity != null) {
                    this.mActivity.responseToFidoClient(bundle, -1);
                    return;
                }
                return;
            // SDK path after stage 1: three fixed AAIDs go directly to setup in stage 2, and any
            // other AAID has the SDK helper reset its enrollment with the message bundle and
            // mAddInfo.
            case 11:
                this.mCurrentStage = 11;
                if ("".equals(this.mSelectedAuthenticator.getAaid()) || "".equals(this.mSelectedAuthenticator.getAaid()) || "".equals(this.mSelectedAuthenticator.getAaid())) {
                    sendEmptyMessage(2);
                    return;
                } else {
                    this.m_dlgSDKHelper.resetEnrollment(msg.getData(), this.mAddInfo);
                    return;
                }
            // Starts certificate issuance with the public key from stage 7. A TlvException passes
            // its own code and message into the reply fields, and any other exception is reported
            // as detail 6039. On success the issue callback queues stage 10 itself.
            case 12:
                this.mCurrentStage = 12;
                try {
                    requestIssue(this.mPrivPublicKey);
                    return;
                } catch (TlvException e4) {
                    OnePassLogger.e(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString("") + e4.toString());
                    this.mASMResponseCode = (short) 1;
                    this.mDetailStatusCode = e4.getErrorCode();
                    this.mASMResponseMessage = e4.getMessage();
                    sendEmptyMessage(10);
                    return;
                } catch (Exception e5) {
                    OnePassLogger.e(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString("") + e5.toString());
                    this.mASMResponseCode = (short) 1;
                    this.mDetailStatusCode = 6039;
                    this.mASMResponseMessage = e5.getMessage();
                    sendEmptyMessage(10);
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Checks a dialog result for user cancel (3), verify failure (254), wrap failure (253) or
     * internal error (its code, 0 mapped to 1), in that order. The first flag found sets the
     * response code, queues stage 10 and returns true. A null bundle or no flag returns false, and
     * stage 8 then parses the response.
     */
    boolean isErrorBundle(Message msg) {
        OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
        Bundle data = msg.getData();
        if (data == null) {
            OnePassLogger.w(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
            OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
            return false;
        } else if (data.getBoolean("usercancel")) {
            this.mASMResponseCode = (short) 3;
            sendEmptyMessage(10);
            OnePassLogger.i(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
            OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
            return true;
        } else if (data.getBoolean("verifyfail")) {
            this.mASMResponseCode = (short) 254;
            sendEmptyMessage(10);
            OnePassLogger.i(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
            OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
            return true;
        } else if (data.getBoolean("wrapfail")) {
            this.mASMResponseCode = (short) 253;
            sendEmptyMessage(10);
            OnePassLogger.i(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
            OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
            return true;
        } else if (data.getBoolean("internalerror")) {
            this.mASMResponseCode = data.getShort("internalerrorcode", (short) 0);
            if (this.mASMResponseCode == (short) 0) {
                this.mASMResponseCode = (short) 1;
            }
            this.mASMResponseMessage = data.getString("internalerrormessage");
            sendEmptyMessage(10);
            OnePassLogger.i(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
            OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
            return true;
        } else {
            OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
            return false;
        }
    }

    /**
     * Drops the activity and context references and clears the command, response, public key,
     * certificate, key id and wrap key buffers. It also releases the SDK helper when one was
     * created. Stages must not run afterwards, since they read these fields.
     */
    public void release() {
        OnePassLogger.d(CLASS_NAME, "release", SignCmdResponse.decodeText(""));
        this.mActivity = null;
        this.m_context = null;
        ByteUtils.clear(this.mRegisterCommandTLV);
        ByteUtils.clear(this.mRegisterResponseTLV);
        ByteUtils.clear(this.mPrivPublicKey);
        ByteUtils.clear(this.mPrivCertificate);
        ByteUtils.clear(this.mTemporaryKeyId);
        ByteUtils.clear(this.mTemporaryWrapKey);
        if (this.m_dlgSDKHelper != null) {
            this.m_dlgSDKHelper.release();
        }
        OnePassLogger.d(CLASS_NAME, "release", DataBlock.decodeString(""));
    }

    /**
     * Only logs the status value. Stages 2, 4 and 7 call it, but in this class it has no other
     * effect.
     */
    public void sendASMStatus(int nStatus) {
        OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
        OnePassLogger.i(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString("") + nStatus);
        OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
    }

    /**
     * Must be called before startStage: stage 1 reads the job type through checkPrivateCertSatus
     * without a null check. Stage 6 and the mAddInfo fields use it when present.
     */
    public void setAdditionalInfo(AdditionalInfoContext context) {
        OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
        this.m_AdditionalInfoContext = context;
        OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
    }

    /**
     * Must be set before startStage, because ASMUtility's caller and persona ids, the dialog
     * helpers, RegisterProcessor and the certificate manager all receive this context.
     */
    public void setContext(Context ctx) {
        OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
        this.m_context = ctx;
        OnePassLogger.d(CLASS_NAME, DataBlock.decodeString(""), SignCmdResponse.decodeText(""));
    }

    /**
     * Enters stage 1 by calling handleMessage directly on the caller's thread, not through
     * sendEmptyMessage. Stage 1 therefore finishes before this method returns, and later stages
     * follow through the messages it queues.
     */
    public void startStage() {
        OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
        Message msg = new Message();
        msg.what = 1;
        handleMessage(msg);
        OnePassLogger.d(CLASS_NAME, SignCmdResponse.decodeText(""), DataBlock.decodeString(""));
    }
}
