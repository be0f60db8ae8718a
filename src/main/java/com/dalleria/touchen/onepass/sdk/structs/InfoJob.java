/*
 * A Gson-bound description of a main job, plus helpers that fill appendJobList and multiSignData
 * from org.json arrays of objects. fromJSON builds the whole object from one JSON string. The two
 * array setters parse each element's JSON text through AppendJob.fromJSON or
 * MultiSignDataContext.fromJSON. Each method brackets its work with debug log lines.
 */
package com.dalleria.touchen.onepass.sdk.structs;

import com.priretec.fido.uaf.application.DiscoveryData;
import com.priretec.fido.uaf.auth.crypto.SignatureVerifier;
import com.google.gson.JsonSyntaxException;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;
import com.dalleria.touchen.onepass.sdk.context.MultiSignDataContext;

import org.json.JSONArray;
import org.json.JSONException;

public class InfoJob implements SdkStructure {
    private static final String CLASS_NAME = "InfoJob";
    private AppendJob[] appendJobList;
    private String fidoClientType;
    private String issueType;
    private String job;
    private String mainJob;
    private MultiSignDataContext[] multiSignData;
    private byte[] signReqDt;
    private String transType;
    private String transaction;
    private String[] transactionList;

    public InfoJob() {
        OnePassLogger.d(CLASS_NAME, "InfoJob", SignatureVerifier.decode(""));
        this.job = null;
        this.appendJobList = null;
        this.fidoClientType = null;
        this.transaction = null;
        OnePassLogger.d(CLASS_NAME, "InfoJob", DiscoveryData.decode(""));
    }

    /**
     * The raw JSON is appended to an info-level log entry. A JsonSyntaxException is rethrown as a
     * plain Exception that keeps only its message, so callers cannot catch the Gson type. Null or
     * empty input yields null instead of an exception.
     */
    public static InfoJob fromJSON(String json) throws Exception {
        OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""), DiscoveryData.decode(""));
        OnePassLogger.i(CLASS_NAME, SignatureVerifier.decode(""), DiscoveryData.decode("") + json);
        try {
            InfoJob infoJob = GsonHolder.GSON.fromJson(json, InfoJob.class);
            OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""), DiscoveryData.decode(""));
            return infoJob;
        } catch (JsonSyntaxException e) {
            OnePassLogger.e(CLASS_NAME, SignatureVerifier.decode(""), DiscoveryData.decode("") + e.getMessage());
            OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""), DiscoveryData.decode(""));
            throw new Exception(e.getMessage());
        }
    }

    public AppendJob[] getAppendJobList() {
        return this.appendJobList;
    }

    public String getFidoClientType() {
        return this.fidoClientType;
    }

    public String getIssueType() {
        return this.issueType;
    }

    public String getJob() {
        return this.job;
    }

    public String getMainJob() {
        return this.mainJob;
    }

    public MultiSignDataContext[] getMultiSignData() {
        return this.multiSignData;
    }

    public byte[] getSignReqDt() {
        return this.signReqDt;
    }

    public String getTransType() {
        return this.transType;
    }

    public String getTransaction() {
        return this.transaction;
    }

    public String[] getTransactionList() {
        return this.transactionList;
    }

    /**
     * Returns the number of jobs parsed, or 0 when a JSONException occurs. The field is replaced
     * by a new array of full length before the loop, so a failure leaves it partly filled. For
     * example, with three elements where index 1 is not an object, the list becomes [job0, null,
     * null] and the method returns 0. A null array, or a JsonSyntaxException thrown from
     * AppendJob.fromJSON, is not caught here.
     */
    public int setAppendJobList(JSONArray array) {
        OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""), DiscoveryData.decode(""));
        int i = 0;
        this.appendJobList = null;
        try {
            int length = array.length();
            this.appendJobList = new AppendJob[length];
            OnePassLogger.i(CLASS_NAME, SignatureVerifier.decode(""), DiscoveryData.decode("") + length);
            int index = 0;
            while (index < length) {
                AppendJob appendJob = new AppendJob();
                appendJob = AppendJob.fromJSON(array.getJSONObject(index).toString());
                this.appendJobList[index] = appendJob;
                index++;
            }
            i = length;
        } catch (JSONException e) {
            OnePassLogger.e(CLASS_NAME, SignatureVerifier.decode(""), DiscoveryData.decode("") + e.getMessage());
        }
        OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""), DiscoveryData.decode(""));
        return i;
    }

    public void setFidoClientType(String fidoClientType) {
        this.fidoClientType = fidoClientType;
    }

    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public void setMainJob(String mainJob) {
        this.mainJob = mainJob;
    }

    public void setMultiSignData(MultiSignDataContext[] multiSignData) {
        this.multiSignData = multiSignData;
    }

    /**
     * Every exception is only logged, never rethrown. An empty array logs an error and keeps the
     * previous multiSignData. A failure partway through leaves a new, partly filled array in place
     * of the old one.
     */
    public void setMultiSignDataFromJSON(String json) {
        OnePassLogger.d(CLASS_NAME, SignatureVerifier.decode(""), DiscoveryData.decode(""));
        try {
            JSONArray array = new JSONArray(json);
            int length = array.length();
            if (length > 0) {
                this.multiSignData = new MultiSignDataContext[length];
                for (int i = 0; i < length; i++) {
                    this.multiSignData[i] = MultiSignDataContext.fromJSON(array.getJSONObject(i).toString());
                }
                return;
            }
            OnePassLogger.e(CLASS_NAME, SignatureVerifier.decode(""), DiscoveryData.decode(""));
        } catch (Exception e) {
            OnePassLogger.e(CLASS_NAME, SignatureVerifier.decode(""), DiscoveryData.decode("") + e);
        }
    }

    public void setSignReqDt(byte[] signReqDt) {
        this.signReqDt = signReqDt;
    }

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }

    public void setTransactionList(String[] transactionList) {
        this.transactionList = transactionList;
    }
}
