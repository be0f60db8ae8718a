/*
 * Converts server responses into SDK structures through independent static methods. The inputs are
 * raw strings, JSON objects or arrays, and each method turns them into value holders such as
 * AuthInfo2, ParamTriple, TripleFields lists, NameValue, InfoSecureChannelContext and
 * JobListManager. Every parser logs on entry and exit, and reports failures as OPException with
 * fixed codes: 6021 for null or empty input, 6020 for JSON errors, 6029 when a required key is
 * absent, and 6030 for index errors. parseSessionInfo also writes shared static state in
 * OPDataManager and configures the logger from the response. getErrorMessage maps a server error
 * code to a localized string resource.
 */
package com.dalleria.touchen.onepass.sdk.common;

import android.content.Context;

import com.priretec.fido.uaf.auth.crypto.SignatureVerifier;
import com.priretec.fido.uaf.protocol.Operation;
import com.dalleria.common.error.OPException;
import com.dalleria.common.logger.OPLoggerManager;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.context.InfoSecureChannelContext;
import com.dalleria.touchen.onepass.sdk.datastore.JobListManager;
import com.dalleria.touchen.onepass.sdk.datastore.OPDataManager;
import com.dalleria.touchen.onepass.sdk.structs.AuthGroupRegistry;
import com.dalleria.touchen.onepass.sdk.structs.AuthInfo;
import com.dalleria.touchen.onepass.sdk.structs.AuthInfo2;
import com.dalleria.touchen.onepass.sdk.structs.NameValue;
import com.dalleria.touchen.onepass.sdk.structs.ParamTriple;
import com.dalleria.touchen.onepass.sdk.structs.TripleFields;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and a constant, so there is no instance state and calls can come in
 * any order.
 */
public class ResponseParser {
    /**
     * Used both as the log tag and, in several places, as a JSON or map key, so changing it
     * changes which keys are read.
     */
    private static final String EMPTY = "";

    /**
     * Parses a JSON string into AuthInfo2. value and hint are copied only when their keys exist,
     * so absent fields keep the AuthInfo2 defaults. label is always assigned after a successful
     * parse. A malformed string ends in OPException 6020, carrying the parser message.
     */
    public static AuthInfo2 parseResult(String result) throws OPException {

        OnePassLogger.d(EMPTY, Operation.decode(""), SignatureVerifier.decode(""));
        OnePassLogger.i(EMPTY, Operation.decode(""), SignatureVerifier.decode("") + result);
        AuthInfo2 auth = new AuthInfo2();
        // Null is tested first so isEmpty is never called on null; both null and "" lead to the
        // same 6021 exception.
        if (result == null || result.isEmpty()) {

            OnePassLogger.e(EMPTY, Operation.decode(""), SignatureVerifier.decode(""));
            OnePassLogger.e(EMPTY, Operation.decode(""), SignatureVerifier.decode(""));
            OnePassLogger.d(EMPTY, Operation.decode(""), SignatureVerifier.decode(""));
            throw new OPException(Operation.decode(""), 6021);
        }
        else {
            try {
                JSONObject json = new JSONObject(result);
                if (json.has(SignatureVerifier.decode("")))
                    auth.value = json.getString(Operation.decode(""));
                if (json.has(SignatureVerifier.decode("")))
                    auth.hint = json.getString(Operation.decode(""));

                // Unlike value and hint, label falls back to EMPTY when its key is missing, so a
                // successful parse never leaves it at its default.
                if (json.has(EMPTY))
                    auth.label = json.getString(EMPTY);
                else
                    auth.label = EMPTY;

            } catch (JSONException e) {

                // Every JSONException, whether from the constructor or from getString, is rethrown
                // as OPException 6020 with the original message, so callers see one checked type.
                OnePassLogger.e(EMPTY, SignatureVerifier.decode(""), Operation.decode("") + e.getMessage());
                OnePassLogger.d(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));
                throw new OPException(e.getMessage(), 6020);
            }
        }

