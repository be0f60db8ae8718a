/*
 * Runs one FIDO UAF registration ("Reg") round trip and reports its outcome to the caller's
 * Handler. start builds a GetUAFRequest, reads jobType and issueType from the InfoJob, and posts
 * the request with httpCallback. onUafResult takes the FIDO client's answer for request code 3501
 * and keeps its message, auth tokens and ASM response data in fields. For matching issueCert or
 * updateCert jobs it first hands off to a cert manager with resultHandler; otherwise it calls
 * sendResponse, which posts the SendUAFResponse with responseCallback. Every outcome reaches
 * replyHandler through sendResultMessage, which also clears context, uafMessage and the
 * certificate bytes.
 */
package com.dalleria.touchen.onepass.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.priretec.fido.client.process.UAFFacetID;
import com.priretec.fido.uaf.application.GetUAFRequest;
import com.priretec.fido.uaf.application.SendUAFResponse;
import com.priretec.fido.uaf.application.UAFContext;
import com.priretec.fido.uaf.application.UAFMessage;
import com.priretec.fido.uaf.protocol.AttestationCertificateChain;
import com.priretec.fido.uaf.protocol.AuthenticatorRegistrationAssertion;
import com.priretec.fido.uaf.protocol.RegistrationRequest;
import com.priretec.fido.uaf.protocol.RegistrationResponse;
import com.priretec.fido.uaf.protocol.TrustedFacets;
import com.priretec.fido.util.Base64Wrapper;
import com.dalleria.common.OPHandler;
import com.dalleria.common.context.data.AdditionalCertInfoContext;
import com.dalleria.common.context.data.AdditionalInfoContext;
import com.dalleria.common.context.data.AdditionalIssueInfoContext;
import com.dalleria.common.context.data.ResponseDataFromASMContext;
import com.dalleria.common.crypto.OPSha256;
import com.dalleria.common.error.OPException;
import com.dalleria.common.http.IRaonHTTPCallback;
import com.dalleria.common.http.RaonHttpRequest;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.biocertmanager.OPBioCertManager;
import com.dalleria.touchen.onepass.biocertmanager.OPCertManagerHelper;
import com.dalleria.touchen.onepass.sdk.common.RaonResultCode;
import com.dalleria.touchen.onepass.sdk.common.RaonUtil;
import com.dalleria.touchen.onepass.sdk.common.ChallengeDataBuilder;
import com.dalleria.touchen.onepass.sdk.common.DeviceInfo2;
import com.dalleria.touchen.onepass.sdk.context.AdditionalBioCertResponseContext;
import com.dalleria.touchen.onepass.sdk.context.AdditionalSPassResponseContext;
import com.dalleria.touchen.onepass.sdk.context.CustomChallengeContext;
import com.dalleria.touchen.onepass.sdk.context.CustomDataResContext;
import com.dalleria.touchen.onepass.sdk.datastore.ServerConfig;
import com.dalleria.touchen.onepass.sdk.datastore.OPDataManager;
import com.dalleria.touchen.onepass.sdk.error.SdkException;
import com.dalleria.touchen.onepass.sdk.structs.AppendJob;
import com.dalleria.touchen.onepass.sdk.structs.InfoJob;
import com.dalleria.touchen.onepass.sdk.structs.AuthInfo;
import com.dalleria.touchen.onepass.sdk.tokenmanager.biotoken.OPBioAuthKeyManager;

import java.lang.reflect.Method;

public class RegistrationHandler extends SdkConfig {
    private static final String logTag  = "OPRegister";
    /**
     * ASM response data parsed in onUafResult. sendResponse reads the private certificate and the
     * new custom challenge from it. It stays null when the client bundle has no response context.
     */
    private ResponseDataFromASMContext responseData;

    String appId;
    private String facetId;
    /**
     * Both start empty and are set only by readJobType. Many branches test them for the empty
     * string, so they must never be null.
     */
    String jobType = "";
    String issueType = "";
    InfoJob infoJob;
    CustomChallengeContext customChallenge;
    /**
     * Registration response JSON from the FIDO client, stored before the cert request so
     * requestIssueCert can parse its first assertion. clearState sets it back to null.
     */
    String uafMessage;
    /**
     * Both tokens are one-shot: sendResultMessage copies a non-empty value into the result bundle
     * and then nulls it.
     */
    String jsonWebToken = null;
    String sessionKey = null;
    /**
     * Set in sendResponse from responseData. After a result is delivered, the bytes are passed to
     * RaonUtil.initByteArray.
     */
    byte[] certificate = null;
    /**
     * Auth token array from the FIDO client bundle. sendResponse attaches it as an SPass context
     * only when it is non-null and non-empty.
     */
    private String[] authTokens = null;

    /**
     * Request codes given to the cert managers together with resultHandler. Issue calls pass 1000
     * and update calls pass 1001.
     */
    public static final int ISSUE_REQUEST_CODE = 1000;// issue
    public static final int UPDATE_REQUEST_CODE = 1001;// update

