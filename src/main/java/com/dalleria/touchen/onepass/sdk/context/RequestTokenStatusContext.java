/*
 * Holds a token status check request and serialises it to JSON via the shared GsonHolder.GSON
 * instance. Every field, including command and bizReqType, has a setter, so a caller can override
 * the preset checkTokenStatus and app values before calling toJSON.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class RequestTokenStatusContext implements RequestContext
{
  /**
   * Only the command field's starting value; after setCommand the instance value may differ from
   * this constant.
   */
  public static final String COMMAND_TOKENSTATUS = "checkTokenStatus";
  private String bizReqType = "app";
  private String command = "checkTokenStatus";
  /**
   * Named deviceId here, while the token delete and save holders carry deviceMac instead; the JSON
   * key follows the field name.
   */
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

  public void setBizReqType(String bizReqType)
  {
    this.bizReqType = bizReqType;
  }

  /**
   * Overrides the preset command; toJSON writes the new value, while COMMAND_TOKENSTATUS stays
   * unchanged.
   */
  public void setCommand(String command)
  {
    this.command = command;
  }

  public void setDeviceId(String deviceId)
  {
    this.deviceId = deviceId;
  }

  public void setLoginId(String loginId)
  {
    this.loginId = loginId;
  }

  public void setOsKind(String osKind)
  {
    this.osKind = osKind;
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

  public void setSvcTrId(String svcTrId)
  {
    this.svcTrId = svcTrId;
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
    // Reads the fields at call time, so setters called afterwards do not affect a string already
    // returned.
    return GsonHolder.GSON.toJson(this);
  }
}
