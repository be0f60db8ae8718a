/*
 * Builds the JSON body of an initial check request by hand with org.json rather than Gson. It
 * reads the device id from OPDataManager through the Android Context passed to the constructor.
 * The key names are produced by calls to SignJobHandler and AttestationCertificateChain rather
 * than written as literals.
 */
package com.dalleria.touchen.onepass.sdk.context;

import android.content.Context;

import com.priretec.fido.uaf.protocol.AttestationCertificateChain;
import com.dalleria.touchen.onepass.sdk.datastore.OPDataManager;
import com.dalleria.touchen.onepass.sdk.SignJobHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class InitialCheckContext implements RequestContext {

	private Context mContext;
	private String deviceImei;
	private String hpNum;
	private String installversion;
	private String oskind;
	private String pushId;
	private String command = "";
	
	public InitialCheckContext(Context context) {
		this.mContext = context;
	}

	public void setHpNum(String hpNum) {
		this.hpNum = hpNum;
	}

	public void setInstallversion(String installversion) {
		this.installversion = installversion;
	}

	public void setOskind(String oskind) {
		this.oskind = oskind;
	}
	
	public void setPushId(String pushId) {
		this.pushId = pushId;
	}
	
    /**
     * The first two entries are always written, and the second holds the device id. oskind and
     * installversion are added only when they are non-null. A JSONException makes the method
     * return an empty string instead of JSON, so callers should treat an empty result as a
     * failure.
     */
    public String toJSON() {
		try {
			JSONObject json = new JSONObject();
			json.put(SignJobHandler.unscrambleString(""), "");
			json.put(AttestationCertificateChain.unmaskString(""), OPDataManager.getDeviceId(mContext));

			if (oskind != null)  
				json.put(SignJobHandler.unscrambleString(""), oskind);
			if (installversion != null)
				json.put(AttestationCertificateChain.unmaskString(""), installversion);
			return json.toString();
		} catch (JSONException e) {
			return "";
		}
	}
}
