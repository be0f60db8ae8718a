// Stand-in for a renamed HTTP client's stream error (okhttp3's stream reset exception):
// an IOException raised when an HTTP stream breaks off.
package stream;

import java.io.IOException;

public class StreamException extends IOException {
}
