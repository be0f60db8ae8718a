/*
 * Runs a FIDO UAF deregistration for one user and app and reports the result. start builds a
 * "Dereg" request carrying the user id, app id and computed facet id, records the append-job type,
 * and posts the request to the UAF request URL. Replies arrive at the callback objects held in
 * fields. sendResultCode posts the authenticator's outcome to the device business URL. sendResult
 * hands the final code and message to the caller's Handler. State is shared through instance
 * fields (infoJob, operationType, issueType, customChallenge, authTokens) and the static
 * OPDataManager store, so start must run before the methods that read infoJob.
 */
package com.dalleria.touchen.onepass.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.priretec.fido.client.process.UAFFacetID;
import com.priretec.fido.uaf.application.GetUAFRequest;
import com.priretec.fido.uaf.application.UAFContext;
import com.priretec.fido.uaf.application.UAFMessage;
import com.priretec.fido.uaf.metadata.MetadataTOCJwt;
import com.priretec.fido.uaf.protocol.DeregisterAuthenticator;
import com.priretec.fido.uaf.protocol.DeregistrationRequest;
import com.priretec.fido.uaf.protocol.RegistrationRequest;
import com.priretec.fido.uaf.protocol.TrustedFacets;
import com.priretec.fido.util.Base64Wrapper;
import com.dalleria.common.OPHandler;
import com.dalleria.common.context.data.AdditionalCertInfoContext;
import com.dalleria.common.context.data.AdditionalInfoContext;
import com.dalleria.common.context.data.AdditionalIssueInfoContext;
import com.dalleria.common.context.data.ResponseDataFromASMContext;
import com.dalleria.common.http.IRaonHTTPCallback;
import com.dalleria.common.http.RaonHttpRequest;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.common.ChallengeDataBuilder;
import com.dalleria.touchen.onepass.sdk.common.DeviceInfo2;
import com.dalleria.touchen.onepass.sdk.common.RaonResultCode;
import com.dalleria.touchen.onepass.sdk.context.AdditionalSPassResponseContext;
import com.dalleria.touchen.onepass.sdk.context.CustomChallengeContext;
import com.dalleria.touchen.onepass.sdk.context.CustomCmdsContext;
import com.dalleria.touchen.onepass.sdk.context.CustomDataResContext;
import com.dalleria.touchen.onepass.sdk.context.ResponseDeregContext;
import com.dalleria.touchen.onepass.sdk.datastore.OPDataManager;
import com.dalleria.touchen.onepass.sdk.datastore.ServerConfig;
import com.dalleria.touchen.onepass.sdk.error.SdkException;
import com.dalleria.touchen.onepass.sdk.structs.AppendJob;
import com.dalleria.touchen.onepass.sdk.structs.InfoJob;
import com.dalleria.touchen.onepass.sdk.tokenmanager.biotoken.OPBioAuthKeyManager;

/**
 * One instance serves one deregistration; sendResult drops the context at the end, so reuse needs
 * setContext first.
 */
public class DeregisterOperation extends SdkConfig {
    private static final String TAG = "OPDeregister";

    /**
     * Receives the final result Message; this is distinct from the inherited handler that
     * setHandler assigns.
     */
    private Handler resultHandler;
    private String userId, appId;
    InfoJob infoJob;

    /**
     * Nothing in this class assigns this field; deregisterAuthenticators parses it as the server's
     * UAF message.
     */
    String uafMessage = null;
    /**
     * The JWT and session key are one-shot: sendResult copies each into the result bundle only
     * when non-empty, then nulls it.
     */
    String jsonWebToken = null;
    String sessionKey = null;
    /**
     * parseJobType fills both fields from the first known append job, and hasValidJob reads them;
     * both stay "" when no known job is found.
     */
    private String operationType = "";
    private String issueType = "";

    /**
     * Filled from a successful authenticator result in onActivityResult; sendResultCode sends it,
     * and it is null when none came back.
     */
    private String[] authTokens = null;
    private ResponseDataFromASMContext responseData;
    /**
     * Set by prepareSpassResponse when the stored bundle carries challenge JSON, and attached by
     * sendAdditionalInfo to the additional info.
     */
    CustomChallengeContext customChallenge;

