/*
 * Holds a token selection request and serialises it to JSON through the shared GsonHolder.GSON
 * instance. It has the same set of fields as the token update request holder and differs from it
 * in the command value. Callers fill the fields through the setters and then call toJSON.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class RequestTokenSelectContext implements RequestContext
{
  /**
   * Equal to the command field's starting value and to what getCommand returns; all three are
   * separate literals.
   */
  public static final String COMMAND_TOKENSELECT = "requestTokenSelect";
  private String bizReqType = "app";
  private String command = "requestTokenSelect";
  private String deviceMac;
  private String loginId;
  private String osKind;
  private OwnerInfoContext ownerInfo;
  /**
   * Held as one string; this class does not split or join it.
   */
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

  /**
   * Returns a literal rather than the command field; toJSON reads the field, so the two match only
   * while the field keeps its starting value, which no setter here can change.
   */
  public String getCommand()
  {
    return "requestTokenSelect";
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

  public void setOwnerInfo(OwnerInfoContext ownerInfo)
  {
    this.ownerInfo = ownerInfo;
  }

  public void setPackageNms(String packageNms)
  {
    this.packageNms = packageNms;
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

  public void setVerifyType(String verifyType)
  {
    this.verifyType = verifyType;
  }

  public String toJSON()
  {
    return GsonHolder.GSON.toJson(this);
  }
}
