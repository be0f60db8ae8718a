/*
 * Each response call starts its own worker thread that calls post. post opens the connection, sets
 * up TLS for HTTPS, writes the body, requires HTTP 200, and collects the body together with
 * channel bindings from the server certificate. Every failure becomes an HttpError with code 6021.
 * The Handler overload puts the outcome into a Bundle sent to the caller's Handler; the callback
 * overload wraps it in a Runnable posted to the main looper.
 */
package com.dalleria.common.http;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.OnePassManager;
import com.dalleria.touchen.onepass.sdk.datastore.ServerConfig;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.cert.Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Sends the SDK's JSON requests to the server (POST) on a worker thread and hands the answer
 * back on the main thread.
 */
public class RaonHttpRequest {

    private static final String TAG = "RaonHttpRequest";

    /** Bundle key: true when the server answered with HTTP 200. */
    public static final String RESULT = "RESULT";
    /** Bundle key: the response body. */
    public static final String DATA = "DATA";
    /** Bundle key: the error code when RESULT is false. */
    public static final String ERRORCODE = "ERRORCODE";
    /** Bundle key: the error message when RESULT is false. */
    public static final String ERRORMSG = "ERRORMSG";

    /**
     * Created at class load on the main looper; only the callback overload uses it, so onSuccess
     * and onError always run on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Posts {@code body} to {@code url}; {@code handler} receives a message whose data holds
     * {@link #RESULT}, {@link #DATA} or {@link #ERRORCODE}/{@link #ERRORMSG}, and whose
     * {@code obj} is {@code command}.
     */
    public static void response(final Context context, final String url, final String command, final String body, final Handler handler) {
        OnePassLogger.i(TAG, "response", command + " " + url);
        // A new, unpooled thread per request: concurrent calls run in parallel, and their replies
        // may arrive in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle data = new Bundle();
                try {
                    Answer answer = post(context, url, body);
                    data.putBoolean(RESULT, true);
                    data.putString(DATA, answer.body);
                } catch (HttpError e) {
                    data.putBoolean(RESULT, false);
                    data.putInt(ERRORCODE, e.code);
                    data.putString(ERRORMSG, e.getMessage());
                }
                // Without a handler the request is still sent; only its outcome is discarded.
                if (handler == null) {
                    return;
                }
                // obtainMessage targets this very handler, so the reply runs on that handler's
                // looper thread, for example the main thread for an OPHandler.
                Message msg = handler.obtainMessage();
                msg.obj = command;
                msg.setData(data);
                handler.sendMessage(msg);
            }
        }, TAG).start();
    }

    /**
     * Posts {@code body} to {@code url} ({@code op}: 1 asks the server for a request, 2 sends a response); the
     * callback is called on the main thread.
     */
    public static void response(final Context context, final String url, final int op, final String body, final IRaonHTTPCallback callback) {
        OnePassLogger.i(TAG, "response", op + " " + url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The outcome is chosen on the worker thread, but the Runnable runs later on the
                // main thread; callback is dereferenced only there, after the null check below.
                Runnable result;
                try {
                    final Answer answer = post(context, url, body);
                    result = new Runnable() {
                        @Override
                        public void run() {
                            // extra is always null here; channelBindings is the JSON built by
                            // channelBindings.
                            callback.onSuccess(answer.body, answer.channelBindings, null);
                        }
                    };
                } catch (final HttpError e) {
                    result = new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(e.code, e.getMessage());
                        }
                    };
                }
                if (callback != null) {
                    mainHandler.post(result);
                }
            }
        }, TAG).start();
    }

    private static Answer post(Context context, String url, String body) throws HttpError {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Plain HTTP skips TLS setup entirely and later yields the empty bindings {}.
            if (conn instanceof HttpsURLConnection) {
                setupTls(context, (HttpsURLConnection) conn);
            }
            // The settings are in seconds and the connection takes milliseconds: the default 30
            // becomes 30000.
            conn.setConnectTimeout(RaonHttpManager.getConnectionTimeoutSec() * 1000);
            conn.setReadTimeout(RaonHttpManager.getReadTimeoutSec() * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // A null body is sent as an empty one. The length is counted in UTF-8 bytes, not
            // characters, so a two-character Hangul string is 6 bytes.
            byte[] out = (body == null ? "" : body).getBytes("UTF-8");
            // Fixed-length mode sends Content-Length and does not buffer the body; writing a
            // different number of bytes than declared fails.
            conn.setFixedLengthStreamingMode(out.length);
            OutputStream os = conn.getOutputStream();
            os.write(out);
            os.close();

            int status = conn.getResponseCode();
            // Any other status, 201 or 204 included, fails as 6021 with a message such as "HTTP
            // 500", and the error body is never read.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new HttpError(6021, "HTTP " + status);
            }
            Answer answer = new Answer();
            // Taken before the finally block disconnects, while the TLS session is still
            // available.
            answer.channelBindings = channelBindings(conn);
            answer.body = readAll(conn.getInputStream());
            return answer;
        } catch (HttpError e) {
            OnePassLogger.e(TAG, "post", e.getMessage());
            throw e;
        } catch (Exception e) {
            OnePassLogger.e(TAG, "post", String.valueOf(e));
            throw new HttpError(6021, String.valueOf(e.getMessage()));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void setupTls(Context context, HttpsURLConnection conn) throws Exception {
        // A factory the host app set on OnePassManager takes precedence; only without one is a new
        // TLS context built around RaonTrustManager, once per request.
        SSLSocketFactory factory = OnePassManager.GetSSLSocketFactory();
        if (factory == null) {
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, new TrustManager[] { new RaonTrustManager(context) }, null);
            factory = ssl.getSocketFactory();
        }
        conn.setSSLSocketFactory(factory);
        final String serverName = ServerConfig.getServerName();
        // With a server name configured, the host must match it ignoring case and also pass the
        // default hostname check, so a different host fails even with a valid certificate. With no
        // name configured, the connection keeps its default verifier.
        if (serverName != null && !serverName.isEmpty()) {
            conn.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return serverName.equalsIgnoreCase(hostname)
                            && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            });
        }
    }

    /** The UAF channel bindings: for TLS, the server certificate and its hash. */
    private static String channelBindings(HttpURLConnection conn) {
        // Stays {} for plain HTTP or when no server certificate is available.
        JSONObject cb = new JSONObject();
        if (conn instanceof HttpsURLConnection) {
            try {
                Certificate[] chain = ((HttpsURLConnection) conn).getServerCertificates();
                if (chain != null && chain.length > 0) {
                    byte[] der = chain[0].getEncoded();
                    // URL-safe Base64 without padding or line breaks: the 32-byte SHA-256 hash
                    // becomes 43 characters.
                    int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
                    cb.put("serverEndPoint", Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(der), flags));
                    cb.put("tlsServerCertificate", Base64.encodeToString(der, flags));
                }
            } catch (Exception e) {
                OnePassLogger.w(TAG, "channelBindings", String.valueOf(e));
            }
        }
        return cb.toString();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        in.close();
        // The body is always decoded as UTF-8, whatever charset the response declares.
        return new String(buf.toByteArray(), "UTF-8");
    }

    /**
     * Pairs the body with its channel bindings so that post can return both as one value.
     */
    private static class Answer {
        String body;
        String channelBindings;
    }

    /**
     * Checked and private: it never leaves this class, because both response overloads turn it
     * into a Bundle or an onError call.
     */
    private static class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
