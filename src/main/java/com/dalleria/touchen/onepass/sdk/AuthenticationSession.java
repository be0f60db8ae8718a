/*
 * Runs one authentication session for an Android app. startAuthentication builds a UAF "Auth"
 * request from the app id, app URL and facet id, works out the request type and issue type from
 * the job's append list, and checks any expected p7Sign transactions. It then either posts the
 * request to the server at once or holds it in pendingRequestBody until a plain-text view activity
 * reports back. Replies come back through callback objects bound to this session and through
 * onResultReceived, which passes a successful assertion on to certificate issue, private issue,
 * update, or straight to sendUafResponse. Results reported here end in sendResultMessage, which
 * packs a Bundle for the caller's Handler and then wipes the context, the UAF message and the
 * private certificate bytes. Fields such as jobInfo, requestType, issueType, randomKey and
 * responseData are written by earlier steps and read by later ones, so resolveJobType must run
 * before anything that depends on them.
 */
package com.dalleria.touchen.onepass.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.util.Base64;

import com.priretec.fido.client.process.UAFFacetID;
import com.priretec.fido.uaf.application.GetUAFRequest;
import com.priretec.fido.uaf.application.SendUAFResponse;
import com.priretec.fido.uaf.application.UAFContext;
import com.priretec.fido.uaf.application.UAFMessage;
import com.priretec.fido.uaf.protocol.AuthenticationRequest;
import com.priretec.fido.uaf.protocol.AuthenticationResponse;
import com.priretec.fido.uaf.protocol.AuthenticatorSignAssertion;
import com.priretec.fido.util.Base64Wrapper;
import com.google.gson.JsonArray;
import com.dalleria.common.OPHandler;
import com.dalleria.common.context.data.AdditionalCertInfoContext;
import com.dalleria.common.context.data.AdditionalInfoContext;
import com.dalleria.common.context.data.AdditionalIssueInfoContext;
import com.dalleria.common.context.data.ResponseDataFromASMContext;
import com.dalleria.common.context.data.ResponseMultiSignDataContext;
import com.dalleria.common.crypto.OPSha256;
import com.dalleria.common.error.OPException;
import com.dalleria.common.http.IRaonHTTPCallback;
import com.dalleria.common.http.RaonHttpRequest;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.biocertmanager.OPBioCertManager;
import com.dalleria.touchen.onepass.biocertmanager.OPCertManagerHelper;
import com.dalleria.touchen.onepass.biocertmanager.OPPrivateCertManager;
import com.dalleria.touchen.onepass.sdk.common.ChallengeDataBuilder;
import com.dalleria.touchen.onepass.sdk.common.DeviceInfo2;
import com.dalleria.touchen.onepass.sdk.common.RaonResultCode;
import com.dalleria.touchen.onepass.sdk.common.RaonUtil;
import com.dalleria.touchen.onepass.sdk.common.RandomStringGenerator;
import com.dalleria.touchen.onepass.sdk.context.AdditionalBioCertResponseContext;
import com.dalleria.touchen.onepass.sdk.context.AdditionalSPassResponseContext;
import com.dalleria.touchen.onepass.sdk.context.CustomChallengeContext;
import com.dalleria.touchen.onepass.sdk.context.CustomDataResContext;
import com.dalleria.touchen.onepass.sdk.context.ReportP7SignContext;
import com.dalleria.touchen.onepass.sdk.datastore.OPDataManager;
import com.dalleria.touchen.onepass.sdk.datastore.ServerConfig;
import com.dalleria.touchen.onepass.sdk.error.SdkException;
import com.dalleria.touchen.onepass.sdk.structs.AppendJob;
import com.dalleria.touchen.onepass.sdk.structs.AuthInfo;
import com.dalleria.touchen.onepass.sdk.structs.InfoJob;
import com.dalleria.touchen.onepass.sdk.tokenmanager.AuthKeyManager;
import com.dalleria.touchen.onepass.sdk.tokenmanager.CertificateUtil;
import com.dalleria.touchen.onepass.sdk.tokenmanager.biotoken.OPBioAuthKeyManager;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends SdkConfig, whose context and tag fields are used here as super.context and super.tag.
 */
public class AuthenticationSession extends SdkConfig {

    private static final String logTag = "OPAuthentication";
    /**
     * Request code given to the certificate managers together with certHandler when a certificate
     * is issued, by both requestIssueCert and requestIssueCertPrivate.
     */
    public static final int issueCertRequestCode = 1000;
    /**
     * Request code passed with certHandler to the update call in requestUpdateCert.
     */
    public static final int updateCertRequestCode = 1001;
    /**
     * Put into the plain-view intent and matched again in onResultReceived, so that activity's
     * result is kept apart from the authenticator result, which arrives under code 3502.
     */
    public static final int plainViewRequestCode = 10002;


    /**
     * Stores rpId as appId and executionId as appUrl; both go into the UAFContext that
     * startAuthentication builds. jobInfo and authTokens start as null, so startAuthentication
     * must set jobInfo before any method that reads the job runs.
     */
    AuthenticationSession(Context context, String rpId, String executionId, Handler handler) {
        OnePassLogger.d(logTag, "OPAuthentication", SignJobHandler.unscrambleString(""));

        OnePassLogger.i(logTag, "OPAuthentication", CertificateUtil.unscramble("") + rpId);
        OnePassLogger.i(logTag, "OPAuthentication", SignJobHandler.unscrambleString("") + executionId);
        super.context = context;
        this.appId = rpId;
        this.appUrl = executionId;
        this.callbackHandler = handler;
        this.jobInfo = null;
        this.authTokens = null;

        OnePassLogger.d(logTag, "OPAuthentication", CertificateUtil.unscramble(""));
    }

    /**
     * Each of these callback and handler objects is built with this session, so the replies they
     * receive can reach its fields. httpCallback serves the first server exchange, whether the
     * request is posted at once or after the plain view.
     */
    IRaonHTTPCallback httpCallback = new AuthenticationCallback(this);
    OPHandler resultHandler = new AuthenticationHandler(this);
    /**
     * Receives the outcome of the certificate issue and update calls made by requestIssueCert,
     * requestIssueCertPrivate and requestUpdateCert.
     */
    OPHandler certHandler = new BioCertHandler(this);
    public OPHandler operationHandler = new UafResponseHandler(this);

    private String appId;
    private String appUrl;
    private Handler callbackHandler;

