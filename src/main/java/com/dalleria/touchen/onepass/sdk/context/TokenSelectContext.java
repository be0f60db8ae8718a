/*
 * Holds a token selection entry with a nonce and serialises it through the shared GsonHolder.GSON
 * instance, as a single JSON object from toJSON, a one-element JSON array from toJSONArray, or a
 * Gson tree from getObject. command and secureChannelVersion keep their starting values,
 * tokenSelect and 1, for the life of the object.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.google.gson.JsonArray;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class TokenSelectContext implements RequestContext
{
  private String command = "tokenSelect";
  private String devicePuk;
  private String nonce;
  private String packageNm;
  private String secureChannelVersion = "1";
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

  public String getNonce()
  {
    return this.nonce;
  }

  public Object getObject()
  {
    // Returns a Gson tree typed as Object, so callers must cast it to use it as JSON.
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

  public void setDevicePuk(String devicePuk)
  {
    this.devicePuk = devicePuk;
  }

  /**
   * Stored as given; this class neither generates nor checks the nonce.
   */
  public void setNonce(String nonce)
  {
    this.nonce = nonce;
  }

  public void setPackageNm(String packageNm)
  {
    this.packageNm = packageNm;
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
    // Wraps the single tree in a new array on each call, giving text of the form [ {...} ].
    JsonArray jsonArray = new JsonArray();
    jsonArray.add(GsonHolder.GSON.toJsonTree(this));
    return jsonArray.toString();
  }

  // The command is fixed; the given value is ignored.
  public void setCommand(String command)
  {
  }

  // The secure channel version is fixed; the given value is ignored.
  public void setSecureChannelVersion(String secureChannelVersion)
  {
  }
}
