package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class RequestTokenSaveContext implements RequestContext
{
  public static final String COMMAND_TOKENSAVE = "requestTokenUpdate";
  private String bizReqType = "app";
  private String command = "requestTokenUpdate";
  private String deviceMac;
  private String loginId;
  private String osKind;
  private OwnerInfoContext ownerInfo;
  private String packageNms;
  private String sdkVersion;
  private String siteId;
  private String svcId;
  private String svcTrId;
  private String verifyType;

  public String getBizReqType()
  {
    return this.bizReqType;
  }

  public String getCommand()
  {
    return this.command;
  }

  public String getDeviceMac()
  {
    return this.deviceMac;
  }

  public String getLoginId()
  {
    return this.loginId;
  }

  public String getOsKind()
  {
    return this.osKind;
  }

  public OwnerInfoContext getOwnerInfo()
  {
    return this.ownerInfo;
  }

  public String getPackageNms()
  {
    return this.packageNms;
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

  public String getVerifyType()
  {
    return this.verifyType;
  }

  public void setDeviceMac(String paramString)
  {
    this.deviceMac = paramString;
  }

  public void setLoginId(String paramString)
  {
    this.loginId = paramString;
  }

  public void setOsKind(String paramString)
  {
    this.osKind = paramString;
  }

  public void setOwnerInfo(OwnerInfoContext paramOwnerInfoContext)
  {
    this.ownerInfo = paramOwnerInfoContext;
  }

  public void setPackageNms(String paramString)
  {
    this.packageNms = paramString;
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

  public void setVerifyType(String paramString)
  {
    this.verifyType = paramString;
  }

  public String toJSON()
  {
    return GsonHolder.GSON.toJson(this);
  }
}
