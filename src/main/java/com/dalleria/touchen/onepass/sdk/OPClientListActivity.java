/*
 * Wraps the UAFClient singleton. A response handler is stored first; each request Bundle is then
 * copied into an Intent and started on the client, which answers that handler with the given
 * request code. The order matters, because sending without a handler throws SdkException.
 */
package com.dalleria.touchen.onepass.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dalleria.touchen.onepass.sdk.error.SdkException;
import com.priretec.fido.client.process.UAFClient;

/**
 * Passes the SDK's requests (DISCOVER, UAF_OPERATION) to the built-in FIDO UAF client; the
 * client answers the response handler with {@code what} = the request code.
 */
public class OPClientListActivity {

    private final Context context;

    private Handler responseHandler;

    public OPClientListActivity(Context context) {
        this.context = context;
    }

    /**
     * @return the FIDO client the requests go to
     */
    public static UAFClient getFidoClientInfo() {
        return UAFClient.getInstance();
    }

    public void setResponseHandler(Handler handler) {
        this.responseHandler = handler;
    }

    /**
     * @param request     "Type" (the UAF intent type), "message" and "channelBindings"
     * @param requestCode the {@code what} of the answer
     */
    public void sendIntentToRaonFClient(Bundle request, int requestCode, Context context) throws SdkException {
        // A context given with the call takes precedence over the one from the constructor.
        Context ctx = (context != null) ? context : this.context;
        // Type is required. message and channelBindings are copied only when present, so absent
        // keys add no extra to the Intent.
        if (ctx == null || request == null || request.getString("Type") == null) {
            throw new SdkException("no request for the FIDO client");
        }
        if (responseHandler == null) {
            throw new SdkException("no response handler for the FIDO client");
        }
        Intent intent = new Intent();
        intent.putExtra("UAFIntentType", request.getString("Type"));
        if (request.getString("message") != null) {
            intent.putExtra("message", request.getString("message"));
        }
        if (request.getString("channelBindings") != null) {
            intent.putExtra("channelBindings", request.getString("channelBindings"));
        }
        UAFClient client = UAFClient.getInstance();
        // The handler and request code are set on the shared client just before it starts, so each
        // call replaces whatever an earlier call registered.
        client.setResponseHandler(responseHandler, requestCode);
        client.startUAF(ctx, intent);
    }
}
