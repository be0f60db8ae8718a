/*
 * Carries the fields of a signing request and serialises them to JSON through the shared
 * GsonHolder.GSON instance. The caller sets the fields it needs and then calls toJSON; the output
 * is built from the fields, not from the getters, so renaming a field changes its JSON key.
 * Signing input can be held in three shapes, a single tranData string, a tranDataList array and a
 * multiSignData array, and each is stored and returned exactly as passed to its setter.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class RequestSignContext implements RequestContext
{
  public static final String COMMAND_SIGN = "";
  private String appId;
  /**
   * Starts as app; setBizReqType overrides it.
   */
  private String bizReqType = "app";
  private String command = "";
  private String deviceId;
  private String issueType;
  private String loginId;
  /**
   * The array is stored by reference, so changes the caller makes to it after setMultiSignData
   * still show up in the JSON.
   */
  private MultiSignDataContext[] multiSignData;
  private OwnerInfoContext ownerInfo;
  private String signReqDt;
  /**
   * Kept as a plain string; this class applies no date format to it.
   */
  private String siteId;
  private String svcId;
  private String svcTrId;
  private String tranData;
  /**
   * Held by reference like multiSignData; toJSON writes it as a JSON array of strings.
   */
  private String[] tranDataList;
  private String tranHash;
  private String transType;
  private String verifyType;

  public String getAppId()
  {
    return this.appId;
  }

  public String getBizReqType()
  {
    return this.bizReqType;
  }

  public String getCommand()
  {
    return this.command;
  }

  public String getDeviceId()
  {
    return this.deviceId;
  }

  public String getIssueType()
  {
    return this.issueType;
  }

  public String getLoginId()
  {
    return this.loginId;
  }

  public MultiSignDataContext[] getMultiSignData()
  {
    return this.multiSignData;
  }

  public OwnerInfoContext getOwnerInfo()
  {
    return this.ownerInfo;
  }

  public String getSignReqDt()
  {
    return this.signReqDt;
  }

  public String getSiteId()
  {
    return this.siteId;
  }

  public String getSvcId()
  {
    return this.svcId;
  }

  public String getSvcTrId()
  {
    return this.svcTrId;
  }

  public String getTranData()
  {
    return this.tranData;
  }

  public String[] getTranDataList()
  {
    return this.tranDataList;
  }

  public String getTranHash()
  {
    return this.tranHash;
  }

  public String getTransType()
  {
    return this.transType;
  }

  public String getVerifyType()
  {
    return this.verifyType;
  }

  public void setAppId(String appId)
  {
    this.appId = appId;
  }

  public void setBizReqType(String bizReqType)
  {
    this.bizReqType = bizReqType;
  }

  public void setDeviceId(String deviceId)
  {
    this.deviceId = deviceId;
  }

  public void setIssueType(String issueType)
  {
    this.issueType = issueType;
  }

  public void setLoginId(String loginId)
  {
    this.loginId = loginId;
  }

  public void setMultiSignData(MultiSignDataContext[] multiSignData)
  {
    this.multiSignData = multiSignData;
  }

  public void setOwnerInfo(OwnerInfoContext ownerInfo)
  {
    this.ownerInfo = ownerInfo;
  }

  public void setSignReqDt(String signReqDt)
  {
    this.signReqDt = signReqDt;
  }

  public void setSiteId(String siteId)
  {
    this.siteId = siteId;
  }

  public void setSvcId(String svcId)
  {
    this.svcId = svcId;
  }

  public void setSvcTrId(String svcTrId)
  {
    this.svcTrId = svcTrId;
  }

  public void setTranData(String tranData)
  {
    this.tranData = tranData;
  }

  public void setTranDataList(String[] tranDataList)
  {
    this.tranDataList = tranDataList;
  }

  public void setTranHash(String tranHash)
  {
    this.tranHash = tranHash;
  }

  public void setTransType(String transType)
  {
    this.transType = transType;
  }

  public void setVerifyType(String verifyType)
  {
    this.verifyType = verifyType;
  }

  public String toJSON()
  {
    // Serialises the fields as they are at call time, so every setter that should count must run
    // before it.
    return GsonHolder.GSON.toJson(this);
  }
}
