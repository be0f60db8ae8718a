/*
 * Gathers device details at construction for a simple certification request and exposes them as
 * JSON. The constructor reads the device id, phone number, model and carrier name from the Android
 * context via DeviceInfo2, and the caller later supplies the transaction id through setTrId.
 * Output comes either as a string from toJSON or as a Gson tree from getObject.
 */
package com.dalleria.touchen.onepass.sdk.context;

import android.content.Context;

import com.priretec.fido.client.asm.protocol.StatusCode;
import com.priretec.fido.uaf.application.Authenticator;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.common.DeviceInfo2;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class SimpleAuthContext implements RequestContext
{
  private static final String CLASS_NAME = "SimpleAuthContext";
  private String command = "simpleCert";
  private String deviceImei;
  private String deviceImsi;
  private String hpNum;
  private String model;
  /**
   * Preset to 1; no setter changes it.
   */
  private String osKind = "1";
  private String teleType;
  private String trId;
  private String uiccid;

  public SimpleAuthContext(Context context)
  {
    OnePassLogger.d("SimpleAuthContext", "SimpleAuthContext", Authenticator.decodeString(""));
    DeviceInfo2 deviceInfo = new DeviceInfo2(context);
    // Uses the static DeviceInfo2 call with the context, while the other values come from the
    // instance built just above.
    this.deviceImei = DeviceInfo2.getDeviceId(context);
    this.hpNum = deviceInfo.getPhoneNumber();
    this.model = deviceInfo.getModel();
    this.teleType = deviceInfo.getCarrierName();
    OnePassLogger.d("SimpleAuthContext", "SimpleAuthContext", StatusCode.decodeString(""));
  }

  public String getCommand()
  {
    return this.command;
  }

  public String getDeviceImei()
  {
    return this.deviceImei;
  }

  public String getDeviceImsi()
  {
    return this.deviceImsi;
  }

  public String getHpNum()
  {
    return this.hpNum;
  }

  public String getModel()
  {
    return this.model;
  }

  public Object getObject()
  {
    return GsonHolder.GSON.toJsonTree(this);
  }

  public String getOsKind()
  {
    return this.osKind;
  }

  public String getTeleType()
  {
    return this.teleType;
  }

  public String getTrId()
  {
    return this.trId;
  }

  public String getUiccid()
  {
    return this.uiccid;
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
