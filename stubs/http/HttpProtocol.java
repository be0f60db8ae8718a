// Stand-in for a renamed HTTP client's protocol enum: maps to okhttp3.Protocol
// (com.squareup.okhttp3:okhttp:4.12.0).
package http;

import okhttp3.Protocol;

public enum HttpProtocol {
    HTTP_1_1(Protocol.HTTP_1_1),
    HTTP_2(Protocol.HTTP_2);

    final Protocol protocol;

    HttpProtocol(Protocol protocol) {
        this.protocol = protocol;
    }
}