    /**
     * infoJob and authTokens start null; start supplies infoJob and onActivityResult supplies the
     * tokens.
     */
    DeregisterOperation(Context context, String userId, String appId, Handler handler) {
        OnePassLogger.d(TAG, "OPDeregister", TrustedFacets.decodeString(""));
        this.context = context;
        this.userId = userId;
        this.appId = appId;
        this.resultHandler = handler;
        this.infoJob = null;
        this.authTokens = null;
        OnePassLogger.d(TAG, "OPDeregister", MetadataTOCJwt.decode(""));
    }

    /**
     * Removes the local key record of every authenticator listed in the deregistration request,
     * always under this instance's userId.
     */
    final void deregisterAuthenticators() {
        OnePassLogger.d(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString(""));
        DeregisterAuthenticator[] keys = null;
        try {
            // Any parse failure is swallowed here and leaves keys null, so the method returns
            // without deleting anything.
            UAFMessage uafMessage = UAFMessage.fromJson(this.uafMessage);
            DeregistrationRequest request = new DeregistrationRequest();
            request.fromJson2(uafMessage.getUafProtocolMessage());
            keys = request.getAuthenticators();

        } catch (Exception ex) {
        }
        if (keys == null) {
            OnePassLogger.w(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString(""));
            OnePassLogger.d(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString(""));
            return;
        }

        // Each listed key ID is deleted in turn, for example two listed authenticators give two
        // deleteRecord calls.
        OPBioAuthKeyManager mgr = OPBioAuthKeyManager.getInstance(this.context);
        for (DeregisterAuthenticator key : keys) {
            mgr.deleteRecord(key.getKeyID(), userId);
        }

        OnePassLogger.d(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString(""));
    }


    /**
     * Field initializers run before the constructor body, so these callbacks already hold this
     * instance while userId and appId are still unset.
     */
    private IRaonHTTPCallback httpCallback = new DeregisterCallback(this);
    OPHandler handler2 = new DeregisterHandler(this);

    /**
     * Reports the authenticator's outcome to the server: the current auth id as trId, the result
     * code ("" on success), and authTokens wrapped in the SPass response context.
     */
    public void sendResultCode(final String resultCode) {
        OnePassLogger.d(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString(""));
        OnePassLogger.i(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString("") + resultCode);
        ResponseDeregContext response = new ResponseDeregContext();
        response.setTrId(OPDataManager.getAuthId());
        response.setResultCode(resultCode);
        AdditionalSPassResponseContext spass = new AdditionalSPassResponseContext();
        spass.setAuthToken(this.authTokens);
        response.setSpass(spass);
        String json = response.toJSON();
        // Request type 2 with responseCallback, whereas start uses type 1 with httpCallback.
        RaonHttpRequest.response(this.context, ServerConfig.getDeviceBizUrl(), 2, json, this.responseCallback);
        OnePassLogger.d(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString(""));
    }

    private IRaonHTTPCallback responseCallback = new DeregResponseCallback(this);

    @Override
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Called only at the end of sendResult; afterwards any method that needs the context must
     * first get a new one through setContext.
     */
    private void clearContext() {
        this.context = null;
    }

