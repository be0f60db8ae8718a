package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class RequestTokenStatusContext implements RequestContext
{
  public static final String COMMAND_TOKENSTATUS = "checkTokenStatus";
  private String bizReqType = "app";
  private String command = "checkTokenStatus";
  private String deviceId;
  private String loginId;
  private String osKind;
  private String sdkVersion;
  private String siteId;
  private String svcId;
  private String svcTrId;
  private String tokenSN;
  private String verifyType;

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

  public String getLoginId()
  {
    return this.loginId;
  }

  public String getOsKind()
  {
    return this.osKind;
  }

  public String getSdkVersion()
  {
    return this.sdkVersion;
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

  public String getTokenSN()
  {
    return this.tokenSN;
  }

  public String getVerifyType()
  {
    return this.verifyType;
  }

  public void setBizReqType(String paramString)
  {
    this.bizReqType = paramString;
  }

  public void setCommand(String paramString)
  {
    this.command = paramString;
  }

  public void setDeviceId(String paramString)
  {
    this.deviceId = paramString;
  }

  public void setLoginId(String paramString)
  {
    this.loginId = paramString;
  }

  public void setOsKind(String paramString)
  {
    this.osKind = paramString;
  }

  public void setSdkVersion(String paramString)
  {
    this.sdkVersion = paramString;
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

  public void setTokenSN(String paramString)
  {
    this.tokenSN = paramString;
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
