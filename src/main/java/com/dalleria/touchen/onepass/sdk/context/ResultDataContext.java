package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.common.context.struct.AcceptedAaidInfo;
import com.dalleria.common.context.struct.RegisteredInfo;

public class ResultDataContext implements RequestContext
{
  private AcceptedAaidInfo[] acceptedAaidList;
  private String regMsg;
  private String regYn;
  private RegisteredInfo[] registeredList;

  public AcceptedAaidInfo[] getAcceptedAaidList()
  {
    return this.acceptedAaidList;
  }

  public String getRegMsg()
  {
    return this.regMsg;
  }

  public String getRegYn()
  {
    return this.regYn;
  }

  public RegisteredInfo[] getRegisteredList()
  {
    return this.registeredList;
  }

  public void setAcceptedAaidList(AcceptedAaidInfo[] paramArrayOfAcceptedAaidInfo)
  {
    this.acceptedAaidList = paramArrayOfAcceptedAaidInfo;
  }

  public void setRegMsg(String paramString)
  {
    this.regMsg = paramString;
  }

  public void setRegYn(String paramString)
  {
    this.regYn = paramString;
  }

  public void setRegisteredList(RegisteredInfo[] paramArrayOfRegisteredInfo)
  {
    this.registeredList = paramArrayOfRegisteredInfo;
  }
}