        OnePassLogger.i(EMPTY, SignatureVerifier.decode(""), Operation.decode("") + auth.label);

        OnePassLogger.d(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));
        return auth;
    }



    /**
     * Takes an already parsed object, so syntax errors cannot occur here. Only null input (6021)
     * and getString failures (6020) are rejected. Each of third, first and second is filled only
     * if its key is present; otherwise it stays unchanged.
     */
    public static ParamTriple parseServerInfo(JSONObject jObject) throws OPException {

        OnePassLogger.d(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));

        if (jObject == null) {

            OnePassLogger.e(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));
            OnePassLogger.d(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));
            throw new OPException(SignatureVerifier.decode(""), 6021);
        }
        else {
            // The holder is created before the try so the return after the catch can reach it; the
            // catch always throws, so a partly filled holder is never returned.
            ParamTriple serverInfo = new ParamTriple();
            try {
                if (jObject.has(Operation.decode("")))
                    serverInfo.third = jObject.getString(SignatureVerifier.decode(""));
                if (jObject.has(Operation.decode("")))
                    serverInfo.first = jObject.getString(SignatureVerifier.decode(""));
                if (jObject.has(Operation.decode("")))
                    serverInfo.second = jObject.getString(SignatureVerifier.decode(""));

            } catch (JSONException e) {

                OnePassLogger.e(EMPTY, Operation.decode(""), SignatureVerifier.decode("") + e.getMessage());
                OnePassLogger.d(EMPTY, Operation.decode(""), SignatureVerifier.decode(""));
                throw new OPException(e.getMessage(), 6020);
            }
            OnePassLogger.d(EMPTY, Operation.decode(""), SignatureVerifier.decode(""));
            return serverInfo;
        }

    }

    /**
     * Builds a raw ArrayList of TripleFields, one per array element, in array order. An empty
     * array yields an empty list. If any element is not an object or a getString fails, the whole
     * call aborts with 6020 and no partial list is returned.
     */
    public static ArrayList parseItemList(JSONArray jsonArray) throws OPException {
        OnePassLogger.d(EMPTY, Operation.decode(""), SignatureVerifier.decode(""));
        if (jsonArray == null) {
            OnePassLogger.e(EMPTY, Operation.decode(""), SignatureVerifier.decode(""));
            OnePassLogger.d(EMPTY, Operation.decode(""), SignatureVerifier.decode(""));
            throw new OPException(Operation.decode(""), 6021);
        } else {
            int count = jsonArray.length();
            ArrayList itemArray = new ArrayList();
            OnePassLogger.i(EMPTY, SignatureVerifier.decode(""), Operation.decode("") + count);
            // The try sits inside the loop, but its catch rethrows, so the first bad element stops
            // processing; for example, a failure at index 2 of 5 discards elements 0 and 1.
            for (int i=0; i < count; i++) {
                try {
                    JSONObject jObject = jsonArray.getJSONObject(i);
                    TripleFields itemInfo = new TripleFields();
                    if (jObject.has(SignatureVerifier.decode("")))
                        itemInfo.first = jObject.getString(Operation.decode(""));
                    if (jObject.has(SignatureVerifier.decode("")))
                        itemInfo.second = jObject.getString(Operation.decode(""));
                    if (jObject.has(SignatureVerifier.decode("")))
                        itemInfo.third = jObject.getString(Operation.decode(""));

                    itemArray.add(itemInfo);
                } catch (JSONException e) {
                    OnePassLogger.e(EMPTY, SignatureVerifier.decode(""), Operation.decode("") + e.getMessage());
                    OnePassLogger.d(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));
                    throw new OPException(e.getMessage(), 6020);
                }

            }
            OnePassLogger.d(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));
            return itemArray;
        }

    }

    /**
     * Declares no checked exception, yet all failures, including the OPException 6021 for empty
     * input, are passed to sneakyThrow. Callers therefore still receive that OPException
     * unchanged. The input is a delimited list of key and value entries rather than JSON.
     */
    public static AuthInfo2 parseTokenResult(String tokenResult) {

        try {
            OnePassLogger.d(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));

            if (tokenResult == null || tokenResult.isEmpty()) {
                OnePassLogger.e(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));
                OnePassLogger.e(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));
                OnePassLogger.d(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));
                throw new OPException(SignatureVerifier.decode(""), 6021);
            }

            OnePassLogger.i(EMPTY, Operation.decode(""), SignatureVerifier.decode("") + tokenResult);
            AuthInfo2 value = new AuthInfo2();
            // split into entries, then each entry into key and value
            StringTokenizer st = new StringTokenizer(tokenResult, Operation.decode(""));
            // Duplicate keys overwrite, so the last entry with a given key wins.
            Map map = new HashMap<String, String>();
            while (st.hasMoreTokens()) {

                String token = st.nextToken();
                // Each entry is split again with a second delimiter. Only the first two parts are
                // kept: an entry of three parts k, v, x gives key k and value v, and x is dropped.
                StringTokenizer stlist = new StringTokenizer(token, SignatureVerifier.decode(""));

                String key = null;
                String val = null;
                if (stlist.hasMoreTokens()) key = stlist.nextToken();
                if (stlist.hasMoreTokens()) val = stlist.nextToken();
                // An entry made only of inner delimiters yields no tokens and a null key, so it is
                // skipped. A key with no value is stored with null.
                if (key != null && !key.isEmpty())
                    map.put(key, val);
            }

            // value is assigned only for a non-empty string, so an absent or valueless key keeps
            // the AuthInfo2 default.
            String token_val = (String)map.get(Operation.decode(""));
            if (token_val != null && !token_val.isEmpty())
                value.value = token_val;
            // Tokenizer values are either null or non-empty, so this null check means label is set
            // only when the entry actually carried a value.
            token_val = (String)map.get(EMPTY);
            if (token_val != null)
                value.label = token_val;
            token_val = (String)map.get(SignatureVerifier.decode(""));
            if (token_val != null)
                value.hint = (String)map.get(Operation.decode(""));
            OnePassLogger.i(EMPTY, SignatureVerifier.decode(""), Operation.decode("") + value.value);
            OnePassLogger.d(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));
            return value;
        }
        catch (Throwable thrown)
        {
            // sneakyThrow never returns; writing throw here lets the compiler treat the path as
            // ending, so no return value is needed after the catch.
            throw sneakyThrow(thrown);
        }

    }

    /**
     * Parses a session response and returns a JobListManager. Before returning, it pushes the auth
     * group config, key IDs and session fields into static OPDataManager state and initializes the
     * server logger. These static updates happen as parsing proceeds, so an exception raised after
     * setConfig leaves the earlier updates in place.
     */
    public static JobListManager parseSessionInfo(String jsonResult, Context context) throws OPException {

        OnePassLogger.d(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));
        JobListManager jobManager = new JobListManager();

        JSONObject jobj;
        String errcd;

        if (jsonResult == null || jsonResult.isEmpty()) {

            OnePassLogger.e(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));
            OnePassLogger.d(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));
            throw new OPException(SignatureVerifier.decode(""), 6021);
        }

        try {
            jobj = new JSONObject(jsonResult);
            // Any non-empty error code means the server reported failure. Its message becomes the
            // exception text and the code its number; for example, "1234" throws OPException with
            // 1234. A non-numeric code makes Integer.valueOf throw NumberFormatException, which
            // neither catch below handles.
            String errcode = jobj.getString("");
            if (!"".equals(errcode)) {
                errcd = jobj.getString("");

                OnePassLogger.e(EMPTY, Operation.decode(""), SignatureVerifier.decode("") + errcd);
                OnePassLogger.d(EMPTY, Operation.decode(""), SignatureVerifier.decode(""));
                throw new OPException(errcd, Integer.valueOf(errcode).intValue());
            }

            JSONObject json = jobj.getJSONObject("");
            // These getString and getJSONArray reads are required: a missing key throws
            // JSONException, which becomes 6020. Only the appId key is optional.
            jobManager.setMainJob(json.getString(Operation.decode("")));

            JSONArray jobarray = json.getJSONArray(SignatureVerifier.decode(""));
            jobManager.parseJobs(jobarray);

            jobManager.setDeviceId(json.getString(EMPTY));
            jobManager.setAuthToken(json.getString(Operation.decode("")));
            jobManager.setMainJobType(json.getString(SignatureVerifier.decode("")));
            jobManager.setSessionId(json.getString(Operation.decode("")));

            if (json.has(SignatureVerifier.decode("")))
                jobManager.setAppId(json.getString(Operation.decode("")));

            // The logger is configured from the inner object before the auth list check, so it is
            // set up even when that check then fails with 6029.
            OPLoggerManager.getInstance(context, SignatureVerifier.decode("")).initLoggerWithServer(json);
            if (!json.has(Operation.decode(""))) {
                OnePassLogger.e(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));
                OnePassLogger.d(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));
                throw new OPException(SignatureVerifier.decode(""), 6029);
            }

            AuthGroupRegistry localConfig = new AuthGroupRegistry(context);
            JSONArray authInfoList = json.getJSONArray(SignatureVerifier.decode(""));

            // For each entry, aaid, keyProtection and userVerification are required.
            // assertionScheme is optional and left unset if missing, while matcherProtection falls
            // back to EMPTY, with an info log naming the aaid.
            for(int i = 0; i < authInfoList.length(); ++i) {
                JSONObject authInfo = authInfoList.getJSONObject(i);
                AuthInfo authGroup = new AuthInfo();
                authGroup.aaid = authInfo.getString(Operation.decode(""));
                authGroup.keyProtection = authInfo.getString(SignatureVerifier.decode(""));
                if (authInfo.has(Operation.decode("")))
                    authGroup.assertionScheme = authInfo.getString(SignatureVerifier.decode(""));

               if (authInfo.has(Operation.decode("")))
                    authGroup.matcherProtection = authInfo.getString(SignatureVerifier.decode(""));
                else
                {
                    OnePassLogger.i(EMPTY, Operation.decode(""), authGroup.aaid + SignatureVerifier.decode(""));
                    authGroup.matcherProtection = EMPTY;
                }

                authGroup.userVerification = authInfo.getString(Operation.decode(""));

                String aaid = authGroup.aaid;
                // Readiness is only ever switched on here, never off. It becomes true as soon as
                // any entry has a non-empty aaid for which RaonUtil.IsRaonAuthenticator returns
                // false; otherwise it keeps whatever value it had before.
                if (aaid != null && !aaid.isEmpty() && !RaonUtil.IsRaonAuthenticator(authGroup.aaid))
                {
                    //not Raon AAID
                    OPDataManager.setReady(true);
                }

                localConfig.put(authGroup);
            }


            // The registry is published only after every entry has parsed; a failure inside the
            // loop throws before setConfig is reached.
            OPDataManager.setConfig(localConfig);
            // Keys are cleared on every successful parse up to this point. A response with no key
            // list, or an empty one, therefore leaves keys null rather than carrying over earlier
            // values.
            OPDataManager.setKeys(null);// authinfo 에서 authenticator 설정 후

            if (json.has(Operation.decode(""))) {
                JSONObject authInfo = json.getJSONObject(SignatureVerifier.decode(""));

                if (authInfo.has(Operation.decode(""))) {
                    JSONArray authenticatorKeyIDs = authInfo.getJSONArray(SignatureVerifier.decode(""));
                    ArrayList<String> arrayList = new ArrayList<String>();
                    for (int i = 0; i < authenticatorKeyIDs.length(); i++) {
                        OnePassLogger.i(EMPTY, Operation.decode(""), SignatureVerifier.decode("") + authenticatorKeyIDs.getString(i));
                        arrayList.add(authenticatorKeyIDs.getString(i));
                    }

                    // setKeys is skipped for an empty array, so keys stay null in that case
                    // instead of becoming a zero-length array.
                    if (arrayList.size() != 0)
                        OPDataManager.setKeys(arrayList.toArray(new String[arrayList.size()]));
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // Index errors from the accessors or from parseJobs map to code 6030, kept apart from
            // JSON errors (6020).
            OnePassLogger.e(EMPTY, Operation.decode(""), SignatureVerifier.decode("") + e.getMessage());
            OnePassLogger.d(EMPTY, Operation.decode(""), SignatureVerifier.decode(""));
            throw new OPException(e.getMessage(), 6030);
        } catch (JSONException e) {
            OnePassLogger.e(EMPTY, Operation.decode(""), SignatureVerifier.decode("") + e.getMessage());
            OnePassLogger.d(EMPTY, Operation.decode(""), SignatureVerifier.decode(""));
            throw new OPException(e.getMessage(), 6020);
        }


        // Reached only when the whole try block succeeded. The field mapping is userName from
        // authToken, ticket from mainJobType, name from sessionId and bizKey from appId. When no
        // appId key was present, bizKey receives whatever JobListManager holds by default.
        OPDataManager.setUserName(jobManager.getAuthToken());

        OPDataManager.setTicket(jobManager.getMainJobType());

        OPDataManager.setName(jobManager.getSessionId());
        OPDataManager.setBizKey(jobManager.getAppId());

        OnePassLogger.d(EMPTY, Operation.decode(""), SignatureVerifier.decode(""));
        return jobManager;

    }

    /**
     * Parses a JSON string into a NameValue. Null or empty input throws 6021. Both name and value
     * are required reads, so a missing key or malformed JSON throws 6020.
     */
    public static NameValue parseChallenge(String data) throws OPException {

        OnePassLogger.d(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));
        OnePassLogger.i(EMPTY, SignatureVerifier.decode(""), Operation.decode("") + data);
        if (data == null || data.isEmpty()) {
            OnePassLogger.e(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));
            OnePassLogger.d(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));
            throw new OPException(SignatureVerifier.decode(""), 6021);
        } else {
            NameValue value = new NameValue();
            try {
                JSONObject json = new JSONObject(data);

                value.setName(json.getString(EMPTY));
                value.setValue(json.getString(EMPTY));

            } catch (JSONException e) {

                OnePassLogger.e(EMPTY, Operation.decode(""), SignatureVerifier.decode("") + e.getMessage());
                OnePassLogger.d(EMPTY, Operation.decode(""), SignatureVerifier.decode(""));
                throw new OPException(e.getMessage(), 6020);
            }
            OnePassLogger.d(EMPTY, Operation.decode(""), SignatureVerifier.decode(""));
            return value;
        }

    }

    /**
     * Uses the same error envelope as parseSessionInfo: a non-empty error code is thrown with its
     * own number, and the payload is then read from a nested object. A missing required key in
     * that object throws 6029. The nonce and server key values are required, so either one missing
     * throws 6020.
     */
    public static InfoSecureChannelContext parseSecureChannel(String result) throws OPException {

        OnePassLogger.d(EMPTY, Operation.decode(""), SignatureVerifier.decode(""));
        OnePassLogger.i(EMPTY, Operation.decode(""), SignatureVerifier.decode("") + result);
        if (result == null || result.isEmpty()) {
            OnePassLogger.e(EMPTY, Operation.decode(""), SignatureVerifier.decode(""));
            OnePassLogger.d(EMPTY, Operation.decode(""), SignatureVerifier.decode(""));
            throw new OPException(Operation.decode(""), 6021);
        } else {
            // Declared outside the try and assigned only on the success path. Every catch
            // rethrows, so the compiler accepts it as definitely assigned at the return.
            InfoSecureChannelContext value;
            try {
                JSONObject jobj = new JSONObject(result);
                String errcode = jobj.getString("");
                if (!"".equals(errcode)) {
                    String errcd = jobj.getString("");

                    OnePassLogger.e(EMPTY, SignatureVerifier.decode(""), Operation.decode("") + errcd);
                    OnePassLogger.d(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));
                    // As in parseSessionInfo, a non-numeric code escapes as NumberFormatException
                    // rather than OPException.
                    throw new OPException(errcd, Integer.valueOf(errcode).intValue());
                }
                JSONObject json = jobj.getJSONObject("");

                if (!json.has(SignatureVerifier.decode(""))) {
                    OnePassLogger.e(EMPTY, Operation.decode(""), SignatureVerifier.decode(""));
                    OnePassLogger.d(EMPTY, Operation.decode(""), SignatureVerifier.decode(""));
                    throw new OPException(Operation.decode(""), 6029);
                }

                value = new InfoSecureChannelContext();

                value.setNonce(json.getString(Operation.decode("")));
                value.setServerPuk(json.getString(SignatureVerifier.decode("")));

            } catch (IndexOutOfBoundsException e) {
                OnePassLogger.e(EMPTY, SignatureVerifier.decode(""), Operation.decode("") + e.getMessage());
                OnePassLogger.d(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));
                throw new OPException(e.getMessage(), 6030);
            } catch (JSONException e) {
                OnePassLogger.e(EMPTY, SignatureVerifier.decode(""), Operation.decode("") + e.getMessage());
                OnePassLogger.d(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));
                throw new OPException(e.getMessage(), 6020);
            }

            OnePassLogger.d(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));
            return value;
        }

    }

    /**
     * Looks up a localized message for a server error code. Codes "1" through "7" each select
     * their own resource through RaonUtil.getResourceID, and any other string falls to the default
     * resource. A switch on a null String throws NullPointerException, so errcode must be
     * non-null.
     */
    public static String getErrorMessage(String errcode, Context context) {

        OnePassLogger.d(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));
        String message = null;
        OnePassLogger.i(EMPTY, SignatureVerifier.decode(""), Operation.decode("") + errcode);
        switch (errcode) {
            case "1":
                message = context.getString(RaonUtil.getResourceID(SignatureVerifier.decode(""), Operation.decode(""), context));
                break;
            case "2":
                message = context.getString(RaonUtil.getResourceID(SignatureVerifier.decode(""), Operation.decode(""), context));
                break;
            case "3":
                message = context.getString(RaonUtil.getResourceID(SignatureVerifier.decode(""), Operation.decode(""), context));
                break;
            case "4":
                message = context.getString(RaonUtil.getResourceID(SignatureVerifier.decode(""), Operation.decode(""), context));
                break;
            case "5":
                message = context.getString(RaonUtil.getResourceID(SignatureVerifier.decode(""), Operation.decode(""), context));
                break;
            case "6":
                message = context.getString(RaonUtil.getResourceID(SignatureVerifier.decode(""), Operation.decode(""), context));
                break;
            case "7":
                message = context.getString(RaonUtil.getResourceID(SignatureVerifier.decode(""), Operation.decode(""), context));
                break;
            // Covers every unlisted code, including "0", "8" and multi-digit values such as "12",
            // so message is never left null by the switch.
            default:
                message = context.getString(RaonUtil.getResourceID(SignatureVerifier.decode(""), Operation.decode(""), context));
                break;

        }
        OnePassLogger.d(EMPTY, SignatureVerifier.decode(""), Operation.decode(""));
        return message;
    }

    // rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
