// Stand-in for the SDK's log server (reached at ServerConfig.getBaseUrl()): takes the
// multipart/form-data upload that LogUploadHandler posts (fields siteId, userId, deviceMac,
// packageName, ... and the file part "logFile"), keeps each upload in memory and answers
// the JSON that LogUploadCallback reads: {"resultCode":"000","resultMsg":...} when a file
// was received, {"resultCode":"999",...} when the request held no file part.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LogServer {
    public static final String OK = "000";
    public static final String NO_FILE = "999";

    /** One upload as the server got it. */
    public static class Upload {
        public final Map<String, String> fields = new LinkedHashMap<>();
        public String fileField;
        public String fileName;
        public byte[] fileData;
    }

    private final List<Upload> uploads = Collections.synchronizedList(new ArrayList<>());
    private HttpServer server;

    /** Starts on 127.0.0.1 at the given port (0 = a free port); returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return getBaseUrl();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public List<Upload> getUploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String code;
        String msg;
        try {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (!"POST".equals(exchange.getRequestMethod()) || type == null
                    || !type.toLowerCase().startsWith("multipart/form-data")) {
                code = NO_FILE;
                msg = "multipart/form-data POST expected";
            } else {
                Upload upload = parse(readAll(exchange.getRequestBody()), boundaryOf(type));
                if (upload.fileData == null) {
                    code = NO_FILE;
                    msg = "no file part";
                } else {
                    uploads.add(upload);
                    code = OK;
                    msg = "received " + upload.fileData.length + " bytes";
                }
            }
        } catch (RuntimeException e) {
            code = NO_FILE;
            msg = "bad request: " + e.getMessage();
        }
        byte[] reply = ("{\"resultCode\":\"" + code + "\",\"resultMsg\":\"" + msg.replace("\"", "'") + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static String boundaryOf(String contentType) {
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.startsWith("boundary=")) {
                String b = p.substring("boundary=".length());
                return b.startsWith("\"") ? b.substring(1, b.length() - 1) : b;
            }
        }
        throw new IllegalArgumentException("no boundary");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Splits the body at "--boundary" and reads each part's Content-Disposition. */
    private static Upload parse(byte[] body, String boundary) {
        Upload upload = new Upload();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;                                   // closing delimiter
            }
            start += 2;                                  // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) {
                throw new IllegalArgumentException("unterminated part");
            }
            int headEnd = indexOf(body, crlf2, start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);   // CRLF before the delimiter
            String name = null;
            String fileName = null;
            for (String line : head.split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    name = param(line, "name");
                    fileName = param(line, "filename");
                }
            }
            if (fileName != null) {
                upload.fileField = name;
                upload.fileName = fileName;
                upload.fileData = content;
            } else if (name != null) {
                upload.fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
        return upload;
    }

    private static String param(String line, String key) {
        for (String p : line.split(";")) {
            p = p.trim();
            if (p.startsWith(key + "=\"")) {
                return p.substring(key.length() + 2, p.length() - 1);
            }
        }
        return null;
    }

    public static void main(String[] args) throws Exception {
        LogServer server = new LogServer();
        String url = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Log server stand-in listening at " + url);
    }
}