    /**
     * Each callback and handler is built in the constructor with a reference back to this
     * instance. The two HTTP callbacks serve the request post and the response post, and
     * resultHandler serves the cert manager calls.
     */
    private IRaonHTTPCallback httpCallback;
    OPHandler issueHandler;
    private IRaonHTTPCallback responseCallback;
    OPHandler resultHandler;
    public OPHandler messageHandler;
    private Handler replyHandler;

    /**
     * Wires the callbacks before storing context and ids. Clearing authTokens ensures no tokens
     * are attached until a client result supplies them.
     */
    RegistrationHandler(Context argContext, String argAppId, String argfacetId, Handler argReplyHandler) {
        httpCallback = new RegisterCallback(this);
        issueHandler = new RegisterIntentHandler(this);
        responseCallback = new ResponseCallback(this);
        resultHandler = new RegisterBioCertHandler(this);
        messageHandler = new MessageResultHandler(this);

        context = argContext;
        appId = argAppId;

        facetId = argfacetId;

        replyHandler = argReplyHandler;
        authTokens = null;
    }

    /**
     * The body is empty, so the detail strings that onUafResult builds go nowhere unless a
     * subclass overrides this method.
     */
    void recordDetail(String title, String detail){}

    /**
     * Looks up the AuthInfo whose key is the registration assertion string, element 0 of
     * parseAssertion(uafMessage), in the stored config. A missing entry reports 6087 and a
     * non-positive OID from keyProtection reports 6088. Otherwise it sets the OID and assertion
     * scheme and asks for issuance. OPExceptions are reported with their own code. Other
     * exceptions, such as a failed parse leaving a null array, reach the catch in onUafResult.
     */
    private void requestIssueCert (){
        OnePassLogger.d(logTag, "requestIssueCert", AttestationCertificateChain.decodeString(""));
        try {
            OPCertManagerHelper certManager = OPCertManagerHelper.getInstance(issueType, context);

            OPBioAuthKeyManager authManager = OPBioAuthKeyManager.getInstance(context);

            AuthInfo authinfo = OPDataManager.getConfig().getEntry(parseAssertion(uafMessage)[0]);

            if(authinfo == null){
                reportError(6087, TrustedFacets.decodeString(""));
                OnePassLogger.d(logTag, "requestIssueCert", AttestationCertificateChain.decodeString(""));
                return;
            }

            // GetOID maps the authenticator's keyProtection value to an OID number. Any result of
            // 0 or below stops the issue with 6088.
            int oid = RaonUtil.GetOID(authinfo.keyProtection);
            if (oid <= 0){
                reportError(6088, TrustedFacets.decodeString(""));
                OnePassLogger.d(logTag, "requestIssueCert", AttestationCertificateChain.decodeString(""));
                return;
            }

            certManager.setOIDInfo(oid, authinfo.assertionScheme);

            // The unwrapped pending key is handed over together with resultHandler. The issue
            // outcome is delivered to that handler rather than back to this method.
            certManager.issue(authManager.unwrapPendingKey(), resultHandler, ISSUE_REQUEST_CODE);

        } catch (OPException e){
            OnePassLogger.e(logTag, "requestIssueCert", TrustedFacets.decodeString("") + e.getMessage());
            reportError(e.getCode(), e.getMessage());
        }
        OnePassLogger.d(logTag, "requestIssueCert", AttestationCertificateChain.decodeString(""));
    }

    /**
     * Wraps the text in a Bundle under a single key and posts it to messageHandler. start uses it
     * to announce the request URL before the HTTP call.
     */
    private void sendData(String msg){
        Message message = messageHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString(TrustedFacets.decodeString(""), msg);
        message.setData(bundle);
        messageHandler.sendMessage(message);
    }

    /**
     * Unlike the issue path, it uses OPBioCertManager without issueType, and it needs no AuthInfo
     * or OID lookup. The result goes to resultHandler tagged with UPDATE_REQUEST_CODE.
     */
    private void requestUpdateCert () {

        OnePassLogger.d(logTag, "requestUpdateCert", TrustedFacets.decodeString(""));
        try {
            OPBioCertManager certManager =
                    OPBioCertManager.getInstance(context);
            OPBioAuthKeyManager authManager = OPBioAuthKeyManager.getInstance(context);
            certManager.update(authManager.unwrapPendingKey(),
                    resultHandler, UPDATE_REQUEST_CODE);
        } catch (OPException e){
            OnePassLogger.e(logTag, "requestUpdateCert", AttestationCertificateChain.decodeString("") + e.getMessage());
            reportError(e.getCode(), e.getMessage());
        }
        OnePassLogger.d(logTag, "requestUpdateCert", TrustedFacets.decodeString(""));
    }

