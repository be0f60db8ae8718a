// Stand-in for a renamed HTTP client's response: wraps okhttp3.Response
// (com.squareup.okhttp3:okhttp:4.12.0).
package http;

import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpResponse {
    final Response response;

    HttpResponse(Response response) {
        this.response = response;
    }

    public ResponseBody body() {
        return response.body();
    }
}
