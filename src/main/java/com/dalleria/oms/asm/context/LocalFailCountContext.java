/*
 * Builds a FailAuthContext from the request's additional information plus the calling package
 * name. It posts it through the HTTP helper to the device business URL and relays the outcome. The
 * answer arrives on a main-looper Handler. That Handler copies three values into a fresh Bundle
 * and sends it to the caller's handler: the same command name that was sent, the returned data and
 * the success flag.
 */
package com.dalleria.oms.asm.context;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalleria.common.OPHandler;
import com.dalleria.common.http.RaonHttpRequest;
import com.dalleria.touchen.onepass.sdk.datastore.ServerConfig;

/**
 * Reports a wrong PIN to the server that keeps the count of wrong tries ("reportLocalAuthFail",
 * a FailAuthContext JSON) and hands the server's answer (the method, its data and whether it
 * succeeded) to the PIN screen's handler.
 */
public class LocalFailCountContext {

    // Hidden-string readers: the decoder is not in the sources, so the argument comes back unchanged.

    public static String decode(String s) {
        return s;
    }

    public static String decodeString(String s) {
        return s;
    }

    public static String decodeText(String s) {
        return s;
    }

    public void sendToServerFailAuth(Context context, Bundle addInfo, final OPHandler resultHandler) {
        final FailAuthContext failAuth = new FailAuthContext();
        // Without addInfo the report carries only the package name. A key missing from the Bundle
        // reads as null and is set as null.
        if (addInfo != null) {
            failAuth.setAaid(addInfo.getString("aaid"));
            failAuth.setTrId(addInfo.getString("transaction_id"));
            failAuth.setDeviceMac(addInfo.getString("device_id"));
        }
        failAuth.setPackageNm(context.getPackageName());
        // The anonymous Handler captures failAuth and resultHandler, so the answer names exactly
        // the command this call sent.
        Handler answer = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                Bundle data = msg.getData();
                Bundle result = new Bundle();
                result.putString(decode(""), failAuth.getCommand());
                result.putString(decodeString(""), data.getString(RaonHttpRequest.DATA));
                result.putBoolean(decodeText(""), data.getBoolean(RaonHttpRequest.RESULT));
                // With a null resultHandler the report is still sent; only the server's answer is
                // dropped.
                if (resultHandler != null) {
                    Message out = resultHandler.obtainMessage();
                    out.setData(result);
                    resultHandler.sendMessage(out);
                }
            }
        };
        RaonHttpRequest.response(context, ServerConfig.getDeviceBizUrl(), failAuth.getCommand(), failAuth.toJSON(), answer);
    }
}