    /**
     * Builds the AdditionalInfoContext and stores it in OPDataManager. It needs infoJob, so it
     * must run after start. The stored value is cleared first, so if a step throws, no stale info
     * from an earlier run remains.
     */
    final void populateAdditionalInfo() {
        OnePassLogger.d(logTag, TrustedFacets.decodeString(""), AttestationCertificateChain.decodeString(""));
        AdditionalInfoContext additionalinfo= new AdditionalInfoContext();
        AdditionalCertInfoContext[] certInfoContext = null;
        AdditionalIssueInfoContext issueInfo = null;
        String jType = null;

        OPDataManager.setAdditionalInfo(null);

        AppendJob[] jobList = infoJob.getAppendJobList();
        if (jobList != null) {
            // Picks the first append job to describe in the payload. A p7Sign job is taken as is.
            // issueCert and revokeCert jobs are taken only when their issue type is empty, and
            // every other job is skipped. For example, the list [updateCert, issueCert with
            // issueType ""] selects the issueCert job.
            for (AppendJob jobItem : jobList) {

                String type = jobItem.getJob();
                String ttype = "";

                if (!"p7Sign".equals(type)) {
                    if ("issueCert".equals(type)) {
                        if (jobItem.getIssueInfo() != null) {
                            ttype = jobItem.getIssueInfo().getIssueType();
                        }
                    } else if ("revokeCert".equals(type)) {
                        AdditionalCertInfoContext[] tmpCertInfo = jobItem.getCertInfo();
                        if (tmpCertInfo != null && tmpCertInfo.length > 0) {
                            ttype = tmpCertInfo[0].getIssueType();
                        }
                    } else {
                        continue;
                    }

                    if (!"".equals(ttype) && !"".equals(ttype)) {
                        continue;
                    }
                }

                // ttype stays empty for a p7Sign job and for the accepted cert jobs, so the
                // selected job also carries the custom challenge, if any, and the service app id.
                if ("".equals(ttype)) {
                    if (customChallenge != null) {
                        additionalinfo.setCustomChallenge(customChallenge.toJSON());
                    }
                    additionalinfo.setServiceAppId(AdditionalSPassResponseContext.getAppId());
                }

                // Cert info, issue info and job name all come from the single selected job. With
                // no selected job they stay null.
                certInfoContext = jobItem.getCertInfo();
                issueInfo = jobItem.getIssueInfo();
                jType = jobItem.getJob();
                break;
            }
        }


        // A non-empty SPass app id sets the service app id, overwriting any value from the loop.
        // It also sets the service event id to the current auth id. Otherwise both are left unset
        // and only a log line is written.
        if (AdditionalSPassResponseContext.getAppId() != null && !AdditionalSPassResponseContext.getAppId().isEmpty()) {
            additionalinfo.setServiceAppId(AdditionalSPassResponseContext.getAppId());
            additionalinfo.setServiceEventId(OPDataManager.getAuthId());
        } else {
            OnePassLogger.i(logTag, TrustedFacets.decodeString(""), AttestationCertificateChain.decodeString(""));
        }

        // The remaining fields are copied from device info, ServerConfig and OPDataManager getters
        // exactly as paired here. Both setUserId and setServiceUserId receive getUserName.
        additionalinfo.setDeviceId(DeviceInfo2.getDeviceId(context));
        additionalinfo.setTrId(OPDataManager.getAuthId());
        additionalinfo.setJob(infoJob.getJob());
        additionalinfo.setPackageNm(OPDataManager.getMessage());
        additionalinfo.setServiceURL(ServerConfig.getDeviceBizUrl());
        additionalinfo.setIssueInfoContext(issueInfo);
        additionalinfo.setCertInfoContext(certInfoContext);
        additionalinfo.setJobType(jType);
        additionalinfo.setServiceUserId(OPDataManager.getUserName());
        additionalinfo.setAvlblTime(OPDataManager.getBizKey());
        additionalinfo.setOnScreen(OPDataManager.getKeys());
        additionalinfo.setSitdId(OPDataManager.getTicket());
        additionalinfo.setSvcId(OPDataManager.getName());
        additionalinfo.setUserId(OPDataManager.getUserName());

        OPDataManager.setAdditionalInfo(additionalinfo);

        OnePassLogger.d(logTag, TrustedFacets.decodeString(""), AttestationCertificateChain.decodeString(""));
    }
    /**
     * Maps each append job name to a code and stops at the first known one. Unknown names are
     * skipped. If no job is known, jobType and issueType keep their earlier values, which start
     * out empty. For example, [bioTokenSelect, issueCert] gives jobType "bioTokenSelect" and
     * leaves issueType unchanged.
     */
    private void readJobType() {
        OnePassLogger.d(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString(""));
        AppendJob [] jobList = infoJob.getAppendJobList();
        if (jobList != null) {
            for (AppendJob jobItem : jobList) {
                OnePassLogger.i(logTag, AttestationCertificateChain.decodeString(""),
                        TrustedFacets.decodeString("") + jobItem.getJob());
                String type = jobItem.getJob();

                int typeCode = -1;
                switch ( type  ) {
                    case "p7Sign": typeCode = 0; break;
                    case "issueCert": typeCode = 1; break;
                    case "revokeCert": typeCode = 2; break;
                    case "updateCert": typeCode = 3; break;
                    case "bioTokenSelect": typeCode = 4; break;
                    default: break;
                };

                // the first job with a known type decides jobType and issueType
                switch (typeCode) {
                    case 0:
                        jobType = "p7Sign";
                        return;
                    case 4:
                        jobType = "bioTokenSelect";
                        return;
                    // revokeCert takes its issue type from the first cert info entry. updateCert
                    // and issueCert take it from the job's issue info. A missing source leaves
                    // issueType as it was.
                    case 2:
                        AdditionalCertInfoContext [] tmpCertInfo = jobItem.getCertInfo();
                        jobType = "revokeCert";
                        if (tmpCertInfo != null && tmpCertInfo.length > 0) {
                            issueType = tmpCertInfo[0].getIssueType();
                        }
                        return;
                    case 3:
                        jobType = "updateCert";
                        AdditionalIssueInfoContext tmpinfo = jobItem.getIssueInfo();
                        if (tmpinfo != null) {
                            issueType = tmpinfo.getIssueType();
                        }
                        return;
                    case 1:
                        jobType = "issueCert";
                        tmpinfo = jobItem.getIssueInfo();
                        if (tmpinfo != null) {
                            issueType = tmpinfo.getIssueType();
                        }
                        return;
                    default:
                        break;
                }
            }
        }
        OnePassLogger.d(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString(""));
    }

