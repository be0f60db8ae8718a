/*
 * Holds a token deletion request and writes it out as JSON with the shared GsonHolder.GSON
 * instance. Unlike most request holders here, it exposes setCommand, so the command field can be
 * replaced after construction.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class RequestTokenDeleteContext implements RequestContext
{
  /**
   * Same literal as the command field's starting value and as getCommandTokendelete's result; the
   * three are independent copies.
   */
  public static final String COMMAND_TOKENDELETE = "deleteTokens";
  private String command = "deleteTokens";
  private String deviceMac;
  private String loginId;
  private String osKind;
  private String packageNm;
  private String sdkVersion;
  private String siteId;
  private String svcId;
  /**
   * Sent as given; this class does not check or format it.
   */
  private String tokenSN;
  private String verifyType;

  /**
   * Returns the literal, not an instance's command field, so it does not reflect a value given to
   * setCommand.
   */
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

  /**
   * Replaces the preset deleteTokens value; toJSON then writes whatever value was set here.
   */
  public void setCommand(String command)
  {
    this.command = command;
  }

  public void setDeviceMac(String deviceMac)
  {
    this.deviceMac = deviceMac;
  }

  public void setLoginId(String loginId)
  {
    this.loginId = loginId;
  }

  public void setOsKind(String osKind)
  {
    this.osKind = osKind;
  }

  public void setPackageNm(String packageNm)
  {
    this.packageNm = packageNm;
  }

  public void setSdkVersion(String sdkVersion)
  {
    this.sdkVersion = sdkVersion;
  }

  public void setSiteId(String siteId)
  {
    this.siteId = siteId;
  }

  public void setSvcId(String svcId)
  {
    this.svcId = svcId;
  }

  public void setTokenSN(String tokenSN)
  {
    this.tokenSN = tokenSN;
  }

  public void setVerifyType(String verifyType)
  {
    this.verifyType = verifyType;
  }

  public String toJSON()
  {
    return GsonHolder.GSON.toJson(this);
  }
}
