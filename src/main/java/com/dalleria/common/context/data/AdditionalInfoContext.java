/*
 * Collects request-side data field by field through setters, then turns it into JSON with the
 * shared GsonHolder.GSON, either as a string (toJSON) or as a tree (toJsonObject); fromJSON
 * rebuilds an instance. Gson maps each field name to a JSON key, so renaming a field changes what
 * the ASM receives. Nested objects and arrays, such as the certificate list, the issue info and
 * the multi-sign data, become nested JSON in the same pass.
 */
package com.dalleria.common.context.data;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;
import com.dalleria.touchen.onepass.sdk.context.MultiSignDataContext;
import com.google.gson.JsonElement;

/**
 * What the SDK hands the ASM besides the UAF message: the job, the transaction to sign and the
 * certificate data the job needs (kept in OPDataManager).
 */
public class AdditionalInfoContext {

    private String customChallenge;
    private String transaction;
    /**
     * Kept alongside transaction; nothing here makes the two exclusive, so both go into the JSON
     * when both are set.
     */
    private String[] transactionList;
    /**
     * The setter stores the caller's array itself, not a copy, so changing that array after the
     * call changes the JSON produced afterwards.
     */
    private MultiSignDataContext[] multiSignData;
    private String serviceAppId;
    private String serviceEventId;
    private String deviceId;
    private String trId;
    private String job;
    private String packageNm;
    private String serviceURL;
    private String jobType;
    private String serviceUserId;
    private String avlblTime;
    private String sitdId;
    private String svcId;
    private String userId;
    private String[] onScreen;
    private AdditionalCertInfoContext[] certInfoContext;
    /**
     * Serialized as one nested object; its own certInfo adds a further level of nesting.
     */
    private AdditionalIssueInfoContext issueInfoContext;

    public String getCustomChallenge() {
        return customChallenge;
    }

    public void setCustomChallenge(String customChallenge) {
        this.customChallenge = customChallenge;
    }

    /**
     * transaction has no getter; like the other setter-only fields (serviceAppId, job, serviceURL
     * and others), it is read back only through toJSON or toJsonObject.
     */
    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }

    public void setTransactionList(String[] transactionList) {
        this.transactionList = transactionList;
    }

    public MultiSignDataContext[] getMultiSignData() {
        return multiSignData;
    }

    public void setMultiSignData(MultiSignDataContext[] multiSignData) {
        this.multiSignData = multiSignData;
    }

    public void setServiceAppId(String serviceAppId) {
        this.serviceAppId = serviceAppId;
    }

    public void setServiceEventId(String serviceEventId) {
        this.serviceEventId = serviceEventId;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getTrId() {
        return trId;
    }

    public void setTrId(String trId) {
        this.trId = trId;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public void setPackageNm(String packageNm) {
        this.packageNm = packageNm;
    }

    public void setServiceURL(String serviceURL) {
        this.serviceURL = serviceURL;
    }

    public String getJobType() {
        return jobType;
    }

    public void setJobType(String jobType) {
        this.jobType = jobType;
    }

    public void setServiceUserId(String serviceUserId) {
        this.serviceUserId = serviceUserId;
    }

    public void setAvlblTime(String avlblTime) {
        this.avlblTime = avlblTime;
    }

    public String getSitdId() {
        return sitdId;
    }

    public void setSitdId(String sitdId) {
        this.sitdId = sitdId;
    }

    public String getSvcId() {
        return svcId;
    }

    public void setSvcId(String svcId) {
        this.svcId = svcId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String[] getOnScreen() {
        return onScreen;
    }

    /**
     * Same as the other array setters: the array is stored by reference, not copied.
     */
    public void setOnScreen(String[] onScreen) {
        this.onScreen = onScreen;
    }

    public AdditionalCertInfoContext[] getCertInfoContext() {
        return certInfoContext;
    }

    public void setCertInfoContext(AdditionalCertInfoContext[] certInfoContext) {
        this.certInfoContext = certInfoContext;
    }

    public AdditionalIssueInfoContext getIssueInfoContext() {
        return issueInfoContext;
    }

    public void setIssueInfoContext(AdditionalIssueInfoContext issueInfoContext) {
        this.issueInfoContext = issueInfoContext;
    }

    public String toJSON() {
        return GsonHolder.GSON.toJson(this);
    }

    /**
     * The tree form lets a caller place this object inside a larger JSON message without writing
     * and re-parsing a string.
     */
    public JsonElement toJsonObject() {
        return GsonHolder.GSON.toJsonTree(this);
    }

    /**
     * Malformed JSON throws Gson's unchecked JsonSyntaxException; fields whose keys are absent
     * from the JSON stay null.
     */
    public static AdditionalInfoContext fromJSON(String json) {
        return GsonHolder.GSON.fromJson(json, AdditionalInfoContext.class);
    }
}