    /**
     * Stores the policy values of the incoming registration request in OPDataManager. Any parse
     * failure stores null instead, so values from an earlier request are not kept.
     */
    final void processRegistrationRequest(String regReq) {
        OnePassLogger.d(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString(""));
        try {
            UAFMessage message = UAFMessage.fromJson(regReq);
            String protocolMessage = message.getUafProtocolMessage();
            RegistrationRequest registrationRequest = new RegistrationRequest();
            registrationRequest.fromJson2(protocolMessage);

            OPDataManager.setValues(registrationRequest.getPolicy().getValues());
        } catch (Exception e) {
            OnePassLogger.e(logTag, AttestationCertificateChain.decodeString(""),
                    TrustedFacets.decodeString("") + e.getMessage());
            OPDataManager.setValues((String[])null);
        }
        OnePassLogger.d(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString(""));
    }

    /**
     * Handles only request code 3501. Other codes are just logged. A result code of -1 with intent
     * type UAF_OPERATION_RESULT carries either a client error code or the response message. Any
     * other result code reports 6000.
     */
    public void onUafResult(int requestCode, int resultCode, Bundle resultBundle) {
        OnePassLogger.d(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString(""));
        OnePassLogger.i(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString("") + requestCode);
        OnePassLogger.i(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString("") + resultCode);
        OnePassLogger.i(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString("") + resultBundle);

        if (requestCode == 3501) {
            switch (resultCode) {
                case -1:
                    try {
                        if ("UAF_OPERATION_RESULT".equalsIgnoreCase(resultBundle.getString("UAFIntentType"))) {
                            short errorCode = resultBundle.getShort("errorCode");
                            String uafMessage;

                            // A non-zero client error code is reported as the result code itself.
                            // For example, error 9 sends RESULT 9 with the message given here.
                            if (errorCode != 0) {
                                recordDetail(AttestationCertificateChain.decodeString(""),
                                        TrustedFacets.decodeString("") + errorCode);

                                reportError(errorCode, AttestationCertificateChain.decodeString(""));

                                OnePassLogger.d(logTag, TrustedFacets.decodeString(""), AttestationCertificateChain.decodeString(""));
                                return;
                            }
                            else
                            {
                                uafMessage = resultBundle.getString("message");
                            }

                            // A null message ends the method without a reply or a request.
                            if (uafMessage != null) {

                                // auth tokens are sent along with the UAF response
                                authTokens = resultBundle.getStringArray(TrustedFacets.decodeString(""));

                                String responseContext = resultBundle.getString(AttestationCertificateChain.decodeString(""));
                                if (responseContext != null) {
                                    responseData = ResponseDataFromASMContext.fromJSON(responseContext);
                                }

                                // The message is kept in the field first, because requestIssueCert
                                // reads this field rather than taking a parameter.
                                this.uafMessage = uafMessage;

                                // issueCert or updateCert with an empty or matching issueType goes
                                // through the cert manager first, and the UAF response is not
                                // posted from this method on those paths. All other jobs post the
                                // response at once with no bio cert context.
                                if ("issueCert".equals(jobType) &&
                                        ("".equals(issueType) ||
                                                TrustedFacets.decodeString("").equals(issueType))) {
                                    requestIssueCert();
                                } else if ("updateCert".equals(jobType) &&
                                        ("".equals(issueType) ||
                                                AttestationCertificateChain.decodeString("").equals(issueType))) {
                                    requestUpdateCert();
                                } else {
                                    sendResponse(uafMessage, null);
                                }
                            }
                        }
                    } catch (Exception e) {
                        OnePassLogger.e(logTag, TrustedFacets.decodeString(""),
                                AttestationCertificateChain.decodeString("") + e.getMessage());
                        reportError(6000, null);
                    }
                    break;

                default:
                    // resultBundle may be null here, for example on a cancelled client result, so
                    // the error code is read only when a bundle exists.
                    if ( resultBundle != null ) {
                        short errorCode = resultBundle.getShort("errorCode");
                        recordDetail(TrustedFacets.decodeString(""), SdkException.describeCode(errorCode));
                    }
                    reportError( 6000 , null );
                    break;
            }
        }
        OnePassLogger.d(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString(""));
    }

