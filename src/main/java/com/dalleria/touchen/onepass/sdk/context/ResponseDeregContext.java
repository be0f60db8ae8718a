/*
 * Holds a deregistration result response with a fixed command, a result code, a transaction id and
 * an spass block, and serialises it via the shared GsonHolder.GSON instance.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class ResponseDeregContext implements RequestContext
{
  private String command = "delResultResp";
  private String resultCode;
  /**
   * Package-private, so classes in this package can set it directly as well as through setSpass.
   */
  AdditionalSPassResponseContext spass;
  private String trId;

  public String getCommand()
  {
    return this.command;
  }

  public String getResultCode()
  {
    return this.resultCode;
  }

  public AdditionalSPassResponseContext getSpass()
  {
    return this.spass;
  }

  public String getTrId()
  {
    return this.trId;
  }

  public void setResultCode(String resultCode)
  {
    this.resultCode = resultCode;
  }

  public void setSpass(AdditionalSPassResponseContext spass)
  {
    this.spass = spass;
  }

  public void setTrId(String trId)
  {
    this.trId = trId;
  }

  public String toJSON()
  {
    return GsonHolder.GSON.toJson(this);
  }
}
