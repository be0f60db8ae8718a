package com.dalleria.touchen.onepass.sdk.context;

import com.google.gson.JsonArray;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class TokenSaveContext implements RequestContext
{
  private String command = "tokenSave";
  private String devicePuk;
  private String packageNm;
  private String secureChannelVersion;
  private String secureToken;
  private String tokenSN;

  public String getCommand()
  {
    return this.command;
  }

  public String getDevicePuk()
  {
    return this.devicePuk;
  }

  public Object getObject()
  {
    return GsonHolder.GSON.toJsonTree(this);
  }

  public String getPackageNm()
  {
    return this.packageNm;
  }

  public String getSecureChannelVersion()
  {
    return this.secureChannelVersion;
  }

  public String getSecureToken()
  {
    return this.secureToken;
  }

  public String getTokenSN()
  {
    return this.tokenSN;
  }

  public void setCommand(String paramString)
  {
    this.command = paramString;
  }

  public void setDevicePuk(String paramString)
  {
    this.devicePuk = paramString;
  }

  public void setPackageNm(String paramString)
  {
    this.packageNm = paramString;
  }

  public void setSecureChannelVersion(String paramString)
  {
    this.secureChannelVersion = paramString;
  }

  public void setSecureToken(String paramString)
  {
    this.secureToken = paramString;
  }

  public void setTokenSN(String paramString)
  {
    this.tokenSN = paramString;
  }

  public String toJSON()
  {
    return GsonHolder.GSON.toJson(this);
  }

  public String toJSONArray()
  {
    JsonArray localJsonArray = new JsonArray();
    localJsonArray.add(GsonHolder.GSON.toJsonTree(this));
    return localJsonArray.toString();
  }
}