    /**
     * Returns true for p7Sign, and for issueCert, revokeCert or updateCert when issueType is
     * empty. For example, jobType "updateCert" with issueType "" gives true. bioTokenSelect, or
     * any non-empty issueType, gives false.
     */
    private boolean needsCustomChallenge() {
        OnePassLogger.d(logTag, TrustedFacets.decodeString(""), AttestationCertificateChain.decodeString(""));
        boolean result = false;

        if ("p7Sign".equals(jobType)) {
            result = true;
        } else if ("issueCert".equals(jobType) &&
                "".equals(issueType)) {
            result = true;
        } else if ("revokeCert".equals(jobType) &&
                "".equals(issueType)) {
            result = true;
        } else if ("updateCert".equals(jobType) &&
                "".equals(issueType)) {
            result = true;

        }

        OnePassLogger.d(logTag, TrustedFacets.decodeString(""), AttestationCertificateChain.decodeString(""));
        return result;
    }

    /**
     * Re-wraps the client's UAF response with extra contexts and posts it to the response URL. A
     * message that fails to parse reports 6020 and sends nothing.
     */
    public void sendResponse(String uafMessage, AdditionalBioCertResponseContext additionalBioCertContext) {
        OnePassLogger.d(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString(""));
        OnePassLogger.i(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString(""));

        UAFMessage message;
        try {
            message = UAFMessage.fromJson(uafMessage);
        } catch (Exception e) {
            reportError(6020, e.getMessage());
            OnePassLogger.e(logTag, AttestationCertificateChain.decodeString(""),
                    TrustedFacets.decodeString("") + e.getMessage());
            OnePassLogger.d(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString(""));
            return;
        }

        SendUAFResponse uafResponse = new SendUAFResponse();

        uafResponse.setProtocolMessage(message.getUafProtocolMessage());
        if (authTokens != null && authTokens.length > 0) {
            AdditionalSPassResponseContext additionalSpassContext = new AdditionalSPassResponseContext();
            additionalSpassContext.setAuthToken(authTokens);
            uafResponse.addSPassContext(additionalSpassContext);
        }

        // Cert contexts are added only for issueCert and updateCert jobs. When issueType is empty
        // or equals the second constant, the caller's bio cert context is attached as passed, and
        // it may be null.
        if ("issueCert".equals(jobType) || "updateCert".equals(jobType)) {
            if (!"".equals(issueType) && !AttestationCertificateChain.decodeString("").equals(issueType)) {
                if ("".equals(issueType)) {
                    certificate = responseData.getPrivateCertificate();
                    byte[] pubkeyInfo = responseData.getPrivateSequencePubkeyInfo();
                    if (certificate != null && pubkeyInfo != null) {
                        OnePassLogger.i(logTag, TrustedFacets.decodeString(""), AttestationCertificateChain.decodeString(""));

                        try {
                            // pukHash is the URL-safe Base64 of the SHA-256 of the public key
                            // info, and the certificate is also URL-safe Base64. A failure here is
                            // logged, and the response is sent without this context.
                            AdditionalBioCertResponseContext additionalbiocert =
                                    new AdditionalBioCertResponseContext();
                            additionalbiocert.setPukHash(
                                    Base64Wrapper.encodeUrlSafeToString(OPSha256.digest(pubkeyInfo)));
                            additionalbiocert.setCertificate(
                                    Base64Wrapper.encodeUrlSafeToString(certificate));

                            uafResponse.addBioCertContext(additionalbiocert);
                        } catch (Exception e) {
                            OnePassLogger.e(logTag, TrustedFacets.decodeString(""),
                                    AttestationCertificateChain.decodeString("") + e.toString());
                        }
                    }
                }
            } else {
                OnePassLogger.i(logTag, TrustedFacets.decodeString(""), AttestationCertificateChain.decodeString(""));
                uafResponse.addBioCertContext(additionalBioCertContext);
            }
        }

        // A non-empty new custom challenge from the ASM replaces the stored one, but only for jobs
        // where needsCustomChallenge is true.
        if (needsCustomChallenge() && responseData != null) {

            String newCustomChallenge = responseData.getNewcustomchallenge();
            if (newCustomChallenge != null && !newCustomChallenge.isEmpty()){
                OnePassLogger.i(logTag, TrustedFacets.decodeString(""), AttestationCertificateChain.decodeString(""));
                customChallenge = CustomChallengeContext.fromJSON(newCustomChallenge);
            }
        }

        if (customChallenge != null) {
            uafResponse.addCustomChallenge(customChallenge);
        } else {
            OnePassLogger.i(logTag, TrustedFacets.decodeString(""), AttestationCertificateChain.decodeString(""));
        }

        String response = uafResponse.toJson();
        // Type 2 marks the response post, where start posts the request with type 1. The server's
        // answer goes to responseCallback.
        RaonHttpRequest.response(context,
                ServerConfig.getUafResponseUrl(),
                2, response, responseCallback);
        OnePassLogger.d(logTag, TrustedFacets.decodeString(""), AttestationCertificateChain.decodeString(""));
    }