    /**
     * Set by resolveJobType from the first recognised append job; it drives the branches in
     * onResultReceived, sendUafResponse, checkP7SignData, launchPlainView and sendResultMessage.
     */
    String requestType = "";
    /**
     * Issue type of that same job, taken from its issue info or from its first cert info; it stays
     * empty when the job carries neither.
     */
    String issueType ="";
    /**
     * Set through setPlainViewRequired; it only has an effect for p7Sign requests.
     */
    private boolean plainViewRequired = false;
    /**
     * Charset name passed on to the plain-view activity; setCharsetName changes it.
     */
    private String charsetName ="UTF-8";
    /**
     * Holds the serialised request while the plain view is open; onResultReceived posts it on
     * success and then sets it to null.
     */
    String pendingRequestBody = "";
    /**
     * Caller-supplied decoded transactions that the p7Sign job must match exactly; null turns the
     * check off.
     */
    private byte [][] expectedTransactions = null;



    /**
     * Starts a certificate update with the pending key from OPBioAuthKeyManager and reports
     * through certHandler with updateCertRequestCode. For one issue type, the old certificate info
     * must first come from the first updateCert append job. Only the first entry of that info is
     * passed on. When the job or its cert info is missing, the method returns without calling
     * update and without reporting an error. An OPException from the managers or from the key
     * unwrap becomes notifyError with the exception's code and message.
     */
    private void requestUpdateCert()
    {
        OnePassLogger.d(logTag, "requestUpdateCert", SignJobHandler.unscrambleString(""));


        try {
            // The helper instance is chosen by issueType, so this one path serves more than one
            // kind of certificate manager.
            OPCertManagerHelper certManger = OPCertManagerHelper.getInstance(issueType, super.context);
            OPBioAuthKeyManager authKeyManager = OPBioAuthKeyManager.getInstance(super.context);

            if(CertificateUtil.unscramble("").equals(issueType))
            {
                // Only the first updateCert job in the list is used; any later ones are ignored
                // because of the break.
                AppendJob [] jobs = jobInfo.getAppendJobList();
                AdditionalCertInfoContext [] oldCertInfos = null;
                if(jobs!=null) {
                    for (AppendJob job : jobs) {
                        if ("updateCert".equals(job.getJob())) {
                            oldCertInfos = job.getCertInfo();
                            break;
                        }
                    }
                }

                if(oldCertInfos == null){
                    OnePassLogger.i(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));
                    OnePassLogger.d(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));
                    return;
                }

                certManger.setOldCertInfo(oldCertInfos[0]);
            }


