package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class RequestTokenDeleteContext implements RequestContext
{
  public static final String COMMAND_TOKENDELETE = "deleteTokens";
  private String command = "deleteTokens";
  private String deviceMac;
  private String loginId;
  private String osKind;
  private String packageNm;
  private String sdkVersion;
  private String siteId;
  private String svcId;
  private String tokenSN;
  private String verifyType;

  public static String getCommandTokendelete()
  {
    return "deleteTokens";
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

  public String getPackageNm()
  {
    return this.packageNm;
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

  public String getTokenSN()
  {
    return this.tokenSN;
  }

  public String getVerifyType()
  {
    return this.verifyType;
  }

  public void setCommand(String paramString)
  {
    this.command = paramString;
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

  public void setPackageNm(String paramString)
  {
    this.packageNm = paramString;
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