    /**
     * Throws SdkException when OPClientListActivity has no FIDO client info. The errorCode and
     * message arguments do not affect the outcome.
     */
    public void checkFidoClient(short errorCode, String message) throws SdkException {
        OnePassLogger.d(logTag, TrustedFacets.decodeString(""), AttestationCertificateChain.decodeString(""));

        if (OPClientListActivity.getFidoClientInfo() == null) {
            OnePassLogger.e(logTag, TrustedFacets.decodeString(""), AttestationCertificateChain.decodeString(""));
            OnePassLogger.d(logTag, TrustedFacets.decodeString(""), AttestationCertificateChain.decodeString(""));
            throw new SdkException(TrustedFacets.decodeString(""));
        }

        OnePassLogger.d(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString(""));
    }

    /**
     * Builds a "Reg" GetUAFRequest whose context carries the app id, the given facet id and the
     * facet id computed from the app package. A missing package reports 6024 and returns before
     * infoJob is stored.
     */
    public void start(InfoJob infoJob) {
        OnePassLogger.d(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString(""));
        String uafRequest;
        try {
            GetUAFRequest getUafRequest = new GetUAFRequest();
            getUafRequest.setOperation("Reg");

            UAFContext uafContext = new UAFContext();
            uafContext.getContextInfo().setAppId(appId);
            uafContext.getContextInfo().setFacetId(facetId);
            uafContext.getContextInfo().setComputedFacetId(UAFFacetID.computeFacetId(context));
            getUafRequest.setContext(uafContext.toJson());

            uafRequest = getUafRequest.toJson();
        } catch (PackageManager.NameNotFoundException e) {
            OnePassLogger.e(logTag, AttestationCertificateChain.decodeString(""),
                    TrustedFacets.decodeString("") + e.getMessage());
            reportError(6024, e.getMessage());
            OnePassLogger.d(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString(""));
            return;
        }

        // infoJob and the job type are set before the HTTP call, so they are in place when the
        // callbacks and populateAdditionalInfo run.
        this.infoJob = infoJob;
        readJobType();
        OnePassLogger.i(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString("") + jobType);
        OnePassLogger.i(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString("") + issueType);

        OnePassLogger.i(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString("") + uafRequest);
        sendData(AttestationCertificateChain.decodeString("") + ServerConfig.getUafRequestUrl() + TrustedFacets.decodeString(""));
        // Type 1 marks the request post, and the reply goes to httpCallback.
        RaonHttpRequest.response(context,
                ServerConfig.getUafRequestUrl(),
                1, uafRequest, httpCallback);
    }

    /**
     * A null message is replaced by the localized text RaonResultCode gives for the code.
     */
    void reportError(int errorCode, String message) {
        String userMsg = (message != null) ? message : RaonResultCode.getErrorMessage(errorCode, context);

        sendResultMessage(errorCode, userMsg, null);
    }