            certManger.update(authKeyManager.unwrapPendingKey(), certHandler, updateCertRequestCode);

        } catch (OPException e) {
            OnePassLogger.e(logTag, "requestUpdateCert", SignJobHandler.unscrambleString("") + e.getMessage());
            notifyError(e.getCode(), e.getMessage());
        }


        OnePassLogger.d(logTag, "requestUpdateCert", CertificateUtil.unscramble(""));

    }

    /**
     * Assertion JSON from the authenticator, kept so the issue methods can parse its AAID again;
     * clearSensitiveData sets it to null.
     */
    String uafMessage;
    /**
     * Extra data the authenticator returned with the assertion. It is read later for p7Sign
     * results, private certificates and a new custom challenge, and it stays as it was when no
     * such JSON comes back.
     */
    private ResponseDataFromASMContext responseData;

    /**
     * Does nothing in this class. It is package-private and not final, so a subclass may override
     * it to see authenticator status codes before the error is reported.
     */
    void emptyStatusHook(String tag, String statusCode) {
    }

    /**
     * Builds an AdditionalInfoContext and publishes it through OPDataManager.setAdditionalInfo.
     * Any earlier value is cleared first, so an exception part way through leaves nothing stored.
     * The first append job that is a p7Sign job, or an issue, update or revoke job that its
     * issue-type test does not skip, supplies cert info, issue info, transaction data and the job
     * type. Other names are skipped. With no such job those fields stay null and no custom
     * challenge is added.
     */
    final void prepareAdditionalInfo(){
        OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
        AdditionalInfoContext aic = new AdditionalInfoContext();
        AdditionalCertInfoContext [] oldCertInfo=null;
        AdditionalIssueInfoContext issueInfo=null;
        // This local variable hides the field of the same name. It ends up holding the chosen
        // job's name, which setJobType receives.
        String issueType = null;

        OPDataManager.setAdditionalInfo(null);

        AppendJob [] jobs = jobInfo.getAppendJobList();
        if(jobs!=null){
            for (AppendJob job : jobs) {
                String jobName = job.getJob();
                if (!"p7Sign".equals(jobName)) {
                    boolean isIssueCert = "issueCert".equals(jobName);
                    boolean  isUpdateCert = "updateCert".equals(jobName);
                    if (isIssueCert ||isUpdateCert) {
                        String issueTypeOfJob = "";
                        if(job.getIssueInfo()!=null){
                            issueTypeOfJob = job.getIssueInfo().getIssueType();
                        }

                        if(!"".equals(issueTypeOfJob) && !"".equals(issueTypeOfJob)){
                            continue;
                        }
                    }else if("revokeCert".equals(jobName)){
                        String issueTypeOfJob = "";
                        if(job.getCertInfo()!=null && job.getCertInfo().length>0){
                            AdditionalCertInfoContext certInfoContext = job.getCertInfo()[0];
                            issueTypeOfJob = certInfoContext.getIssueType();
                        }
                        if(!"".equals(issueTypeOfJob) && !"".equals(issueTypeOfJob)){
                            continue;
                        }
                    }else{
                        continue;
                    }
                }
                // The custom challenge is added only once a job has been chosen, and only if
                // buildCustomChallenge or sendUafResponse has already stored one.
                if(this.customChallenge!=null) {
                    aic.setCustomChallenge(this.customChallenge.toJSON());
                }

                oldCertInfo = job.getCertInfo();
                issueInfo = job.getIssueInfo();
                aic.setTransaction(job.getTransaction());
                aic.setTransactionList(job.getTransactionList());
                aic.setMultiSignData(job.getMultiSignData());
                issueType = job.getJob();
                break;
            }
        }

        // The service app id and event id are set only when AdditionalSPassResponseContext holds a
        // non-empty app id; the event id reuses the auth id that also becomes trId.
        if(AdditionalSPassResponseContext.getAppId() !=null && !AdditionalSPassResponseContext.getAppId().isEmpty()) {

            aic.setServiceAppId(AdditionalSPassResponseContext.getAppId());
            aic.setServiceEventId(OPDataManager.getAuthId());
        }else{
            OnePassLogger.i(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
        }
        // The remaining fields come from device info, OPDataManager, the server config and
        // jobInfo, and they are set whether or not a job was chosen above.
        aic.setDeviceId(DeviceInfo2.getDeviceId(super.context));
        aic.setTrId(OPDataManager.getAuthId());
        aic.setJob(this.jobInfo.getJob());
        aic.setPackageNm(OPDataManager.getMessage());
        aic.setServiceURL(ServerConfig.getDeviceBizUrl());

        aic.setCertInfoContext(oldCertInfo);
        aic.setIssueInfoContext(issueInfo);
        aic.setJobType(issueType);

        aic.setServiceUserId(OPDataManager.getUserName());
        aic.setAvlblTime(OPDataManager.getBizKey());
        aic.setOnScreen(OPDataManager.getKeys());
        OPDataManager.setAdditionalInfo(aic);

        OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
    }

    /**
     * Deletes stored key records for the cert infos of the first revokeCert append job, keying
     * each deletion on the entry's AAID after testing its issue type. When there is no such job,
     * or its cert info is null, nothing is deleted.
     */
    private void revokeCertificates(){
        OnePassLogger.d(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));

        AppendJob[] jobs = jobInfo.getAppendJobList();
        AdditionalCertInfoContext[] certInfosOfJob = null;
        if (jobs != null) {
            for (AppendJob job : jobs) {
                if ("revokeCert".equals(job.getJob())) {
                    certInfosOfJob = job.getCertInfo();
                    break;
                }
            }
        }

        if (certInfosOfJob == null) {
            OnePassLogger.i(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));
            OnePassLogger.d(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));
            return;
        }

        OPBioAuthKeyManager mgr = OPBioAuthKeyManager.getInstance(super.context);
        for (AdditionalCertInfoContext aic : certInfosOfJob) {

            if("".equals(aic.getIssueType())){
                mgr.deleteRecord(aic.getAaid(), "");
            }
        }
        OnePassLogger.d(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));
    }

    /**
     * Issues a certificate after a successful authentication. The AAID from the stored assertion
     * selects an AuthInfo entry in the config, and that entry's key protection is mapped to an
     * OID. A missing entry ends with error 6087, and an OID of zero or below ends with 6088; both
     * happen before any issue call. Otherwise OPBioCertManager gets the OID and assertion scheme,
     * issues with the unwrapped pending key, and reports to certHandler under
     * issueCertRequestCode.
     */
    private void requestIssueCert()
    {
        OnePassLogger.d(logTag, "requestIssueCert", SignJobHandler.unscrambleString(""));

        try {
            OPBioCertManager certManger = OPBioCertManager.getInstance(super.context);
            OPBioAuthKeyManager authKeyManager = OPBioAuthKeyManager.getInstance(super.context);
            // Index 0 of the parsed pair is the assertion text, which serves here as the key for
            // the config lookup.
            String[] regInfo = parseAuthenticationAssertion(uafMessage);
            String aaid = regInfo[0];

            AuthInfo authInfo = OPDataManager.getConfig().getEntry(aaid);
            if (authInfo == null) {
                notifyError(6087, CertificateUtil.unscramble(""));
                OnePassLogger.d(logTag, "requestIssueCert", SignJobHandler.unscrambleString(""));
                return;
            }
            int oid = RaonUtil.GetOID(authInfo.keyProtection);
            if(oid<=0){
                notifyError(6088, CertificateUtil.unscramble(""));
                OnePassLogger.d(logTag, "requestIssueCert", SignJobHandler.unscrambleString(""));
                return;
            }
            // The OID info must be set before issue, because the issue call itself receives only
            // the key, the handler and the request code.
            certManger.setOIDInfo(oid, authInfo.assertionScheme);

            certManger.issue(authKeyManager.unwrapPendingKey(), certHandler, issueCertRequestCode);

        } catch (OPException e) {
            OnePassLogger.e(logTag, "requestIssueCert", CertificateUtil.unscramble("") + e.getMessage());
            notifyError(e.getCode(), e.getMessage());
        }

        OnePassLogger.d(logTag, "requestIssueCert", SignJobHandler.unscrambleString(""));

    }

    /**
     * Callback for the second server exchange, in which sendUafResponse posts the UAF response.
     */
    private IRaonHTTPCallback responseCallback = new SendResponseCallback(this);

    /**
     * One-shot value: sendResultMessage copies it into the result bundle when it is non-empty and
     * then sets it to null. sessionKey below is handled the same way.
     */
    String jsonWebToken = null;

    String sessionKey = null;
    /**
     * Custom challenge sent with the UAF response; sendUafResponse may replace it with a new one
     * taken from responseData.
     */
    CustomChallengeContext customChallenge;
    /**
     * Raw private certificate bytes from responseData. They are zeroed with initByteArray after
     * they are put into the result bundle, and again when the session is cleared.
     */
    byte [] privateCertificate = null;
    /**
     * Tokens returned with the authenticator result; when there is at least one, sendUafResponse
     * sends them to the server in an AdditionalSPassResponseContext.
     */
    private String [] authTokens = null;


    /**
     * Returns true unless this is a p7Sign request with expected transactions set; in that case
     * the first p7Sign job's data must match them. A single transaction takes precedence over a
     * transaction list, and each entry is decoded from URL-safe Base64 before it is compared. For
     * example, with two expected arrays and a job list of two strings, Arrays.equals must hold at
     * index 0 and at index 1. A list of three fails the length check, and a job with neither field
     * fails because txs stays null. A false result makes startAuthentication report 6057.
     */
    private boolean checkP7SignData(){
        OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));

        byte[][] txNorms = expectedTransactions;
        if(!"p7Sign".equals(requestType))
        {
            OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
            return true;
        }

        if (txNorms==null) {
            OnePassLogger.i(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
            OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
            return true;
        }

        byte[][] txs = null;

        AppendJob [] jobs = jobInfo.getAppendJobList();
        if(jobs!=null){
            for (AppendJob job : jobs) {
                if ("p7Sign".equals(job.getJob())) {
                    if (job.getTransaction() != null) {
                        // A one-element array is built here so that a single transaction and a
                        // list are compared by the same loop below.
                        txs = new byte[][]{Base64Wrapper.decodeUrlSafeFromString(job.getTransaction())};
                    } else if (job.getTransactionList() != null) {
                        txs = new byte[job.getTransactionList().length][];
                        for (int i = 0; i < txs.length; i++) {
                            txs[i] = Base64Wrapper.decodeUrlSafeFromString(job.getTransactionList()[i]);
                        }
                    }
                    break;
                }
            }
        }

        if(txs == null)
        {
            OnePassLogger.w(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
            return false;
        }


        // The lengths are compared before the loop, so indexing txs[i] inside it stays within
        // bounds.
        if (txs.length != txNorms.length) {
            OnePassLogger.w(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString("") + txs.length);
            OnePassLogger.w(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString("") + txNorms.length);
            return false;
        }

        for(int i=0; i<txNorms.length;i++)
        {
            if (!Arrays.equals(txs[i], txNorms[i]))
            {
                OnePassLogger.w(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));

                OnePassLogger.w(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
                // The expected and actual bytes are written to the log as hex so that a mismatch
                // can be traced.
                OnePassLogger.printHex(txNorms[i]);
                OnePassLogger.w(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
                OnePassLogger.printHex(txs[i]);

                OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
                return false;
            }
        }

        OnePassLogger.i(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));

        OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
        return true;
    }

    /**
     * Drops the context and the assertion and zeroes the private certificate bytes. It runs after
     * the result bundle is built, so any later use of super.context in this session sees null.
     */
    private void clearSensitiveData(){
        super.context = null;
        uafMessage =null;
        RaonUtil.initByteArray(privateCertificate);
    }

    /**
     * Shows the p7Sign transaction to the user before the request is sent. It returns false, and
     * startAuthentication then posts the request at once, when the plain view is off, the request
     * is not p7Sign, or the first p7Sign job has no single transaction. A transaction list on its
     * own is never shown. When it returns true, the request waits in pendingRequestBody until the
     * activity's result comes back.
     */
    private boolean launchPlainView(){
        OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
        if(!plainViewRequired){
            OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
            return false;
        }else if(!"p7Sign".equals(requestType)){
            OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
            return false;
        }

        String data ="";
        AppendJob [] jobs = jobInfo.getAppendJobList();
        if(jobs!=null){
            for (AppendJob job : jobs) {
                if ("p7Sign".equals(job.getJob())) {
                    data = job.getTransaction();
                    break;
                }
            }
        }


        // data can be null when the job has only a transaction list, and it stays empty when no
        // p7Sign job exists; both cases return false below.
        if (data !=null && !data.isEmpty()) {
            Intent intent = new Intent(super.context, OPPlainViewActivity.class);
            intent.putExtra(CertificateUtil.unscramble(""), plainViewRequestCode);
            intent.putExtra("plainData", data);
            intent.putExtra(SignJobHandler.unscrambleString(""),charsetName);
            // CLEAR_TOP together with SINGLE_TOP brings an instance of the activity that is
            // already on the task stack to the top and reuses it, instead of starting a second
            // one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra(CertificateUtil.unscramble(""), RaonUtil.GetReceiverForSending(resultReceiver));
            super.context.startActivity(intent);

            OnePassLogger.d(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));
            return true;
        }

        OnePassLogger.e(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));

        OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
        return false;

    }
    /* package */ final void handleAuthenticationRequest(String uafRequest) {
        OnePassLogger.d(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));

        // Copies the policy values of the server's authentication request into OPDataManager. Any
        // parse failure stores null instead, so no value list from an earlier request is kept.
        try {
            UAFMessage uafMsg = UAFMessage.fromJson(uafRequest);
            String uafOp = uafMsg.getUafProtocolMessage();
            AuthenticationRequest authRequest = new AuthenticationRequest();
            authRequest.fromJson2(uafOp);

            OPDataManager.setValues(authRequest.getPolicy().getValues());
        } catch (Exception e) {
            OnePassLogger.e(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble("") + e.getMessage());
            OPDataManager.setValues((String[]) null);
        }

        OnePassLogger.d(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));
    }

    /**
     * Receiver created for this session and placed in the plain-view intent.
     */
    private ResultReceiver resultReceiver = new AuthResultReceiver(this, null);

    /**
     * Handles results from two sources by request code: 3502 for the authenticator and
     * plainViewRequestCode for the plain view; any other code is only logged. A successful
     * authenticator result with error code 0 and a non-null message stores the tokens, the
     * optional response JSON and the assertion, then picks the next step from requestType and
     * issueType. An authenticator code other than 0, a result that is not RESULT_OK, or any
     * exception is reported through notifyError.
     */
    public void onResultReceived(int requestCode, int resultCode, Bundle resultData) {
        OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));

        OnePassLogger.i(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString("") + requestCode);
        OnePassLogger.i(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString("") + resultCode);
        OnePassLogger.i(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString("") + (resultData != null));

        String intentType;

        if (requestCode == 3502) {
            if (resultCode == Activity.RESULT_OK) {
                try {
                    // Only results tagged UAF_OPERATION_RESULT are handled; any other intent type,
                    // or a null message, ends the method without a callback.
                    intentType = resultData.getString("UAFIntentType");

                    if ("UAF_OPERATION_RESULT".equalsIgnoreCase(intentType)) {
                        short uafResultCode = resultData.getShort("errorCode");

                        // The authenticator's own error code is passed on unchanged as the result
                        // code.
                        if (uafResultCode != 0) {
                            emptyStatusHook(CertificateUtil.unscramble(""), SignJobHandler.unscrambleString("") + uafResultCode);
                            notifyError(uafResultCode, CertificateUtil.unscramble(""));
                            return;
                        }
                        String uafAssertion = resultData.getString("message");

                        if (uafAssertion != null) {

                            // Tokens are read before the branch below, so they are stored
                            // whichever next step is taken.
                            authTokens = resultData.getStringArray(SignJobHandler.unscrambleString(""));

                            String responseJson = resultData.getString(CertificateUtil.unscramble(""));
                            if(responseJson!=null){
                                // responseData is replaced only when JSON comes back; otherwise
                                // any value from an earlier result in this session remains.
                                this.responseData = ResponseDataFromASMContext.fromJSON(responseJson);
                            }
                            // The assertion must be stored before the issue and update methods
                            // run, because they parse it again from this field.
                            this.uafMessage = uafAssertion;

                            // For example, issueCert goes to requestIssueCert or to
                            // requestIssueCertPrivate depending on issueType, and updateCert goes
                            // to requestUpdateCert. p7Sign, revokeCert, bioTokenSelect, and issue
                            // or update requests with any other issueType fall to sendUafResponse
                            // with no certificate context.
                            if("issueCert".equals(requestType) && "".equals(issueType)){
                                requestIssueCert();
                            }else if("issueCert".equals(requestType) && SignJobHandler.unscrambleString("").equals(issueType)){
                                requestIssueCertPrivate();
                            }else if("updateCert".equals(requestType) && ("".equals(issueType) ||CertificateUtil.unscramble("").equals(issueType) )){
                                requestUpdateCert();
                            }else{
                                sendUafResponse(uafAssertion, null);
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any failure while reading the bundle or starting the next step, including
                    // unchecked exceptions from the issue and update methods, becomes error 6000.
                    e.printStackTrace();
                    notifyError(6000, null);
                }
            } else {
                // A result that is not RESULT_OK may still carry an error code, which goes only to
                // the hook; the reported code is 6000 either way.
                if (resultData != null) {
                    short resultCode1 = resultData.getShort("errorCode");

                    emptyStatusHook(SignJobHandler.unscrambleString(""), SdkException.describeCode(resultCode1));
                }
                notifyError(6000, null);
            }
        } else if(requestCode == AuthenticationSession.plainViewRequestCode){
            // RESULT defaults to 3 when it is absent. 1200 is the success code used throughout
            // this class: on it the held request is posted with the first-exchange callback, and
            // any other value is reported with the activity's message.
            int res = resultData.getInt("RESULT", 3);
            String resultMsg = resultData.getString("resultMsg");
            if(res == 1200){
                RaonHttpRequest.response(super.context, ServerConfig.getUafRequestUrl(), 1, pendingRequestBody, httpCallback);
            }else{
                notifyError(res, resultMsg);
            }
            // pendingRequestBody is cleared on both outcomes, so a later result cannot post it a
            // second time.
            pendingRequestBody = null;
        }

        OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
    }

    /**
     * Follows the same steps and uses the same error codes as requestIssueCert, but the OID info
     * and the issue call go to OPPrivateCertManager instead.
     */
    private void requestIssueCertPrivate() {
        OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));

        try {
            OPPrivateCertManager certManger = OPPrivateCertManager.getInstance(super.context);
            OPBioAuthKeyManager authKeyManager = OPBioAuthKeyManager.getInstance(super.context);
            String[] regInfo = parseAuthenticationAssertion(uafMessage);
            String aaid = regInfo[0];

            AuthInfo authInfo = OPDataManager.getConfig().getEntry(aaid);
            if (authInfo == null) {
                notifyError(6087, CertificateUtil.unscramble(""));
                OnePassLogger.d(logTag, "requestIssueCert", SignJobHandler.unscrambleString(""));
                return;
            }
            int oid = RaonUtil.GetOID(authInfo.keyProtection);
            if(oid<=0){
                notifyError(6088, CertificateUtil.unscramble(""));
                OnePassLogger.d(logTag, "requestIssueCert", SignJobHandler.unscrambleString(""));
                return;
            }
            certManger.setOIDInfo(oid, authInfo.assertionScheme);

            certManger.issue(authKeyManager.unwrapPendingKey(), certHandler, issueCertRequestCode);

        } catch (OPException e) {
            OnePassLogger.e(logTag, "requestIssueCert", CertificateUtil.unscramble("") + e.getMessage());
            notifyError(e.getCode(), e.getMessage());
        }

        OnePassLogger.d(logTag, "requestIssueCert", SignJobHandler.unscrambleString(""));
    }


    /**
     * The name is read when the plain-view intent is built, so it must be set before
     * startAuthentication to take effect.
     */
    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }

    /**
     *
     * UAF 응답을 서버로 전송하는 메소드
     *
     * @param uafOperation UAF 메시지
     * @param certInfoContext 발급/갱신된 인증서 정보
     */

    public void sendUafResponse(String uafOperation, AdditionalBioCertResponseContext certInfoContext) {
        OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
        OnePassLogger.i(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));

        // Wraps the protocol message of the given UAF JSON in a SendUAFResponse, adds optional
        // tokens, certificate data and the custom challenge, and posts it with responseCallback.
        // JSON that cannot be parsed is reported as 6020, and nothing is sent.
        UAFMessage uafMsg = null;
        try {
            uafMsg = UAFMessage.fromJson(uafOperation);
        } catch (Exception e1){
            notifyError(6020, e1.getMessage());
            OnePassLogger.e(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString("") + e1.getMessage());
            OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
            return;
        }
        String uafResponseMessage = uafMsg.getUafProtocolMessage();

        SendUAFResponse sendUAFResponse = new SendUAFResponse();
        sendUAFResponse.setUafProtocolMessage(uafResponseMessage);

        if(authTokens!=null && authTokens.length>0) {
            // Tokens are added only when the authenticator returned at least one.
            AdditionalSPassResponseContext aif = new AdditionalSPassResponseContext();
            aif.setAuthToken(authTokens);
            sendUAFResponse.setSPassResponse(aif);
        }


        // add p7signedData
        if(!"".equals(issueType) && !CertificateUtil.unscramble("").equals(issueType)) {
            if ("".equals(issueType)) {
                if ("p7Sign".equals(requestType)) {
                    if (responseData.getMultiSignedData() != null) {
                        OnePassLogger.i(logTag, SignJobHandler.unscrambleString(""),CertificateUtil.unscramble(""));
                        // The multi-signed data is reported back with the current auth id as its
                        // transaction id.
                        ReportP7SignContext p7signContext = new ReportP7SignContext();
                        p7signContext.setMultiSignedData(responseData.getMultiSignedData());
                        p7signContext.setTrId(OPDataManager.getAuthId());
                        p7signContext.setResultCode("");
                        p7signContext.setResultMessage(SignJobHandler.unscrambleString(""));
                        sendUAFResponse.setP7SignReport(p7signContext);
                    }
                } else if ("updateCert".equals(requestType)) {
                    // For an update, both the private certificate and its public key info from
                    // responseData are needed. The SHA-256 hash of the key info and the
                    // certificate are sent in URL-safe Base64, and the certificate bytes stay in
                    // privateCertificate so that sendResultMessage can return them.
                    this.privateCertificate = responseData.getPrivateCertificate();
                    byte[] privateSequencePubkeyInfo = responseData.getPrivateSequencePubkeyInfo();
                    if(this.privateCertificate !=null && privateSequencePubkeyInfo!=null){
                        OnePassLogger.i(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
                        // A hashing or encoding failure is only logged, and the response is then
                        // sent without the certificate part.
                        try {
                            AdditionalBioCertResponseContext additionalBioCertResponseContext = new AdditionalBioCertResponseContext();
                            byte[] hash = OPSha256.digest(privateSequencePubkeyInfo);

                            additionalBioCertResponseContext.setPukHash(Base64Wrapper.encodeUrlSafeToString(hash));
                            additionalBioCertResponseContext.setCertificate(Base64Wrapper.encodeUrlSafeToString(this.privateCertificate));
                            sendUAFResponse.setBioCertResponse(additionalBioCertResponseContext);
                        }catch (Exception e){
                            OnePassLogger.e(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString("") + e.toString());
                        }
                    }
                }
            }
        }else if("issueCert".equals(requestType) || "updateCert".equals(requestType)) {
            OnePassLogger.i(logTag, SignJobHandler.unscrambleString(""),CertificateUtil.unscramble(""));
            // In this case the certInfoContext argument becomes the bio certificate response; it
            // is null when onResultReceived calls this method directly.
            sendUAFResponse.setBioCertResponse(certInfoContext);
        }

        // A new custom challenge from the authenticator replaces the current one only when
        // needsNewChallenge allows it and responseData carries one.
        if(needsNewChallenge() && responseData != null && responseData.getNewcustomchallenge()!=null){
            this.customChallenge = CustomChallengeContext.fromJSON(responseData.getNewcustomchallenge());
        }

        if(this.customChallenge!=null){
            sendUAFResponse.setCustomChallenge(this.customChallenge);
        }else{
            OnePassLogger.i(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
        }

        // Posted to the response URL with responseCallback, while startAuthentication uses the
        // request URL and httpCallback for the first exchange.
        String jsonData = sendUAFResponse.toJson();
        RaonHttpRequest.response(super.context, ServerConfig.getUafResponseUrl(), 2, jsonData, responseCallback);

        OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
    }

    /**
     * 에러 보고 메소드 (로그만 남긴다)
     *
     * @param errorCode 에러 코드
     * @param message 에러 설명
     */
    public void onErrorReported(short errorCode, String message) {

        OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
        OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
    }

    /**
     * Sdk 에서 사용자 인증을 수행하기 위해서 사용하는 메소드이다 <br>
     *
     * @param infoJob 추가 정보 및 정책에 필요한 추가 정보를 담고 있는 객체
     *
     */
    public void startAuthentication(InfoJob infoJob) {
        OnePassLogger.d(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));


        SignJobHandler.unscrambleString("");

        String uafRequest = "";


        // The request body is built before jobInfo is set, so a missing package name, reported as
        // 6024, ends the call with the previous job state left as it was.
        try {
            GetUAFRequest gtUafRequest = new GetUAFRequest();
            gtUafRequest.setOp("Auth");
            UAFContext context = new UAFContext();
            context.getData().setAppId(appId);
            context.getData().setAppUrl(appUrl);
            // The facet id is computed from the app's package, which is where
            // NameNotFoundException can come from.
            context.getData().setFacetId(UAFFacetID.computeFacetId(super.context));
            gtUafRequest.setContext(context.toJson());

            uafRequest = gtUafRequest.toJson();

        } catch ( PackageManager.NameNotFoundException e) {

            OnePassLogger.e(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString("") + e.getMessage());
            this.notifyError(6024, e.getMessage());
            OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
            return;
        }

        // jobInfo must be set and resolveJobType run before the p7Sign check and the plain view,
        // because both read requestType and the append jobs.
        this.jobInfo = infoJob;
        resolveJobType();

        OnePassLogger.i(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString("") + requestType);
        OnePassLogger.i(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString("") + issueType);

        // Transactions that do not match the caller's expectation stop the session with 6057
        // before anything is sent.
        if(!checkP7SignData()){
            this.notifyError(6057,CertificateUtil.unscramble(""));
            return;
        }

        // The request is either posted now or held and posted from onResultReceived once the plain
        // view returns 1200.
        if(!launchPlainView()){
            OnePassLogger.i(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble("") + jobInfo.getJob());
            OnePassLogger.i(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble("") + ServerConfig.getUafRequestUrl() + SignJobHandler.unscrambleString(""));
            RaonHttpRequest.response(super.context, ServerConfig.getUafRequestUrl(), 1, uafRequest, httpCallback);
        }else {
            pendingRequestBody = uafRequest;
        }

        OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));

    }

    /**
     * Fills in a message looked up from the code and the context when none is given, then delivers
     * it as a result with no response object, so no custom data is read.
     */
    void notifyError(int respCode, String description) {
        OnePassLogger.d(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));

        if (description == null) {
            description = RaonResultCode.getErrorMessage(respCode, super.context);
        }

        this.sendResultMessage(respCode, description, null);
        OnePassLogger.d(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));

    }

    /**
     * Builds the result Bundle and sends it to the caller's Handler. With code 1200 and a
     * CustomChallengeContext response, it may first extract a secure token or set up bio token key
     * material using randomKey; a missing token turns the result into 6035. Any other code is sent
     * at once with only the job, result and message, plus an app result code and message from the
     * custom data when both are non-empty. Exceptions replace the code with the OPException's own
     * code or with 6020, and then continue to the full bundle.
     */
    void sendResultMessage(int resultCode, String message, Object response) {
        OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
        OnePassLogger.i(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString("") + resultCode);
        OnePassLogger.i(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString("") + message);

        // The message is obtained from the caller's Handler, so sendMessage below delivers it on
        // that Handler's thread.
        Message msg = this.callbackHandler.obtainMessage();
        Bundle data = new Bundle();

        CustomChallengeContext context;

        // Only a CustomChallengeContext response carries custom data; any other object, including
        // null, is treated as absent.
        if(response instanceof CustomChallengeContext){
            context = (CustomChallengeContext)response;
        }else {
            context = null;
        }

        try {

            if (resultCode == 1200) {
                if( context != null) {
                    if( CertificateUtil.unscramble("").equals(this.jobInfo.getMainJob())) {
                        OnePassLogger.i(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));
                        // The custom data is JSON in URL-safe Base64. The secure token inside it
                        // is verified and extracted with the randomKey that buildCustomChallenge
                        // generated for this session.
                        String customData = new String(Base64Wrapper.decodeUrlSafeFromString(context.getCustomData()));
                        CustomDataResContext customDataResContext = CustomDataResContext.fromJSON(customData);
                        String secureTokenEnc = customDataResContext.getResultDataByName(SignJobHandler.unscrambleString(""));
                        if(secureTokenEnc!=null) {
                            byte[] secureTokenEncBytes = Base64Wrapper.decodeUrlSafeFromString(secureTokenEnc);
                            AuthKeyManager mgr = new AuthKeyManager(super.context);
                            String secureToken = mgr.verifyAndExtract(secureTokenEncBytes, this.randomKey);

                            data.putString("securetoken", secureToken);
                        }else{
                            message = CertificateUtil.unscramble("");
                            resultCode= 6035;
                        }
                    }else if("bioTokenSelect".equals(this.requestType)){
                        String customData = new String(Base64Wrapper.decodeUrlSafeFromString(context.getCustomData()));
                        CustomDataResContext customDataResContext = CustomDataResContext.fromJSON(customData);
                        String secureTokenEnc = customDataResContext.getResultDataByName(SignJobHandler.unscrambleString(""));
                        AdditionalCertInfoContext certInfoContext = AdditionalCertInfoContext.fromJSON(customDataResContext.getResultDataByName(CertificateUtil.unscramble("")));
                        if(secureTokenEnc!=null) {
                            byte[] secureTokenEncBytes = Base64Wrapper.decodeUrlSafeFromString(secureTokenEnc);
                            OPBioAuthKeyManager mgr = OPBioAuthKeyManager.getInstance(super.context);
                            mgr.setSecret(this.randomKey);
                            mgr.setSeed(secureTokenEncBytes);
                            mgr.setCertInfo(certInfoContext);
                            mgr.setKeyAlias(certInfoContext.getTokenSN());

                        }else {
                            message =SignJobHandler.unscrambleString("");
                            resultCode = 6035;
                        }
                    }
                }
            } else {
                if(context!= null) {
                    CustomDataResContext customDataResContext = CustomDataResContext.fromJSON(new String(Base64Wrapper.decodeUrlSafeFromString(context.getCustomData())));
                    String appResultCode = customDataResContext.getResultCode();
                    String appResultMessage = customDataResContext.getResultMsg();

                    OnePassLogger.i(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString("")+appResultCode);
                    OnePassLogger.i(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString("")+appResultMessage);

                    // Example: custom data with result code 7001 and a non-empty message sets
                    // RESULT to 7001 and also sets APPENDRESULT and APPENDMESSAGE; if either value
                    // is empty, the original code stays. A non-numeric code makes Integer.valueOf
                    // throw, which is caught below as 6020 and continues to the full bundle.
                    if(appResultCode!=null && !appResultCode.isEmpty() && appResultMessage!=null && !appResultMessage.isEmpty()){
                        data.putInt("APPENDRESULT", Integer.valueOf(appResultCode));
                        data.putString("APPENDMESSAGE", appResultMessage);
                        resultCode = Integer.valueOf(appResultCode);
                        message = appResultMessage;
                    }
                }
                // results other than 1200 are sent without the signed data
                data.putString(CertificateUtil.unscramble(""), jobInfo.getMainJob());
                data.putInt("RESULT", resultCode);
                data.putString(SignJobHandler.unscrambleString(""), message);

                // This early return skips the signed data and token fields below, but it still
                // clears the stored bundle and the sensitive data before sending.
                OPDataManager.setBundle(null);

                msg.setData(data);

                clearSensitiveData();

                this.callbackHandler.sendMessage(msg);
                return;
            }
        } catch (OPException e) {
            OnePassLogger.e(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString("") + e.getMessage());
            resultCode = e.getCode();
            message = e.getMessage();
        } catch (Exception e) {
            OnePassLogger.e(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString("") + e.getMessage());
            message = e.getMessage();
            resultCode = 6020;
        }

        data.putString(CertificateUtil.unscramble(""), jobInfo.getMainJob());
        data.putInt("RESULT", resultCode);
        data.putString(SignJobHandler.unscrambleString(""), message);

        // Each signed-data field is added only when responseData holds it. The single and list
        // forms are standard Base64 without line wraps, and both are decoded to bytes.
        String p7SignedData = responseData != null ? responseData.getP7SignedData() : null;

        if (p7SignedData != null && !p7SignedData.isEmpty()) {
            byte[] decodedByte = Base64.decode(p7SignedData, Base64.NO_WRAP);
            data.putByteArray("p7SignedData", decodedByte);
        }

        String[] p7SignedDataList = responseData != null ? responseData.getP7SignedDataList() : null;

        if (p7SignedDataList != null && p7SignedDataList.length > 0) {
            byte[][] decodedBytes = new byte[p7SignedDataList.length][];
            int i = 0;
            for (String p7Signed : p7SignedDataList) {

                decodedBytes[i++] = Base64.decode(p7Signed, Base64.NO_WRAP);
            }
            // A byte[][] is serializable as an array, which is why putSerializable carries the
            // list.
            data.putSerializable("p7SignedDataList", decodedBytes);
        }

        // Every field from here on is read from responseData, so results from a session where the
        // authenticator returned no JSON carry none of them.
        ResponseMultiSignDataContext[] responseMultiSignDataContext = responseData != null ? responseData.getMultiSignedData() : null;

        if( responseMultiSignDataContext  != null && responseMultiSignDataContext.length > 0) {
            try {
                JsonArray jsonArray = new JsonArray();
                for( ResponseMultiSignDataContext aic : responseMultiSignDataContext ) {
                    jsonArray.add( aic.toJsonObject() );
                }

                // The multi-sign data is added twice, as Parcelable objects and as a JSON array
                // string built with Gson. A failure while building it is only logged, and that
                // part is left out.
                data.putParcelableArray("multiSignDataParcelable", responseMultiSignDataContext);

                data.putString("multiSignData", jsonArray.toString());
            } catch(Exception e) {
                OnePassLogger.e(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString("") + e.getMessage());
            }
        }

        if(this.jsonWebToken !=null && !this.jsonWebToken.isEmpty()){
            data.putString("JsonWebToken", this.jsonWebToken);
            this.jsonWebToken =null;
        }

        if(this.sessionKey!=null && !this.sessionKey.isEmpty() ){
            data.putString("sessionKey", this.sessionKey);
            this.sessionKey = null;
        }

        // The certificate goes into the bundle as Base64 text and as PEM text, and the byte array
        // is zeroed right after.
        if(this.privateCertificate !=null){
            OnePassLogger.i(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));

            data.putString("", Base64.encodeToString(this.privateCertificate, Base64.NO_WRAP));
            data.putString("", RaonUtil.encodeToPEM(this.privateCertificate));
            RaonUtil.initByteArray(this.privateCertificate);
        }

        OPDataManager.setBundle(null);

        // The sensitive fields are wiped before the message is sent, so the session holds no
        // context or assertion by the time the caller sees the result.
        msg.setData(data);

        clearSensitiveData();

        this.callbackHandler.sendMessage(msg);

        OnePassLogger.d(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));
    }

    /**
     * Numeric token generated by buildCustomChallenge for the matching main job or for
     * bioTokenSelect. It is sent inside the custom data and needed again in sendResultMessage to
     * open the secure token; otherwise it keeps any earlier value, which may be null.
     */
    private String randomKey;

    /**
     * Builds the custom challenge sent with the authentication. The server challenge comes from a
     * field of a one-element protocol message array when that field is present, and otherwise from
     * the parsed AuthenticationRequest. If both attempts fail, the server challenge stays empty
     * and only a log line records it. The custom data is built from jobInfo, the context and a
     * bundle holding randomKey and super.tag.
     */
    final CustomChallengeContext buildCustomChallenge(String uafRequest){
        OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
        OnePassLogger.i(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString("") + uafRequest);



        String b64SChallenge = "";
        try {
            UAFMessage uafMsg = UAFMessage.fromJson(uafRequest);
            String uafOp = uafMsg.getUafProtocolMessage();

            String anDarkChallenge= "";
            try {
                JSONArray jArr = new JSONArray(uafOp);
                // Only a protocol message that is an array of exactly one object is searched for
                // the field; anything else, or a parse error, falls back to the full request
                // parser.
                if(jArr.length()==1){
                    JSONObject cObj = (JSONObject)jArr.get(0);
                    if(cObj.has(CertificateUtil.unscramble(""))){
                        anDarkChallenge = cObj.getString(SignJobHandler.unscrambleString(""));
                    }
                }
            }catch(Exception e){
                anDarkChallenge = "";
            }
            if(anDarkChallenge!=null && !anDarkChallenge.isEmpty() ) {
                b64SChallenge = anDarkChallenge;
            }else{
                AuthenticationRequest authRequest = new AuthenticationRequest();
                authRequest.fromJson2(uafOp);
                b64SChallenge = authRequest.getChallenge();
            }
        } catch (Exception e) {
            OnePassLogger.e(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString("") + e.getMessage());
        }

        CustomChallengeContext context = new CustomChallengeContext();
        context.setServerChallenge(b64SChallenge);

        // A fresh key is generated each time one of these jobs builds a challenge, so the key in
        // the custom data and the key sendResultMessage uses later belong to the same request.
        if(CertificateUtil.unscramble("").equals(jobInfo.getMainJob()) || "bioTokenSelect".equals(this.requestType)){
            this.randomKey = new RandomStringGenerator().getNumericToken();
        }

        Bundle appData = new Bundle();
        appData.putString(SignJobHandler.unscrambleString(""), this.randomKey);
        appData.putString(CertificateUtil.unscramble(""),super.tag);

        context.setCustomData(ChallengeDataBuilder.buildCommands( jobInfo,super.context,appData));
        OnePassLogger.d(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));

        return context;
    }

    /**
     * Returns the same UAF request with its challenge replaced by the given bytes, serialised
     * again inside a new UAFMessage. Any parse or serialisation failure gives an empty string
     * rather than an exception.
     */
    String buildAuthenticationRequest(String uafRequest, byte [] challenge) {
        OnePassLogger.d(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));
        OnePassLogger.i(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble("") + uafRequest);
        String reVal = "";
        try {
            UAFMessage uafMsg = UAFMessage.fromJson(uafRequest);
            String uafOp = uafMsg.getUafProtocolMessage();
            AuthenticationRequest authRequest = new AuthenticationRequest();
            authRequest.fromJson2(uafOp);
            // The challenge is replaced before toJson10 serialises the request, so the returned
            // message carries the new bytes.
            authRequest.setChallenge(challenge);
            uafOp = authRequest.toJson10();
            uafMsg = new UAFMessage();
            uafMsg.setUafProtocolMessage(uafOp);
            reVal = uafMsg.toJson();
        } catch (Exception e) {
            OnePassLogger.e(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble("") + e.getMessage());
        }

        OnePassLogger.d(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));
        return reVal;
    }

    /**
     * Decides whether sendUafResponse may replace customChallenge with the one from responseData;
     * an empty issueType returns false at once.
     */
    private boolean needsNewChallenge(){
        OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));

        if("".equals(issueType)){
            return false;
        }

        boolean needsChallenge = "p7Sign".equals(requestType)
        ||("issueCert".equals(requestType)&& "".equals(issueType))
                ||("revokeCert".equals(requestType)&& "".equals(issueType))
                ||("updateCert".equals(requestType)&& "".equals(issueType));

        if(needsChallenge){
            OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
            return true;
        }else{
            OnePassLogger.d(logTag, CertificateUtil.unscramble(""), SignJobHandler.unscrambleString(""));
            return false;
        }
    }


    /**
     * checkP7SignData reads this during startAuthentication, so it must be set before that call;
     * null turns the check off.
     */
    public void setExpectedTransactions(byte[][] expectedTransactions) {
        this.expectedTransactions = expectedTransactions;
    }

    /**
     * Job description given to startAuthentication. The job-type, p7Sign, plain-view, challenge
     * and result methods all read it, and clearSensitiveData does not reset it.
     */
    InfoJob jobInfo;

    // 추가 작업 목록에서 요청 종류와 발급 유형을 결정한다

    private void resolveJobType(){
        OnePassLogger.d(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));

        // Both fields are reset first, so a null job list, or one with no recognised name, leaves
        // them empty. The first recognised job name ends the scan: p7Sign and revokeCert read
        // issueType from their first cert info, issueCert and updateCert read it from their issue
        // info, and bioTokenSelect sets none. For example, an unknown name followed by updateCert
        // and then p7Sign gives requestType updateCert.
        requestType = "";
        issueType="";
        AppendJob [] jobs = jobInfo.getAppendJobList();
        if(jobs!=null){

            for (AppendJob job : jobs) {
                OnePassLogger.i(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble("")+job.getJob());

                switch (job.getJob()){
                    case "p7Sign":
                        requestType = "p7Sign";
                        AdditionalCertInfoContext[] oldCerts = job.getCertInfo();
                        if (oldCerts != null && oldCerts.length > 0) {
                            AdditionalCertInfoContext certInfo = oldCerts[0];
                            issueType = certInfo.getIssueType();
                        }
                        OnePassLogger.d(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));
                        return;
                    case "issueCert":
                        requestType = "issueCert";
                        if(job.getIssueInfo()!=null) {
                            issueType = job.getIssueInfo().getIssueType();
                        }
                        OnePassLogger.d(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));
                        return;
                    case "revokeCert":
                        requestType = "revokeCert";
                        AdditionalCertInfoContext[] certInfos = job.getCertInfo();
                        if (certInfos != null && certInfos.length > 0) {
                            AdditionalCertInfoContext certInfo = certInfos[0];
                            issueType = certInfo.getIssueType();
                        }
                        OnePassLogger.d(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));
                        return;
                    case "updateCert":
                        requestType = "updateCert";
                        if(job.getIssueInfo()!=null) {
                            issueType = job.getIssueInfo().getIssueType();
                        }
                        OnePassLogger.d(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));
                        return;
                    case "bioTokenSelect":
                        requestType = "bioTokenSelect";
                        OnePassLogger.d(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));
                        return;
                }

            }
        }

        OnePassLogger.d(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));
    }

    /* package */ final String[] parseAuthenticationAssertion(String uafAssertion) {
        OnePassLogger.d(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));
        OnePassLogger.i(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));

        // Returns a two-element array holding the first assertion's text and its encoded part. It
        // returns null when parsing fails or the response has no assertion; only the first
        // assertion is read.
        String[] assertions = null;
        try {
            UAFMessage uafMsg = UAFMessage.fromJson(uafAssertion);
            String uafOp = uafMsg.getUafProtocolMessage();
            AuthenticationResponse authResponse = new AuthenticationResponse();
            authResponse.fromJson2(uafOp);
            // get(0) throws when the list is empty, and the catch below then leaves assertions as
            // null.
            AuthenticatorSignAssertion authenticatorSignAssertions = (AuthenticatorSignAssertion) authResponse.getAssertions().get(0);
            authenticatorSignAssertions.parseAssertion();
            assertions = new String[2];
            assertions[0] = authenticatorSignAssertions.getAuthAssertionText();
            assertions[1] = authenticatorSignAssertions.getEncodedAuthAssertionPart();
        } catch (Exception e) {
            OnePassLogger.e(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble("") + e.getMessage());
        }

        OnePassLogger.d(logTag, SignJobHandler.unscrambleString(""), CertificateUtil.unscramble(""));
        return assertions;
    }

    /**
     * Only has an effect for p7Sign requests, and must be set before startAuthentication to change
     * whether the request is held.
     */
    public void setPlainViewRequired(boolean plainViewRequired) {
        this.plainViewRequired = plainViewRequired;
    }


}