    /**
     * Builds the additional info and publishes it through OPDataManager. infoJob must already be
     * set, which start does. The old value is cleared first, so a failure part-way leaves null
     * stored rather than stale data.
     */
    final void sendAdditionalInfo() {
        OnePassLogger.d(TAG, TrustedFacets.decodeString(""), MetadataTOCJwt.decode(""));
        AdditionalInfoContext addInfo = new AdditionalInfoContext();
        OPDataManager.setAdditionalInfo(null);

        // insert Additional Certificate Info

        AppendJob[] jobList = this.infoJob.getAppendJobList();
        AdditionalCertInfoContext[] certInfo = null;
        AdditionalIssueInfoContext issueInfo = null;
        String job = null;
        // Takes the first job that is p7Sign, issueCert with an empty issue type, or revokeCert
        // with an empty first issue type; updateCert is never chosen here. Example: the list
        // [revokeCert with issue type "A", p7Sign] skips the revoke entry and picks p7Sign.
        if (jobList != null) {
            for (AppendJob element : jobList) {
                AppendJob jobObj = element;
                boolean flag = false;
                String jobType = jobObj.getJob();
                if ("p7Sign".equals(jobType)) {
                    flag = true;
                } else if ("issueCert".equals(jobType)) {
                    // A missing issueInfo counts as an empty issue type, so the job is selected; a
                    // null issue type does not equal "" and is not selected.
                    String issueType = "";
                    if (jobObj.getIssueInfo() != null) {
                        issueType = jobObj.getIssueInfo().getIssueType();
                    }
                    if ("".equals(issueType)) {
                        flag = true;
                    }
                } else if ("revokeCert".equals(jobType)) {
                    // A null or empty certInfo array also leaves the type "" and selects the job.
                    String issueType = "";
                    if (jobObj.getCertInfo() != null) {
                        AdditionalCertInfoContext[] certInfoList = jobObj.getCertInfo();
                        if (certInfoList.length > 0) {
                            issueType = certInfoList[0].getIssueType();
                        }
                    }
                    if ("".equals(issueType)) {
                        flag = true;
                    }
                }

                // The custom challenge is attached only when some job was selected; certInfo,
                // issueInfo and job stay null when none was.
                if (flag) {
                    if (this.customChallenge != null) {
                        CustomChallengeContext custom = this.customChallenge;
                        addInfo.setCustomChallenge(custom.toJSON());
                    }

                    certInfo = jobObj.getCertInfo();
                    issueInfo = jobObj.getIssueInfo();
                    job = jobObj.getJob();

                    break;
                }
            }
        }   // if

        // Service app, user, event and job details are added only when the static SPass app id is
        // non-empty; the fields below are set in every case.
        if (AdditionalSPassResponseContext.getAppId() == null || AdditionalSPassResponseContext.getAppId().isEmpty()) {
            OnePassLogger.i(TAG, TrustedFacets.decodeString(""), MetadataTOCJwt.decode(""));
        } else {
            addInfo.setServiceAppId(AdditionalSPassResponseContext.getAppId());
            addInfo.setServiceUserId(OPDataManager.getUserName());
            addInfo.setServiceEventId(OPDataManager.getAuthId());
            addInfo.setCertInfoContext(certInfo);
            addInfo.setIssueInfoContext(issueInfo);
            addInfo.setJobType(job);
        }
        addInfo.setDeviceId(DeviceInfo2.getDeviceId(this.context)); //default
        addInfo.setTrId(OPDataManager.getAuthId()); //default
        addInfo.setAvlblTime(OPDataManager.getBizKey()); //default
        addInfo.setJob(this.infoJob.getJob()); //default
        addInfo.setPackageNm(OPDataManager.getMessage()); //default
        addInfo.setServiceURL(ServerConfig.getDeviceBizUrl()); //default
        addInfo.setOnScreen(OPDataManager.getKeys());  //default

        // The result is published only after every field is set, so readers see either null or a
        // finished object.
        OPDataManager.setAdditionalInfo(addInfo);
        OnePassLogger.d(TAG, TrustedFacets.decodeString(""), MetadataTOCJwt.decode(""));
    }

    void logStatus(String status, String desc) {

    }


    /**
     * Stores the aaid of each authenticator in the deregistration request through
     * OPDataManager.setValues, so two authenticators give a two-element array.
     */
    final void saveAaidList(String uafMsg) {
        OnePassLogger.d(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString(""));
        String[] aaids = null;
        try {
            UAFMessage uafMessage = UAFMessage.fromJson(uafMsg);
            String uafOperation = uafMessage.getUafProtocolMessage();
            DeregistrationRequest request = new DeregistrationRequest();
            request.fromJson2(uafOperation);

            // A null authenticator array throws here; the catch then stores null instead of a
            // partial list.
            int size = request.getAuthenticators().length;
            aaids = new String[size];
            for (int i=0; i<size; i++) {
                aaids[i] = request.getAuthenticators()[i].aaid;
            }

            OPDataManager.setValues(aaids);

        } catch (Exception ex) {
            OnePassLogger.e(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString("") + ex.getMessage());
            OPDataManager.setValues((String[])null);
        }

        OnePassLogger.d(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString(""));

    }

