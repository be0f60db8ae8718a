// Stand-in for the push broker's client (a vendor SDK no registry serves): form posts to the broker at `host`
// (standin.PushBroker here), JSON replies with "rtnCode" (1 = done) and "rtnMsg".
package com.H2OSystech.SmartBrokerAPIs;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class ERBAPIs {
    /** Asks the broker for the device's waiting message; 1 = found (text in out.rtnMsg), 0 = none, -1 = no answer. */
    public int pushGetMsg(String host, String appCode, String deviceId, String companyCode, int timeoutSec, GetMsgData out) {
        JSONObject reply = post(host, "pushGetMsg", timeoutSec, "appCode", appCode, "deviceId", deviceId, "companyCode", companyCode);
        if (reply == null) {
            return -1;
        }
        out.rtnMsg = (String) reply.get("rtnMsg");
        return ((Number) reply.get("rtnCode")).intValue();
    }

    /** Registers the device's push token with the broker; 1 = registered, -1 = no answer. */
    public int pushRegist(String host, String appCode, String deviceId, String companyCode, String token, int timeoutSec) {
        JSONObject reply = post(host, "pushRegist", timeoutSec, "appCode", appCode, "deviceId", deviceId, "companyCode", companyCode, "token", token);
        return reply == null ? -1 : ((Number) reply.get("rtnCode")).intValue();
    }

    private static JSONObject post(String host, String api, int timeoutSec, String... fields) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
                        .append(URLEncoder.encode(fields[i + 1] == null ? "" : fields[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(host + "/" + api).openConnection();
            connection.setConnectTimeout(timeoutSec * 1000);
            connection.setReadTimeout(timeoutSec * 1000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream body = connection.getOutputStream()) {
                body.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (Reader reply = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                return (JSONObject) new JSONParser().parse(reply);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
