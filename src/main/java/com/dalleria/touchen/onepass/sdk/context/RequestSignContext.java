package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class RequestSignContext implements RequestContext
{
  public static final String COMMAND_SIGN = "";
  private String appId;
  private String bizReqType = "app";
  private String command = "";
  private String deviceId;
  private String issueType;
  private String loginId;
  private MultiSignDataContext[] multiSignData;
  private OwnerInfoContext ownerInfo;
  private String signReqDt;
  private String siteId;
  private String svcId;
  private String svcTrId;
  private String tranData;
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

  public void setAppId(String paramString)
  {
    this.appId = paramString;
  }

  public void setBizReqType(String paramString)
  {
    this.bizReqType = paramString;
  }

  public void setDeviceId(String paramString)
  {
    this.deviceId = paramString;
  }

  public void setIssueType(String paramString)
  {
    this.issueType = paramString;
  }

  public void setLoginId(String paramString)
  {
    this.loginId = paramString;
  }

  public void setMultiSignData(MultiSignDataContext[] paramArrayOfMultiSignDataContext)
  {
    this.multiSignData = paramArrayOfMultiSignDataContext;
  }

  public void setOwnerInfo(OwnerInfoContext paramOwnerInfoContext)
  {
    this.ownerInfo = paramOwnerInfoContext;
  }

  public void setSignReqDt(String paramString)
  {
    this.signReqDt = paramString;
  }

  public void setSiteId(String paramString)
  {
    this.siteId = paramString;
  }

  public void setSvcId(String paramString)
  {
    this.svcId = paramString;
  }

  public void setSvcTrId(String paramString)
  {
    this.svcTrId = paramString;
  }

  public void setTranData(String paramString)
  {
    this.tranData = paramString;
  }

  public void setTranDataList(String[] paramArrayOfString)
  {
    this.tranDataList = paramArrayOfString;
  }

  public void setTranHash(String paramString)
  {
    this.tranHash = paramString;
  }

  public void setTransType(String paramString)
  {
    this.transType = paramString;
  }

  public void setVerifyType(String paramString)
  {
    this.verifyType = paramString;
  }

  public String toJSON()
  {
    return GsonHolder.GSON.toJson(this);
  }
}