    /**
     * Handles the authenticator activity's answer. Only request code 3503 with RESULT_OK and a
     * UAF_OPERATION_RESULT intent type (any case) reaches the server. Any other intent type under
     * that code reports nothing at all.
     */
    public void onActivityResult(int requestCode, int resultCode, Bundle data) {
        OnePassLogger.d(TAG, TrustedFacets.decodeString(""), MetadataTOCJwt.decode(""));
        // Every other request code or result goes to the else branch and ends in notifyError with
        // 6000.
        if (requestCode == 3503 && resultCode == Activity.RESULT_OK) {
            try {
                String uafIntent = data.getString("UAFIntentType");
                if("UAF_OPERATION_RESULT".equalsIgnoreCase(uafIntent) ) {
                    short errorCode = data.getShort("errorCode");
                    // Bundle.getShort returns 0 when the key is absent, so a missing errorCode
                    // takes the success path. A non-zero code such as 5 is sent to the server as
                    // "5".
                    if (errorCode != 0) {
                        OnePassLogger.i(TAG, TrustedFacets.decodeString(""), MetadataTOCJwt.decode("") + errorCode);
                        logStatus(TrustedFacets.decodeString(""), MetadataTOCJwt.decode("") + errorCode);
                        this.sendResultCode( String.valueOf(errorCode) );
                    } else {
                        logStatus(TrustedFacets.decodeString("") + OPDataManager.getAuthId(), MetadataTOCJwt.decode(""));
                        // save the auth tokens from the response
                        this.authTokens = data.getStringArray(TrustedFacets.decodeString(""));

                        final String responseJson = data.getString(MetadataTOCJwt.decode(""));
                        if (responseJson != null) {
                            responseData = ResponseDataFromASMContext.fromJSON(responseJson);
                        }
                        // An empty result code marks success in the server report.
                        this.sendResultCode( "" );
                    }
                }
            } catch (Exception ex) {
                // Any exception while reading the bundle or parsing the response becomes error
                // 6000 for the caller instead of a server report.
                OnePassLogger.e(TAG, TrustedFacets.decodeString(""), MetadataTOCJwt.decode("") + ex.getMessage());
                this.notifyError(6000, null);
            }
        } else {
            // data may be null here, for example when the activity was cancelled, so the code is
            // read only when the bundle exists.
            if (data != null) {
                short errorCode = data.getShort("errorCode");
                logStatus(TrustedFacets.decodeString(""), SdkException.describeCode(errorCode));
            }
            this.notifyError(6000, null);
        }
        OnePassLogger.d(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString(""));
    }

    /**
     * The request JSON is built before infoJob is stored, so a facet id failure reports 6024 and
     * returns with infoJob untouched.
     */
    public void start(InfoJob infoObj) {
        OnePassLogger.d(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString(""));
        String requestMessage;
        try {
            GetUAFRequest uafRequest = new GetUAFRequest();
            uafRequest.setOperation("Dereg");
            UAFContext context = new UAFContext();
            context.getData().setUserId(this.userId);
            context.getData().setAppId(this.appId);
            // Computing the facet id can throw NameNotFoundException, which the catch below
            // handles.
            context.getData().setFacetId(UAFFacetID.computeFacetId(this.context));

            uafRequest.setContext(context.toJSON());
            requestMessage = uafRequest.toJSON();

        } catch (PackageManager.NameNotFoundException ex) {
            OnePassLogger.e(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString("") + ex.getMessage());
            this.notifyError(6024, ex.getMessage());
            OnePassLogger.d(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString(""));
            return;
        }
        // parseJobType reads infoObj's append jobs, so infoObj must be non-null.
        this.infoJob = infoObj;
        parseJobType();

        OnePassLogger.i(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString("") + this.operationType);
        OnePassLogger.i(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString("") + this.issueType);
        OnePassLogger.i(TAG, MetadataTOCJwt.decode(""), "");

        // The server reply goes to httpCallback, which was created at construction.
        RaonHttpRequest.response(this.context, ServerConfig.getUafRequestUrl(), 1, requestMessage, httpCallback);
        OnePassLogger.d(TAG, TrustedFacets.decodeString(""), MetadataTOCJwt.decode(""));
    }

