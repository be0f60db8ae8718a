/*
 * A Gson-bound record for one appended job in a larger job request. GsonHolder.GSON fills the
 * private fields from JSON, and plain getters and setters expose them. Array getters and setters
 * hand over the stored array reference itself, so changes made by a caller show up in this object.
 */
package com.dalleria.touchen.onepass.sdk.structs;

import com.dalleria.common.context.data.AdditionalCertInfoContext;
import com.dalleria.common.context.data.AdditionalIssueInfoContext;
import com.dalleria.touchen.onepass.sdk.context.MultiSignDataContext;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;
import com.dalleria.touchen.onepass.sdk.context.IdentityConfirmationContext;
import com.dalleria.touchen.onepass.sdk.context.InfoSecureChannelContext;

public class AppendJob implements SdkStructure {
    private AdditionalCertInfoContext[] certInfo;
    private IdentityConfirmationContext icInfo;
    private AdditionalIssueInfoContext issueInfo;
    private String job;
    private MultiSignDataContext[] multiSignData;
    private String order;
    private InfoSecureChannelContext secureChannel;
    private String transaction;
    private String[] transactionList;

    /**
     * Gson returns null for a null or empty input and throws JsonSyntaxException for malformed
     * JSON. Fields missing from the JSON stay null.
     */
    public static AppendJob fromJSON(String json) {
        return GsonHolder.GSON.fromJson(json, AppendJob.class);
    }

    /**
     * Returns the stored array itself, which may be null when the JSON had no such field.
     */
    public AdditionalCertInfoContext[] getCertInfo() {
        return this.certInfo;
    }

    public IdentityConfirmationContext getIcInfo() {
        return this.icInfo;
    }

    public AdditionalIssueInfoContext getIssueInfo() {
        return this.issueInfo;
    }

    public String getJob() {
        return this.job;
    }

    public MultiSignDataContext[] getMultiSignData() {
        return this.multiSignData;
    }

    public String getOrder() {
        return this.order;
    }

    public InfoSecureChannelContext getSecureChannel() {
        return this.secureChannel;
    }

    public String getTransaction() {
        return this.transaction;
    }

    public String[] getTransactionList() {
        return this.transactionList;
    }

    /**
     * Stores the caller's array reference directly, with no copy.
     */
    public void setCertInfo(AdditionalCertInfoContext[] certInfo) {
        this.certInfo = certInfo;
    }

    public void setIcInfo(IdentityConfirmationContext icInfo) {
        this.icInfo = icInfo;
    }

    public void setIssueInfo(AdditionalIssueInfoContext issueInfo) {
        this.issueInfo = issueInfo;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public void setMultiSignData(MultiSignDataContext[] multiSignData) {
        this.multiSignData = multiSignData;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    public void setSecureChannel(InfoSecureChannelContext secureChannel) {
        this.secureChannel = secureChannel;
    }

    public void setTransaction(String transaction) {
        this.transaction = transaction;
    }

    public void setTransactionList(String[] transactionList) {
        this.transactionList = transactionList;
    }
}
