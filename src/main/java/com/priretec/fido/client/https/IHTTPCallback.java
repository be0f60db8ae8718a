/*
 * Callback for an HTTP request: success gets the response, error gets the code and data.
 */
package com.priretec.fido.client.https;

public interface IHTTPCallback {
	
	void onSuccess(String response);
	void onError(int responseCode, String data);
}
