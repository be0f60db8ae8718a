// Stand-in for a renamed HTTP client's call: wraps okhttp3.Call
// (com.squareup.okhttp3:okhttp:4.12.0) and hands its outcome to an HttpCallback.
package http;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class HttpCall {
    final Call call;

    HttpCall(Call call) {
        this.call = call;
    }

    /** Runs the call on the client's own thread; the callback is told there. */
    public void enqueue(final HttpCallback callback) {
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                callback.onFailure(HttpCall.this, e);
            }

            @Override
            public void onResponse(Call c, Response response) throws IOException {
                try {
                    callback.onResponse(HttpCall.this, new HttpResponse(response));
                } finally {
                    response.close();
                }
            }
        });
    }
}
