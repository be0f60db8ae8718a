// Stand-in for the push broker server (the vendor's, not to be had here): keeps each device's registered push
// token and the messages sent to it, and answers the client com.H2OSystech.SmartBrokerAPIs.ERBAPIs.
// Form posts, JSON replies ("rtnCode": 1 = done, 0 = nothing there):
//   /pushRegist  appCode, companyCode, deviceId, token   keeps the device's token
//   /pushGetMsg  appCode, companyCode, deviceId          hands out the device's oldest waiting message ("rtnMsg")
//   /pushSendMsg deviceId, message                       (the sender) keeps a message; replies its "MSGIDX" and the
//                                                        device's "TOKEN", to send the push with
// Run: java -cp target/classes:<json-simple jar> standin.PushBroker [port, default 8090]
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.simple.JSONObject;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

public class PushBroker extends StandInServer {
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Deque<String>> messages = new HashMap<>();
    private int lastIndex = 0;

    /** Listens on 127.0.0.1:port (0: a free port). */
    public PushBroker(int port) throws IOException {
        super("/");
        start(port);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        JSONObject reply = answer(exchange.getRequestURI().getPath(),
                form(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        respond(exchange, reply.isEmpty() ? 404 : 200, "application/json; charset=UTF-8",
                reply.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    /** The token the device registered, or null. */
    public synchronized String token(String deviceId) {
        return tokens.get(deviceId);
    }

    /** Keeps a message for the device; returns its index (the push's MSGIDX). */
    public synchronized String send(String deviceId, String message) {
        messages.computeIfAbsent(deviceId, k -> new ArrayDeque<>()).add(message);
        return String.valueOf(++lastIndex);
    }

    @SuppressWarnings("unchecked")
    private synchronized JSONObject answer(String path, Map<String, String> form) {
        JSONObject reply = new JSONObject();
        String deviceId = form.getOrDefault("deviceId", "");
        if (path.equals("/pushRegist")) {
            tokens.put(deviceId, form.get("token"));
            System.out.println("registered " + deviceId + ": " + form.get("token"));
            reply.put("rtnCode", 1);
        } else if (path.equals("/pushGetMsg")) {
            Deque<String> waiting = messages.get(deviceId);
            String message = waiting == null ? null : waiting.poll();
            reply.put("rtnCode", message == null ? 0 : 1);
            reply.put("rtnMsg", message == null ? "" : message);
        } else if (path.equals("/pushSendMsg")) {
            reply.put("MSGIDX", send(deviceId, form.getOrDefault("message", "")));
            reply.put("TOKEN", tokens.get(deviceId));
            reply.put("rtnCode", 1);
        }
        return reply;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    public static void main(String[] args) throws IOException {
        PushBroker broker = new PushBroker(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("push broker on http://localhost:" + broker.getPort());
    }
}
