/*
 * Holds a token save entry with tokenSN, secureToken, devicePuk and packageNm, and serialises it
 * with the shared GsonHolder.GSON instance. toJSON gives a single JSON object, while toJSONArray
 * gives the same object wrapped as the sole element of a JSON array; getObject returns the tree
 * form without converting it to text.
 */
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

  /**
   * Lets the caller replace the preset tokenSave command before serialising.
   */
  public void setCommand(String command)
  {
    this.command = command;
  }

  public void setDevicePuk(String devicePuk)
  {
    this.devicePuk = devicePuk;
  }

  public void setPackageNm(String packageNm)
  {
    this.packageNm = packageNm;
  }

  public void setSecureChannelVersion(String secureChannelVersion)
  {
    this.secureChannelVersion = secureChannelVersion;
  }

  public void setSecureToken(String secureToken)
  {
    this.secureToken = secureToken;
  }

  public void setTokenSN(String tokenSN)
  {
    this.tokenSN = tokenSN;
  }

  public String toJSON()
  {
    return GsonHolder.GSON.toJson(this);
  }

  public String toJSONArray()
  {
    // Builds a one-element array, so the result has the form [ {...} ] with the object's fields
    // inside the braces.
    JsonArray jsonArray = new JsonArray();
    jsonArray.add(GsonHolder.GSON.toJsonTree(this));
    return jsonArray.toString();
  }
}
