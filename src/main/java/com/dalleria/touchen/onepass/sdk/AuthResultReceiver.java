/*
 * Passes on the result of an authentication step for an AuthenticationSession. On code 1200 it
 * sends the session's pending request body to the UAF request URL with the session's HTTP
 * callback. Any other code is reported through notifyError.
 */
package com.dalleria.touchen.onepass.sdk;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.dalleria.common.http.RaonHttpRequest;
import com.dalleria.touchen.onepass.sdk.datastore.ServerConfig;

/**
 * 인증요청 결과 처리.
 * 성공하면 대기 중인 요청을 서버로 전송하고, 실패하면 에러를 전달한다.
 */
class AuthResultReceiver extends ResultReceiver {

	final AuthenticationSession authHost;

	AuthResultReceiver(AuthenticationSession authHost, Handler handler) {
		super(handler);
		this.authHost = authHost;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle extraData) {
		super.onReceiveResult(resultCode, extraData);
		// A missing RESULT key yields 3, which is not 1200, so it takes the error path.
		int maftResultCode = extraData.getInt("RESULT", 3);
		String resultMsg = extraData.getString("resultMsg");
		if(maftResultCode == 1200) {
			RaonHttpRequest.response(authHost.context, ServerConfig.getUafRequestUrl(),
					1, authHost.pendingRequestBody, authHost.httpCallback);
		} else {
			authHost.notifyError(maftResultCode, resultMsg);
		}
		// The body is cleared on both paths, so each stored body is sent at most once.
		authHost.pendingRequestBody = null;
	}
}
