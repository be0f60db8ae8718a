package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class RequestRevokeContext implements RequestContext
{
  public static final String COMMAND_REVOKE = "requestRevokeCert";
  private String appId;
  private String bizReqType = "app";
  private String command = "requestRevokeCert";
  private String deviceId;
  private String issueType;
  private String loginId;
  private OwnerInfoContext ownerInfo;
  private String siteId;
  private String svcId;
  private String svcTrId;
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

  public OwnerInfoContext getOwnerInfo()
  {
    return this.ownerInfo;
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

  public void setOwnerInfo(OwnerInfoContext paramOwnerInfoContext)
  {
    this.ownerInfo = paramOwnerInfoContext;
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

  public void setVerifyType(String paramString)
  {
    this.verifyType = paramString;
  }

  public String toJSON()
  {
    return GsonHolder.GSON.toJson(this);
  }
}
