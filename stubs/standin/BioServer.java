// Stand-in for the bio server ("TOPS") that BioServerManager posts to at
// BioServerManager.GetTopsUrl() + "/bioDevice/serviceRequest.do".
// Each request body is RequestContext.toJSON(): {"command": ..., <enc data>: b64url(AES(data)),
// <enc key>: b64url(RSA(AES key))}. The server holds an RSA key pair (getPublicKey() is what the host
// gives CryptoUtil.setServerPublicKey), unwraps whichever field RSA-decrypts to a 16-byte key, decrypts
// the other field with it, and acts on the service data by command, keeping registrations in memory:
// regist stores keyId -> {deviceId, bioData}; release drops keyIds; change / changeConfirm replace
// bioData (confirmed by trId); auth / verify compare bioData and count failures; chkLockSts reports the
// lock (5 failures). It answers {"resultCode","resultMsg","resultData"} ("0000" = success).
// Every request is kept as received (getRequests()).
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BioServer extends StandInServer {
    public static final String PATH = "/bioDevice/serviceRequest.do";
    public static final String OK = "0000";
    public static final String BAD_REQUEST = "9000";
    public static final String NO_KEY = "9001";
    public static final String NO_DATA = "9002";
    public static final String UNKNOWN_COMMAND = "9003";
    public static final String NOT_REGISTERED = "9004";
    public static final String MISMATCH = "9005";
    public static final String LOCKED = "9006";
    public static final int LOCK_LIMIT = 5;

    /** One request as the server got it. */
    public static class Request {
        public String body;
        public String command;
        public JSONObject data;
        public String resultCode;
    }

    private static class Registration {
        String deviceId;
        String bioData;
        String pendingBioData;
        String pendingTrId;
        int failures;
    }

    private final KeyPair keyPair;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Registration> registrations = new HashMap<>();

    public BioServer() {
        super(PATH);
        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            keyPair = kpg.generateKeyPair();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The server's RSA public key (X.509 DER) that requests wrap their AES key with. */
    public byte[] getPublicKey() {
        return keyPair.getPublic().getEncoded();
    }

    public List<Request> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        Request req = new Request();
        JSONObject answer = new JSONObject();
        try {
            req.body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            answer = serve(req);
        } catch (Exception e) {
            put(answer, BAD_REQUEST, String.valueOf(e.getMessage()), null);
        }
        req.resultCode = answer.optString("resultCode");
        requests.add(req);
        respond(exchange, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject serve(Request req) throws Exception {
        JSONObject answer = new JSONObject();
        JSONObject body = new JSONObject(req.body);
        req.command = body.optString("command");
        byte[] key = null;
        String encData = null;
        for (Iterator<String> it = body.keys(); it.hasNext(); ) {
            String name = it.next();
            if ("command".equals(name)) {
                continue;
            }
            String value = body.optString(name);
            byte[] unwrapped = key == null ? unwrap(value) : null;
            if (unwrapped != null) {
                key = unwrapped;
            } else {
                encData = value;
            }
        }
        if (key == null) {
            return put(answer, NO_KEY, "no key the server can unwrap", null);
        }
        if (encData == null) {
            return put(answer, NO_DATA, "no encrypted request data", null);
        }
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        req.data = new JSONObject(new String(aes.doFinal(b64(encData)), StandardCharsets.UTF_8));
        synchronized (registrations) {
            return act(req.command, req.data, answer);
        }
    }

    private JSONObject act(String command, JSONObject data, JSONObject answer) throws Exception {
        String keyId = data.optString("keyId");
        Registration reg = registrations.get(keyId);
        switch (command) {
            case "requestServiceRegist": {
                Registration r = new Registration();
                r.deviceId = data.optString("deviceId");
                r.bioData = data.optString("bioData");
                registrations.put(keyId, r);
                return put(answer, OK, "registered", keyId);
            }
            case "requestServiceRelease": {
                JSONArray ids = data.optJSONArray("keyIds");
                int removed = 0;
                for (int i = 0; ids != null && i < ids.length(); i++) {
                    if (registrations.remove(ids.getString(i)) != null) {
                        removed++;
                    }
                }
                return put(answer, removed > 0 ? OK : NOT_REGISTERED, "released " + removed, String.valueOf(removed));
            }
            case "requestServiceChange": {
                if (reg == null) {
                    return put(answer, NOT_REGISTERED, "not registered", null);
                }
                if (!reg.bioData.equals(data.optString("oldBioData"))) {
                    return put(answer, MISMATCH, "old bio data does not match", null);
                }
                reg.pendingBioData = data.optString("bioData");
                reg.pendingTrId = data.optString("trId");
                return put(answer, OK, "change pending", reg.pendingTrId);
            }
            case "requestServiceChangeConfirm": {
                String trId = data.optString("trId");
                for (Registration r : registrations.values()) {
                    if (r.pendingTrId != null && r.pendingTrId.equals(trId)) {
                        r.bioData = r.pendingBioData;
                        r.pendingBioData = null;
                        r.pendingTrId = null;
                        return put(answer, OK, "change confirmed", trId);
                    }
                }
                return put(answer, NOT_REGISTERED, "no pending change", null);
            }
            case "requestServiceAuth":
            case "requestServiceVerify": {
                if (reg == null) {
                    return put(answer, NOT_REGISTERED, "not registered", null);
                }
                if (reg.failures >= LOCK_LIMIT) {
                    return put(answer, LOCKED, "locked", String.valueOf(reg.failures));
                }
                if (!reg.bioData.equals(data.optString("bioData"))) {
                    reg.failures++;
                    return put(answer, MISMATCH, "bio data does not match", String.valueOf(reg.failures));
                }
                reg.failures = 0;
                return put(answer, OK, "verified", keyId);
            }
            case "requestServiceChkLockSts": {
                if (reg == null) {
                    return put(answer, NOT_REGISTERED, "not registered", null);
                }
                JSONObject status = new JSONObject();
                status.put("lockStatus", reg.failures >= LOCK_LIMIT ? "Y" : "N");
                status.put("localFailCnt", reg.failures);
                status.put("localFailAllowCnt", LOCK_LIMIT);
                return put(answer, OK, "lock status", status.toString());
            }
            default:
                return put(answer, UNKNOWN_COMMAND, "unknown command '" + command + "'", null);
        }
    }

    private byte[] unwrap(String value) {
        try {
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
            byte[] key = rsa.doFinal(b64(value));
            return key.length == 16 ? key : null;
        } catch (Exception e) {
            return null;
        }
    }

    private static byte[] b64(String value) {
        return Base64.getUrlDecoder().decode(value.replace('+', '-').replace('/', '_').replace("=", ""));
    }

    private static JSONObject put(JSONObject answer, String code, String msg, String data) {
        try {
            answer.put("resultCode", code);
            answer.put("resultMsg", msg);
            if (data != null) {
                answer.put("resultData", data);
            }
        } catch (Exception ignored) {
        }
        return answer;
    }

    /** Runs the stand-in: java standin.BioServer [port]; prints the TOPS URL and the public key. */
    public static void main(String[] args) throws Exception {
        BioServer server = new BioServer();
        String url = server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("bio server at " + url + PATH);
        System.out.println("public key (base64): " + Base64.getEncoder().encodeToString(server.getPublicKey()));
    }
}
