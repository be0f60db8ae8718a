// Stand-in for a renamed HTTP client's callback (okhttp3.Callback):
// told once the call ends, with the failure or the response.
package http;

import java.io.IOException;

public interface HttpCallback {
    void onFailure(HttpCall call, IOException e);

    void onResponse(HttpCall call, HttpResponse response) throws IOException;
}
