// Stand-in for the SDK's log server (reached at ServerConfig.getBaseUrl()): takes the
// multipart/form-data upload that LogUploadHandler posts (fields siteId, userId, deviceMac,
// packageName, ... and the file part "logFile"), keeps each upload in memory and answers
// the JSON that LogUploadCallback reads: {"resultCode":"000","resultMsg":...} when a file
// was received, {"resultCode":"999",...} when the request held no file part.
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LogServer extends StandInServer {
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

    public LogServer() {
        super("/");
    }

    public List<Upload> getUploads() {
        synchronized (uploads) {
            return new ArrayList<>(uploads);
        }
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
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
        respond(exchange, 200, "application/json; charset=utf-8", reply);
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
