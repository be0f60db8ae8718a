/*
 * Turns a server reply message into a single result for SignJobHandler.sendResult. A failed
 * transfer passes on ERRORCODE and ERRORMSG, while a successful one parses DATA as JSON. A
 * resultCode of "000" stores the token and the optional sessionKey on the SignJobHandler and maps
 * to 1200. Any other resultCode is passed on as a number.
 */
package com.dalleria.touchen.onepass.sdk;

import android.os.Message;

import com.dalleria.common.OPHandler;
import com.dalleria.touchen.onepass.sdk.tokenmanager.AesCrypter;

import org.json.JSONObject;

class RegistrationResponseHandler extends OPHandler {

	final SignJobHandler responseState;

	RegistrationResponseHandler(SignJobHandler responseState) {
		super();
		this.responseState = responseState;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		boolean result = msg.getData().getBoolean("RESULT");
		String msgType = msg.getData().getString(AesCrypter.unscramble(""));
		String responseMsg = msg.getData().getString("DATA");
		int msgCode = 0;
		String msgText = "";
		if(!result) {
			msgCode = msg.getData().getInt("ERRORCODE");
			msgText = msg.getData().getString("ERRORMSG");
		} else {
			try {
				JSONObject resultObj = new JSONObject(responseMsg);
				String resultCode = resultObj.getString("resultCode");
				msgText = resultObj.getString("resultMsg");
				if("000".equals(resultCode)) {
					responseState.jsonWebToken = msg.getData().getString("");
					JSONObject resultData = (resultObj.has("resultData"))? resultObj.getJSONObject("resultData") : null;
					if(resultData != null) {
						responseState.sessionKey = resultData.getString("sessionKey");
					}
					msgCode = 1200;
				} else {
					msgCode = Integer.valueOf(resultCode);
				}
			} catch (Exception e) {
				msgCode = 6039;
				msgText = e.getMessage();
			}
		}
		responseState.sendResult(msgCode, msgText);
	}
}
