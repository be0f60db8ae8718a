/*
 * Holds registration result data as plain fields: two strings and two arrays of entries from the
 * common struct package. It has no JSON method of its own, so any serialisation of it happens
 * outside this class.
 */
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

  /**
   * Stores the array reference as given; later changes to the caller's array are visible through
   * getAcceptedAaidList.
   */
  public void setAcceptedAaidList(AcceptedAaidInfo[] acceptedAaidList)
  {
    this.acceptedAaidList = acceptedAaidList;
  }

  public void setRegMsg(String regMsg)
  {
    this.regMsg = regMsg;
  }

  public void setRegYn(String regYn)
  {
    this.regYn = regYn;
  }

  public void setRegisteredList(RegisteredInfo[] registeredList)
  {
    this.registeredList = registeredList;
  }
}
