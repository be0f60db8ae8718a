// Stand-in for a renamed HTTP client: wraps okhttp3.OkHttpClient
// (com.squareup.okhttp3:okhttp:4.12.0).
package http;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;

public class HttpClient {
    final OkHttpClient client;

    HttpClient(OkHttpClient client) {
        this.client = client;
    }

    public HttpCall newCall(HttpRequest request) {
        return new HttpCall(client.newCall(request.request));
    }

    public static class Builder {
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();

        public Builder protocols(List<HttpProtocol> protocols) {
            List<Protocol> list = new ArrayList<>();
            for (HttpProtocol p : protocols) {
                list.add(p.protocol);
            }
            builder.protocols(list);
            return this;
        }

        public HttpClient build() {
            return new HttpClient(builder.build());
        }
    }
}
