// Stand-in for a renamed HTTP client's request: wraps okhttp3.Request
// (com.squareup.okhttp3:okhttp:4.12.0).
package http;

import okhttp3.Request;

public class HttpRequest {
    final Request request;

    HttpRequest(Request request) {
        this.request = request;
    }

    public static class Builder {
        private final Request.Builder builder = new Request.Builder();

        public Builder url(String url) {
            builder.url(url);
            return this;
        }

        public Builder post(UploadBody body) {
            builder.post(body.body);
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(builder.build());
        }
    }
}
