/*
 * Carries only the fixed revokeCert command and offers it either as a JSON string or as a Gson
 * tree.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class RevokeCertContext implements RequestContext
{
  private String command = "revokeCert";

  public String getCommand()
  {
    return this.command;
  }

  public Object getObject()
  {
    return GsonHolder.GSON.toJsonTree(this);
  }

  public String toJSON()
  {
    return GsonHolder.GSON.toJson(this);
  }
}