    /**
     * When msg is null, the message comes from the result-code table for this code and context. No
     * custom challenge is passed, so the code is never overridden.
     */
    void notifyError(int code, String msg) {
        OnePassLogger.d(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString(""));
        OnePassLogger.i(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString("") + code);
        OnePassLogger.i(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString("") + msg);

        // This call ends the operation: sendResult posts the Message and clears the context.
        this.sendResult(code, msg == null ? RaonResultCode.getErrorMessage(code, this.context) : msg, null);
        OnePassLogger.d(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString(""));
    }

    /**
     * Delivers the outcome as a Message whose bundle holds the operation name "Dereg", RESULT and
     * the message. A custom challenge passed as obj can replace the code and message.
     */
    void sendResult(int resultCode, String resultMessage, Object obj) {
        OnePassLogger.d(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString(""));
        OnePassLogger.i(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString("") + resultCode);
        OnePassLogger.i(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString("") + resultMessage);

        CustomChallengeContext customChallenge = null;
        // Any obj that is not a CustomChallengeContext is ignored.
        if (obj != null && obj instanceof CustomChallengeContext == true) {
            customChallenge = (CustomChallengeContext) obj;
        }

        Message msg = this.resultHandler.obtainMessage();
        Bundle bundle = new Bundle();

        // For any code other than 1200, the challenge's custom data is base64url-decoded and
        // parsed as a result. Example: resultCode 6000 with custom code "0" and message "ok"
        // delivers RESULT 0 with message "ok", plus APPENDRESULT and APPENDMESSAGE.
        if(1200 != resultCode && customChallenge != null) {

            try{
                String customData = new String(Base64Wrapper.decodeUrlSafeFromString(customChallenge.getCustomData()), "UTF-8");
                CustomDataResContext context = CustomDataResContext.fromJSON(new String(Base64Wrapper.decodeUrlSafeFromString(customChallenge.getCustomData())));

                String msgCode = context.getResultCode();
                String msgContent = context.getResultMsg();

                OnePassLogger.i(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString("") + msgCode);
                OnePassLogger.i(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString("") + msgContent);

                // The override happens only when both parts are non-empty. A non-numeric code
                // throws inside Integer.valueOf before anything is put, and the catch leaves the
                // original result in place.
                if( msgCode != null && !msgCode.isEmpty() &&
                    msgContent != null && !msgContent.isEmpty()) {
                    bundle.putInt("APPENDRESULT", Integer.valueOf(context.getResultCode()) );
                    bundle.putString("APPENDMESSAGE", context.getResultMsg());
                    resultCode = Integer.valueOf(msgCode);
                    resultMessage = msgContent;
                }

            } catch (Exception e) {
                OnePassLogger.e(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString("") +  e.getMessage());
            }
        }

        // check json web token
        if (this.jsonWebToken != null && !this.jsonWebToken.isEmpty()) {
            // Clearing the field after copying stops a later sendResult call from sending the same
            // token again.
            bundle.putString("JsonWebToken", this.jsonWebToken);
            this.jsonWebToken = null;
        }
        if (this.sessionKey != null && !this.sessionKey.isEmpty()) {
            bundle.putString("sessionKey", this.sessionKey);
            this.sessionKey = null;
        }

        bundle.putString(MetadataTOCJwt.decode(""), "Dereg");
        bundle.putInt("RESULT", resultCode);
        bundle.putString(TrustedFacets.decodeString(""), resultMessage);

        msg.setData(bundle);
        // Handler.sendMessage delivers the Message on the resultHandler's own looper thread, not
        // on the calling thread.
        this.resultHandler.sendMessage(msg);
        this.clearContext();
        OnePassLogger.d(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString(""));


    }


