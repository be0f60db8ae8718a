/*
 * Holds a certificate update request and serialises it to JSON through the shared GsonHolder.GSON
 * instance. It carries the same identifying fields as the revocation request holder but no
 * ownerInfo. The caller sets the fields and then calls toJSON; command has no setter and stays
 * requestUpdateCert.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class RequestUpdateCert implements RequestContext
{
  /**
   * Duplicates the command field's literal, so both must change together.
   */
  public static final String COMMAND_UPDATECERT = "requestUpdateCert";
  private String appId;
  /**
   * Defaults to app; setBizReqType may replace it.
   */
  private String bizReqType = "app";
  private String command = "requestUpdateCert";
  private String deviceId;
  private String issueType;
  private String loginId;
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
    // Builds JSON from the fields present at call time, keyed by field name.
    return GsonHolder.GSON.toJson(this);
  }
}
