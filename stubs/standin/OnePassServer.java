// Stand-in for the sign-in / FIDO UAF server the SDK talks to (OnePassManager.setInitInfo's
// topsUrl; the paths are ServerConfig's). It answers, from what it keeps in memory:
//  - /interfBiz/processRequest.do (requestServiceRegist/Release/Auth, simpleCert): opens a
//    transaction and answers its id in resultData;
//  - /interfToken/processRequest.do (token commands): the same;
//  - /interfDeviceBiz/processRequest.do: bizReqCheck (the job session), deviceInfoReg (answers OK),
//    delResultResp (removes the device's registrations), reportLocalAuthFail
//    (counts local failures, answers the lock status), the p7Sign report (answers a session key);
//  - /fido/deviceUaf/processUafRequest.do (GetUAFRequest): a FIDO UAF 1.0 registration,
//    authentication or deregistration request for the device, wrapped as a UAFMessage;
//  - /fido/deviceUaf/processUafResponse.do (SendUAFResponse): reads the assertions; a
//    registration keeps each AAID and KeyID for the device, an authentication is accepted only
//    for a kept KeyID.
// The SDK reads several answer fields under hidden names; in this build they are all "", and the
// answers give those fields under "" (no readable name stands in for a hidden one).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OnePassServer extends StandInServer {

    public static final String TOKEN_PATH = "/interfToken/processRequest.do";
    public static final String UAF_REQUEST_PATH = "/fido/deviceUaf/processUafRequest.do";
    public static final String UAF_RESPONSE_PATH = "/fido/deviceUaf/processUafResponse.do";
    public static final String BIZ_PATH = "/interfBiz/processRequest.do";
    public static final String DEVICE_BIZ_PATH = "/interfDeviceBiz/processRequest.do";

    /** A key an authenticator registered for a device. */
    public static class Registration {
        public final String aaid;
        public final String keyID;

        Registration(String aaid, String keyID) {
            this.aaid = aaid;
            this.keyID = keyID;
        }

        @Override
        public String toString() {
            return aaid + "/" + keyID;
        }
    }

    private static final int LOCAL_FAIL_ALLOWED = 5;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, List<Registration>> registrations = new HashMap<>();
    private final Map<String, String> deregistering = new HashMap<>();
    private final Map<String, Integer> localFailures = new HashMap<>();
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());

    public OnePassServer() {
        super("/");
    }

    /** Every request as "path command-or-op". */
    public List<String> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String answer;
        int status = 200;
        try {
            JsonObject request = JsonParser.parseString(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
            synchronized (this) {
                switch (path) {
                    case BIZ_PATH:
                    case TOKEN_PATH:
                        answer = service(path, request);
                        break;
                    case DEVICE_BIZ_PATH:
                        answer = deviceBiz(request);
                        break;
                    case UAF_REQUEST_PATH:
                        answer = uafRequest(request);
                        break;
                    case UAF_RESPONSE_PATH:
                        answer = uafResponse(request);
                        break;
                    default:
                        status = 404;
                        answer = "{}";
                }
            }
        } catch (RuntimeException e) {
            status = 400;
            answer = "{}";
        }
        respond(exchange, status, "application/json; charset=UTF-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    // --- biz / token: open a transaction -------------------------------------------------

    private String service(String path, JsonObject request) {
        String command = str(request, "command");
        received.add(path + " " + command);
        String trId = newId();
        JsonObject resultData = new JsonObject();
        resultData.addProperty("", trId);          // the transaction id, read under a hidden name
        JsonObject answer = new JsonObject();
        answer.addProperty("resultCode", "");      // success, compared with a hidden value
        answer.addProperty("resultMsg", "OK");
        answer.add("resultData", resultData);
        return answer.toString();
    }

    // --- device biz --------------------------------------------------------------------

    private String deviceBiz(JsonObject request) {
        String command = str(request, "command");
        received.add(DEVICE_BIZ_PATH + " " + command);
        JsonObject answer = new JsonObject();
        switch (command) {
            case "bizReqCheck":
                // the session's fields are read under hidden names, which are all "" here: only the
                // result code (success, a hidden value) fits under that one name
                answer.addProperty("", "");
                return answer.toString();
            case "deviceInfoReg":
                return ok(answer).toString();
            case "delResultResp": {
                String device = deregistering.remove(str(request, "trId"));
                if (device != null) {
                    registrations.remove(device);
                }
                return ok(answer).toString();
            }
            case "reportLocalAuthFail": {
                String key = str(request, "deviceMac") + "/" + str(request, "aaid");
                int count = localFailures.getOrDefault(key, 0) + 1;
                localFailures.put(key, count);
                ok(answer);
                answer.addProperty("limitTarget", 1);
                answer.addProperty("localFailType", 1);
                answer.addProperty("localFailAllowCnt", LOCAL_FAIL_ALLOWED);
                answer.addProperty("localFailCnt", count);
                answer.addProperty("lockStatus", count >= LOCAL_FAIL_ALLOWED ? 1 : 0);
                answer.addProperty("lockDt", "0");
                answer.addProperty("localFailLockTime", "0");
                return answer.toString();
            }
            default:
                // the p7Sign report (its command is hidden): answers a session key
                ok(answer);
                JsonObject resultData = new JsonObject();
                resultData.addProperty("sessionKey", newId());
                answer.add("resultData", resultData);
                return answer.toString();
        }
    }

    private static JsonObject ok(JsonObject answer) {
        answer.addProperty("resultCode", "000");
        answer.addProperty("resultMsg", "OK");
        return answer;
    }

    // --- FIDO UAF ------------------------------------------------------------------------

    private String uafRequest(JsonObject request) {
        String op = str(request, "op");
        JsonObject context = request.has("context")
                ? JsonParser.parseString(request.get("context").getAsString()).getAsJsonObject()
                : new JsonObject();
        received.add(UAF_REQUEST_PATH + " " + op);
        String device;
        JsonArray message = new JsonArray();
        JsonObject body = new JsonObject();
        switch (op) {
            case "Reg": {
                device = str(context, "facetId");
                body.add("header", header("Reg", device));
                body.addProperty("challenge", newId());
                body.addProperty("username", str(context, "appId"));
                body.add("policy", policy(null));
                break;
            }
            case "Auth": {
                device = str(context, "appUrl");
                body.add("header", header("Auth", device));
                body.addProperty("challenge", newId());
                body.add("policy", policy(registrations.get(device)));
                break;
            }
            case "Dereg": {
                device = str(context, "appId");
                List<Registration> keys = registrations.get(device);
                if (keys == null || keys.isEmpty()) {
                    return returnUafRequest(op, null);   // nothing registered: nothing to do
                }
                deregistering.put(str(context, "userId"), device);
                body.add("header", header("Dereg", device));
                JsonArray authenticators = new JsonArray();
                for (Registration r : keys) {
                    JsonObject a = new JsonObject();
                    a.addProperty("aaid", r.aaid);
                    a.addProperty("keyID", r.keyID);
                    authenticators.add(a);
                }
                body.add("authenticators", authenticators);
                break;
            }
            default: {
                JsonObject answer = new JsonObject();
                answer.addProperty("statusCode", 1491);
                return answer.toString();
            }
        }
        message.add(body);
        JsonObject uafMessage = new JsonObject();
        uafMessage.addProperty("uafProtocolMessage", message.toString());
        return returnUafRequest(op, uafMessage.toString());
    }

    private static String returnUafRequest(String op, String uafRequest) {
        JsonObject answer = new JsonObject();
        answer.addProperty("statusCode", 1200);
        if (uafRequest != null) {
            answer.addProperty("uafRequest", uafRequest);
        }
        answer.addProperty("op", op);
        answer.addProperty("lifetimeMillis", 60000);
        return answer.toString();
    }

    private JsonObject header(String op, String device) {
        JsonObject upv = new JsonObject();
        upv.addProperty("major", 1);
        upv.addProperty("minor", 0);
        JsonObject header = new JsonObject();
        header.add("upv", upv);
        header.addProperty("op", op);
        header.addProperty("serverData", b64(op + "\n" + (device == null ? "" : device)));
        return header;
    }

    /** Accepts the registered keys when there are, else any authenticator. */
    private JsonObject policy(List<Registration> keys) {
        JsonArray accepted = new JsonArray();
        if (keys != null && !keys.isEmpty()) {
            for (Registration r : keys) {
                JsonObject criteria = new JsonObject();
                JsonArray aaid = new JsonArray();
                aaid.add(r.aaid);
                JsonArray keyIDs = new JsonArray();
                keyIDs.add(r.keyID);
                criteria.add("aaid", aaid);
                criteria.add("keyIDs", keyIDs);
                JsonArray set = new JsonArray();
                set.add(criteria);
                accepted.add(set);
            }
        } else {
            JsonObject criteria = new JsonObject();   // any authenticator
            JsonArray set = new JsonArray();
            set.add(criteria);
            accepted.add(set);
        }
        JsonObject policy = new JsonObject();
        policy.add("accepted", accepted);
        return policy;
    }

    private String uafResponse(JsonObject request) {
        JsonArray responses = JsonParser.parseString(str(request, "uafResponse")).getAsJsonArray();
        JsonObject answer = new JsonObject();
        int status = 1200;
        for (JsonElement element : responses) {
            JsonObject response = element.getAsJsonObject();
            JsonObject header = response.getAsJsonObject("header");
            String[] serverData = new String(Base64.getUrlDecoder().decode(str(header, "serverData")),
                    StandardCharsets.UTF_8).split("\n", -1);
            String op = serverData[0];
            String device = serverData.length > 1 ? serverData[1] : "";
            received.add(UAF_RESPONSE_PATH + " " + op);
            for (JsonElement a : response.getAsJsonArray("assertions")) {
                Map<Integer, byte[]> tags = new HashMap<>();
                // Only the AAID and KeyID tags are read from each assertion here: the signature,
                // the challenge sent in the request and the signature counter are never checked. A
                // FIDO UAF server verifies the assertion's signature before it keeps a
                // registration or accepts an authentication.
                readTlv(Base64.getUrlDecoder().decode(str(a.getAsJsonObject(), "assertion")), tags);
                String aaid = tags.containsKey(0x2E0B) ? new String(tags.get(0x2E0B), StandardCharsets.US_ASCII) : null;
                String keyID = tags.containsKey(0x2E09) ? Base64.getUrlEncoder().withoutPadding().encodeToString(tags.get(0x2E09)) : null;
                if ("Reg".equals(op) && aaid != null && keyID != null) {
                    registrations.computeIfAbsent(device, d -> new ArrayList<>()).add(new Registration(aaid, keyID));
                } else if ("Auth".equals(op) && !isRegistered(device, aaid, keyID)) {
                    status = 1481;   // unknown KeyID
                }
            }
        }
        answer.addProperty("statusCode", status);
        answer.addProperty("description", status == 1200 ? "OK" : "Unknown KeyID");
        if (status == 1200) {
            answer.addProperty("sessionKey", newId());
        }
        return answer.toString();
    }

    private boolean isRegistered(String device, String aaid, String keyID) {
        List<Registration> keys = registrations.get(device);
        if (keys != null) {
            for (Registration r : keys) {
                if (r.aaid.equals(aaid) && r.keyID.equals(keyID)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Walks UAF TLV data (16-bit little-endian tag and length); composite tags (0x3Exx) nest. */
    static void readTlv(byte[] data, Map<Integer, byte[]> out) {
        int i = 0;
        while (i + 4 <= data.length) {
            int tag = (data[i] & 0xff) | (data[i + 1] & 0xff) << 8;
            int len = (data[i + 2] & 0xff) | (data[i + 3] & 0xff) << 8;
            i += 4;
            if (i + len > data.length) {
                return;
            }
            byte[] value = new byte[len];
            System.arraycopy(data, i, value, 0, len);
            i += len;
            if ((tag & 0xFF00) == 0x3E00) {
                readTlv(value, out);
            } else {
                out.put(tag, value);
            }
        }
    }

    // --- helpers -----------------------------------------------------------------------

    private String newId() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String b64(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return (e == null || e.isJsonNull()) ? "" : e.getAsString();
    }

    /** Runs the server on 127.0.0.1 (port from the first argument, else a free one). */
    public static void main(String[] args) throws IOException {
        OnePassServer s = new OnePassServer();
        String url = s.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("OnePass stand-in server at " + url);
    }
}