    /**
     * Wraps the server challenge from a UAF message together with command data built from infoJob
     * and the inherited tag. A parse failure leaves the challenge as "" but still returns a
     * context.
     */
    final CustomChallengeContext buildCustomChallenge(String regMessage) {
        OnePassLogger.d(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString(""));
        String challenge = "";
        CustomCmdsContext context = new CustomCmdsContext();
        try {
            UAFMessage uafMessage = UAFMessage.fromJson(regMessage);
            String uafOperation = uafMessage.getUafProtocolMessage();
            RegistrationRequest request = new RegistrationRequest();
            request.fromJson2(uafOperation);
            challenge = request.getChallenge();

        } catch (Exception ex) {
            challenge = "";
            OnePassLogger.e(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString("") + ex.getMessage());
        }

        CustomChallengeContext challengeContext = new CustomChallengeContext();
        // The challenge string is copied as the request gave it, empty or not.
        challengeContext.setServerChallenge(challenge);
        Bundle data = new Bundle();
        data.putString(MetadataTOCJwt.decode(""), this.tag);
        // infoJob must be set, because the command data is built from its jobs.
        String commandData = ChallengeDataBuilder.buildCommands(this.infoJob, this.context, data);
        challengeContext.setCustomData(commandData);

        OnePassLogger.d(TAG, TrustedFacets.decodeString(""), MetadataTOCJwt.decode(""));
        return challengeContext;

    }

    /**
     * Re-encodes a UAF registration request with the given challenge bytes in place of its own. It
     * returns "" when parsing or encoding fails, so callers must check for an empty string.
     */
    String buildRegistrationMessage(String uafMsg, byte[] challenge) {
        OnePassLogger.d(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString(""));

        String msg = "";
        try {
            UAFMessage uafMessage = UAFMessage.fromJson(uafMsg);
            String uafOperation = uafMessage.getUafProtocolMessage();
            RegistrationRequest regRequest = new RegistrationRequest();
            regRequest.fromJson2(uafOperation);
            regRequest.setChallenge(challenge);
            UAFMessage outputMesssage = new UAFMessage();
            // The re-encoded request is placed as additional data in a fresh UAFMessage; it is not
            // set as the protocol message.
            outputMesssage.setAdditionalData(regRequest.toJson10());
            msg = outputMesssage.toJson();
        } catch (Exception ex) {
            msg = "";
            OnePassLogger.e(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString("") + ex.getMessage());
        }

        OnePassLogger.d(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString(""));
        return msg;
    }

    /**
     * Depends on parseJobType having run. p7Sign is valid on its own. issueCert, revokeCert and
     * updateCert are valid only with an empty issue type: revokeCert with "" is true, with "A" is
     * false. The default "" operation type is false.
     */
    private boolean hasValidJob() {
        OnePassLogger.d(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString(""));
        boolean isValidJob = "p7Sign".equals(this.operationType) ||
                ("issueCert".equals(this.operationType) && "".equals(this.issueType)) ||
                ("revokeCert".equals(this.operationType) && "".equals(this.issueType)) ||
                ("updateCert".equals(this.operationType) && "".equals(this.issueType));
        if (isValidJob) {
            OnePassLogger.d(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString(""));
            return true;
        } else {
            OnePassLogger.d(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString(""));
            return false;
        }
    }