    /**
     * Builds the reply Bundle and posts it to replyHandler. object is used only when it is a
     * CustomChallengeContext. clearState runs just before sending, so context is null afterwards
     * and must be set again before this instance can start another registration.
     */
    void sendResultMessage(int errorCode, String message, Object object) {
        OnePassLogger.d(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString(""));
        OnePassLogger.i(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString("") + errorCode);
        OnePassLogger.i(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString("") + message);

        CustomChallengeContext customInfo = null;
        if (object != null && object instanceof CustomChallengeContext) {
            customInfo = (CustomChallengeContext) object;
        }

        Message msg = replyHandler.obtainMessage();
        Bundle bundle = new Bundle();

        // Except for code 1200, custom data is decoded from URL-safe Base64 to JSON. When it has
        // both a result code and a message, they override errorCode and message and are also
        // copied to APPENDRESULT and APPENDMESSAGE. For example, resultCode "1234" with a
        // non-empty message sends RESULT 1234. A non-numeric code throws before anything is added
        // and is only logged.
        if (errorCode != 1200 && customInfo != null) {
            try {
                CustomDataResContext resContext = CustomDataResContext.fromJSON(new
                        String(Base64Wrapper.decodeUrlSafeFromString(customInfo.getCustomData())));
                String resultCode = resContext.getResultCode();
                String resultMsg = resContext.getResultMsg();

                OnePassLogger.i(logTag, AttestationCertificateChain.decodeString(""),
                        TrustedFacets.decodeString("") + resultCode);
                OnePassLogger.i(logTag, AttestationCertificateChain.decodeString(""),
                        TrustedFacets.decodeString("") + resultMsg);

                if (resultCode != null && !resultCode.isEmpty() &&
                        resultMsg != null && !resultMsg.isEmpty()) {

                    bundle.putInt("APPENDRESULT", Integer.valueOf(resContext.getResultCode()));
                    bundle.putString("APPENDMESSAGE", resContext.getResultMsg());
                    errorCode = Integer.valueOf(resultCode);
                    message = resultMsg;

                }
            } catch (Exception e) {
                OnePassLogger.e(logTag, AttestationCertificateChain.decodeString(""),
                        TrustedFacets.decodeString("") + e.getMessage());
            }
        }

        if (jsonWebToken != null && !jsonWebToken.isEmpty()) {
            bundle.putString("JsonWebToken", jsonWebToken);
            jsonWebToken = null;
        }

        if (sessionKey != null && !sessionKey.isEmpty()) {
            bundle.putString("sessionKey", sessionKey);
            sessionKey = null;
        }

        // The certificate goes into the bundle twice, as Base64 without line wraps and as PEM,
        // before its bytes are passed to initByteArray.
        if (certificate != null ) {
            OnePassLogger.i(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString(""));
            OnePassLogger.i(logTag, AttestationCertificateChain.decodeString(""), Base64Wrapper.encodeUrlSafeToString(certificate));

            bundle.putString("",
                    Base64.encodeToString(certificate, Base64.NO_WRAP));
            bundle.putString("",
                    RaonUtil.encodeToPEM(certificate));
            RaonUtil.initByteArray(certificate);
        }

        bundle.putString(TrustedFacets.decodeString(""), "Reg");

        bundle.putInt("RESULT", errorCode);
        bundle.putString(AttestationCertificateChain.decodeString(""), message);
        clearState();
        msg.setData(bundle);
        replyHandler.sendMessage(msg);
        OnePassLogger.d(logTag, TrustedFacets.decodeString(""), AttestationCertificateChain.decodeString(""));
    }

    /**
     * Copies the server challenge from the registration request into a new CustomChallengeContext.
     * If parsing fails, the challenge stays empty, and the custom data commands are still built
     * from infoJob, the context and this instance's tag.
     */
    final CustomChallengeContext buildCustomChallenge(String uafMessage) {
        OnePassLogger.d(logTag, TrustedFacets.decodeString(""), AttestationCertificateChain.decodeString(""));
        String challenge = "";
        try {
            UAFMessage message = UAFMessage.fromJson(uafMessage);
            String protocolMessage = message.getUafProtocolMessage();
            RegistrationRequest request = new RegistrationRequest();
            request.fromJson2(protocolMessage);
            challenge = request.getChallenge();
        } catch (Exception e) {
            OnePassLogger.e(logTag, TrustedFacets.decodeString(""),
                    AttestationCertificateChain.decodeString("") + e.getMessage());
        }

        CustomChallengeContext customContext = new CustomChallengeContext();
        customContext.setServerChallenge(challenge);

        Bundle serviceInput = new Bundle();
        serviceInput.putString(TrustedFacets.decodeString(""), super.tag);
        String sd= ChallengeDataBuilder.buildCommands(infoJob, super.context, serviceInput);
        customContext.setCustomData(sd);
        OnePassLogger.d(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString(""));
        return customContext;
    }

    /**
     * Parses the registration request, replaces its challenge with secret, and returns a new
     * UAFMessage whose additional data is the request's toJson10 form. Any failure returns the
     * empty string.
     */
    String buildRegistrationMessage(String uafMessage, byte[] secret) {
        OnePassLogger.d(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString(""));
        String json = "";
        try {
            UAFMessage message = UAFMessage.fromJson(uafMessage);
            String protocolMessage = message.getUafProtocolMessage();
            RegistrationRequest registrationRequest = new RegistrationRequest();
            registrationRequest.fromJson2(protocolMessage);
            registrationRequest.setChallenge(secret);

            UAFMessage reMessage = new UAFMessage();
            reMessage.setAdditionalData(registrationRequest.toJson10());
            json = reMessage.toJson();
        } catch (Exception e) {
            OnePassLogger.e(logTag, AttestationCertificateChain.decodeString(""),
                    TrustedFacets.decodeString("") + e.getMessage());
        }
        OnePassLogger.d(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString(""));
        return json;
    }