    /**
     * Consumes the stored result bundle at most once. It returns null when none is stored;
     * otherwise it returns an SPass context with the bundle's auth tokens.
     */
    private AdditionalSPassResponseContext prepareSpassResponse() {
        OnePassLogger.d(TAG, TrustedFacets.decodeString(""), MetadataTOCJwt.decode(""));
        Bundle data = OPDataManager.getBundle();
        if (data == null) {
            OnePassLogger.w(TAG, TrustedFacets.decodeString(""), MetadataTOCJwt.decode(""));
            OnePassLogger.d(TAG, TrustedFacets.decodeString(""), MetadataTOCJwt.decode(""));
            return null;
        }

        AdditionalSPassResponseContext spass = new AdditionalSPassResponseContext();
        String[] authTokens = data.getStringArray(TrustedFacets.decodeString(""));
        spass.setAuthToken(authTokens);
        // The custom challenge is taken only for a valid job, and then only when its JSON is
        // non-empty. It is kept in the field for sendAdditionalInfo.
        if (hasValidJob()) {
            String json = data.getString(MetadataTOCJwt.decode(""));
            if (json != null && !json.isEmpty()) {
                OnePassLogger.i(TAG, TrustedFacets.decodeString(""), MetadataTOCJwt.decode(""));
                this.customChallenge = CustomChallengeContext.fromJSON(json);
            }
        }

        // Clearing the stored bundle stops a later call from reading the same tokens and challenge
        // again.
        OPDataManager.setBundle(null);
        OnePassLogger.d(TAG, TrustedFacets.decodeString(""), MetadataTOCJwt.decode(""));

        return spass;
    }

    /**
     * infoJob must be non-null, and every job name must be non-null, because a switch on a null
     * String throws NullPointerException.
     */
    private void parseJobType() {
        OnePassLogger.d(TAG, TrustedFacets.decodeString(""), MetadataTOCJwt.decode(""));
        AppendJob[] jobList = this.infoJob.getAppendJobList();
        if (jobList != null) {
            for (AppendJob element : jobList) {
                AppendJob jobObj = element;
                OnePassLogger.i(TAG, TrustedFacets.decodeString(""), MetadataTOCJwt.decode("") + jobObj.getJob());
                String job = jobObj.getJob();

                byte flag = -1;
                // Names are first mapped to a small code so the next switch can return at the
                // first match.
                switch (job) {
                    case "p7Sign":
                        flag = 0;
                        break;
                    case "issueCert":
                        flag = 1;
                        break;
                    case "revokeCert":
                        flag = 2;
                        break;
                    case "updateCert":
                        flag = 3;
                        break;
                }
                // the first known job decides the operation type; unknown jobs are skipped
                switch (flag) {
                    case 0:
                        this.operationType = "p7Sign";
                        return;

                    case 1:
                        this.operationType = "issueCert";
                        if (jobObj.getIssueInfo() != null) {
                            this.issueType = jobObj.getIssueInfo().getIssueType();
                        }
                        return;

                    case 2:
                        // Revocation takes its issue type from the first cert info entry; issue
                        // and update take it from the issue info. A missing source leaves
                        // issueType at its previous value.
                        AdditionalCertInfoContext[] certInfoList = jobObj.getCertInfo();
                        this.operationType = "revokeCert";
                        if (certInfoList != null && certInfoList.length > 0) {
                            this.issueType = certInfoList[0].getIssueType();
                        }
                        return;
                    case 3:
                        this.operationType = "updateCert";
                        if (jobObj.getIssueInfo() != null) {
                            this.issueType = jobObj.getIssueInfo().getIssueType();
                        }
                        return;
                }

            } // end for
        } // end if

        OnePassLogger.d(TAG, TrustedFacets.decodeString(""), MetadataTOCJwt.decode(""));
    }

    /**
     * Returns true only when Class.forName finds the named class; any exception while loading it
     * gives false.
     */
    final boolean isClassAvailable( final Context context ) {
        OnePassLogger.d(TAG, TrustedFacets.decodeString(""), MetadataTOCJwt.decode(""));

        try {
            Class.forName(TrustedFacets.decodeString(""));
        } catch (Exception e) {
            OnePassLogger.e(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString("") + e.getMessage());
            OnePassLogger.d(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString(""));
            return false;
        }

        OnePassLogger.d(TAG, MetadataTOCJwt.decode(""), TrustedFacets.decodeString(""));
        return true;
    }

    /**
     * Sets the inherited handler only; results still go to the resultHandler given to the
     * constructor.
     */
    @Override
    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * This is the way to restore a context after sendResult has cleared it.
     */
    @Override
    public void setContext(Context context) {
        this.context = context;
    }
}