    /**
     * True only for issueCert with an empty issueType. A non-empty type or any other job returns
     * false.
     */
    private boolean isIssueCertNeeded() {
        OnePassLogger.d(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString(""));
        if ("issueCert".equals(jobType) && "".equals(issueType)) {
            OnePassLogger.d(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString(""));
            return true;
        }
        OnePassLogger.d(logTag, AttestationCertificateChain.decodeString(""), TrustedFacets.decodeString(""));
        return false;
    }

    /**
     * Builds an SPass context from the auth tokens in the saved bundle, and also restores the
     * custom challenge when the job needs one. The saved bundle is cleared afterwards, so it can
     * be consumed once. Returns null when nothing was saved.
     */
    private AdditionalSPassResponseContext loadSavedResponse() {
        OnePassLogger.d(logTag, TrustedFacets.decodeString(""), AttestationCertificateChain.decodeString(""));
        Bundle savedAuthenticationResponse = OPDataManager.getBundle();

        if (savedAuthenticationResponse == null) {
            OnePassLogger.w(logTag, TrustedFacets.decodeString(""), AttestationCertificateChain.decodeString(""));
            OnePassLogger.d(logTag, TrustedFacets.decodeString(""), AttestationCertificateChain.decodeString(""));
            return null;
        }

        AdditionalSPassResponseContext resContext = new AdditionalSPassResponseContext();
        resContext.setAuthToken(savedAuthenticationResponse.getStringArray(TrustedFacets.decodeString("")));

        if (needsCustomChallenge()) {
            String customData = savedAuthenticationResponse.getString(AttestationCertificateChain.decodeString(""));
            if (customData != null && !customData.isEmpty()) {
                OnePassLogger.i(logTag, TrustedFacets.decodeString(""), AttestationCertificateChain.decodeString(""));
                customChallenge = CustomChallengeContext.fromJSON(customData);
            }
        }
        OPDataManager.setBundle(null);
        OnePassLogger.d(logTag, TrustedFacets.decodeString(""), AttestationCertificateChain.decodeString(""));
        return resContext;
    }

    /**
     * Drops the context and the stored response message, and passes the certificate bytes to
     * initByteArray. Called from sendResultMessage on every result.
     */
    private void clearState() {
        super.context = null;
        uafMessage = null;
        RaonUtil.initByteArray(certificate);
    }

    /**
     * Reads only the first assertion of the registration response and returns [registration
     * assertion string, encoded attestation data]. Any failure, including an empty assertion list,
     * returns null, so callers that index the result need a successful parse.
     */
    final String[] parseAssertion(String uafMessage) {
        OnePassLogger.d(logTag, TrustedFacets.decodeString(""), AttestationCertificateChain.decodeString(""));
        UAFMessage message;
        String [] result = null;

        try {
            message = UAFMessage.fromJson(uafMessage);

            String protocolMessage = message.getUafProtocolMessage();
            RegistrationResponse regResponse = new RegistrationResponse();
            regResponse.fromJson2(protocolMessage);

            AuthenticatorRegistrationAssertion assertion = (AuthenticatorRegistrationAssertion)
                    regResponse.getAssertions().get(0);

            assertion.parseAssertion();

            result = new String[2];
            result[0] = assertion.getRegAssertionString();
            result[1] = assertion.getEncodedAttestationData();

        } catch (Exception e) {
            OnePassLogger.e(logTag, TrustedFacets.decodeString(""),
                    AttestationCertificateChain.decodeString("") + e.getMessage());
        }
        return result;
    }

    // calls a static setter, looked up by reflection, once for each value
    private void invokeSetter(String methodName, String[] params) {
        OnePassLogger.d(logTag, TrustedFacets.decodeString(""), AttestationCertificateChain.decodeString(""));
        // A null or empty array returns before any reflection is done.
        if (params == null || params.length <= 0) {
            return;
        }

        try {
            // The target must have a public method with two String parameters. Since the receiver
            // is a Class object, the call works as intended only if that method is static, where
            // Java ignores the receiver. Each element gives one call of (methodName, element). The
            // first exception is logged and stops the remaining calls.
            Class cls = Class.forName(TrustedFacets.decodeString(""));
            Method method = cls.getMethod(AttestationCertificateChain.decodeString(""), String.class, String.class);
            if (method != null) {
                for (int j = 0; j < params.length; j++) {
                    method.invoke(cls, methodName, params[j]);
                }
            }
        } catch (Exception e) {
            OnePassLogger.e(logTag, TrustedFacets.decodeString(""),
                    AttestationCertificateChain.decodeString("") + e.getMessage());
        }
        OnePassLogger.d(logTag, TrustedFacets.decodeString(""), AttestationCertificateChain.decodeString(""));
    }
}
