/*
 * Static helpers used across the SDK. Some pass straight through to ASMUtility, OPSha256 and
 * ByteUtils. Others do small jobs of their own: timing labelled steps, writing certificates as PEM
 * text, copying a ResultReceiver through a Parcel, checking key-protection values and sorting JSON
 * arrays. The only state is the label-to-start-time map shared by checkTimeStart and checkTimeEnd,
 * which Release empties.
 */
package com.dalleria.touchen.onepass.sdk.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.TextView;

import com.dalleria.common.crypto.OPSha256;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.oms.asm.ASMConst;
import com.dalleria.oms.asm.utility.ASMUtility;
import com.dalleria.touchen.onepass.sdk.datastore.OPDataManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers that the SDK's parts share.
 */
public class RaonUtil {
    private static final String TAG = "RaonUtil";

    /** The key under which ASMUtility keeps the device ID in the default preferences. */
    private static final String DEVICE_ID_KEY = "onepass_sdk_deviceid";

    /** The key-protection values that AuthGroupRegistry groups authenticators by. */
    private static final int[] KEY_PROTECTIONS = {2, 4, 8, 16, 32, 64, 128, 256, 512};

    /**
     * Start times in elapsedRealtime milliseconds, keyed by label. Every access locks the map
     * itself, so calls to start, end and Release from different threads don't interleave inside
     * it. A second checkTimeStart with the same label overwrites the earlier start.
     */
    private static final Map<String, Long> startTimes = new HashMap<String, Long>();

    public static int getResourceID(String type, String name, Context context) {
        return ASMUtility.getResourceID(type, name, context);
    }

    /** Marks when the step named by label starts. */
    public static void checkTimeStart(String label) {
        synchronized (startTimes) {
            // elapsedRealtime counts from boot and is not moved by wall-clock changes, so the
            // later difference stays a true duration.
            startTimes.put(label, SystemClock.elapsedRealtime());
        }
    }

    /** Logs how long the step named by label took since its checkTimeStart. */
    public static void checkTimeEnd(String label) {
        Long start;
        synchronized (startTimes) {
            // remove rather than get, so each start is logged at most once; an end with no
            // matching start, or one after Release, finds null and logs nothing.
            start = startTimes.remove(label);
        }
        if (start != null) {
            // For example, a start at 10000 and an end at 10250 log the label followed by "250
            // ms".
            OnePassLogger.d(TAG, "checkTimeEnd", label + " " + (SystemClock.elapsedRealtime() - start) + " ms");
        }
    }

    public static void initByteArray(byte[] data) {
        ByteUtils.clear(data);
    }

    public static byte[] SHA256(byte[] data) {
        return OPSha256.digest(data);
    }

    /** Whether the AAID is one of the authenticators built into the SDK. */
    public static boolean IsRaonAuthenticator(String aaid) {
        // A null AAID is answered false before the loop, so equalsIgnoreCase is never called on
        // null.
        if (aaid == null) {
            return false;
        }
        for (String builtIn : ASMConst.aaids) {
            // The comparison ignores letter case, so an AAID that differs from a built-in one only
            // in case still counts as built in.
            if (builtIn.equalsIgnoreCase(aaid)) {
                return true;
            }
        }
        return false;
    }

    /** Gives the text view the host's font (OnePassManager.SetFont), bold or regular. */
    public static void setGlobalFont(Context context, TextView view, boolean bold) {
        if (view == null) {
            return;
        }
        Typeface typeface = bold ? OPDataManager.getBoldTypeface() : OPDataManager.getTypeface();
        // When no typeface is configured, the view keeps the font it already has.
        if (typeface != null) {
            view.setTypeface(typeface);
        }
    }

    public static String getDeviceID(Context context) {
        byte[] id = ASMUtility.getDeviceID(context);
        // The stored bytes become text in the platform's default charset; a missing ID stays null
        // rather than becoming an empty string.
        return id == null ? null : new String(id);
    }

    /** Sets the device ID that ASMUtility.getDeviceID answers from then on. */
    public static void SetDeviceID(String deviceID, Context context) {
        // Null or empty input changes nothing, so the ID stored earlier stays in place.
        if (context == null || deviceID == null || deviceID.isEmpty()) {
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously and returns once the value is stored, so a getDeviceID
        // straight after sees the new ID.
        prefs.edit().putString(DEVICE_ID_KEY, deviceID).commit();
    }

    /** A DER certificate as PEM text. */
    public static String encodeToPEM(byte[] certificate) {
        if (certificate == null) {
            return null;
        }
        // NO_WRAP gives one unbroken line, so the loop below can place every line break itself.
        String body = Base64.encodeToString(certificate, Base64.NO_WRAP);
        StringBuilder pem = new StringBuilder("-----BEGIN CERTIFICATE-----\n");
        // Cuts the Base64 text into 64-character lines; a 100-byte certificate gives 136
        // characters, so lines of 64, 64 and 8.
        for (int i = 0; i < body.length(); i += 64) {
            pem.append(body, i, Math.min(i + 64, body.length())).append('\n');
        }
        return pem.append("-----END CERTIFICATE-----").toString();
    }

    /** A copy of the receiver that can be sent to another process in an Intent. */
    public static ResultReceiver GetReceiverForSending(ResultReceiver receiver) {
        if (receiver == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        try {
            receiver.writeToParcel(parcel, 0);
            // Rewinds to the start, or createFromParcel would read from past the data just
            // written.
            parcel.setDataPosition(0);
            // The rebuilt receiver carries the binder the original wrote into the parcel, so
            // results sent through it reach the original's onReceiveResult.
            return ResultReceiver.CREATOR.createFromParcel(parcel);
        } finally {
            // The finally block returns the parcel to its pool even when writing or reading
            // throws.
            parcel.recycle();
        }
    }

    /**
     * The OID information of an authenticator's key protection: the key-protection
     * value itself when it is one the SDK groups authenticators by, else 0 (unsupported).
     */
    public static int GetOID(String keyProtection) {
        int value;
        try {
            // Null becomes "" so it fails parsing like any other non-number and yields 0; trim
            // lets " 8 " parse as 8, which is in the table and is returned, while "3" or "abc"
            // give 0.
            value = Integer.parseInt(keyProtection == null ? "" : keyProtection.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
        for (int supported : KEY_PROTECTIONS) {
            if (supported == value) {
                return value;
            }
        }
        return 0;
    }

    /** The objects of the array ordered by the string value under key (see JsonKeyComparator). */
    public static JSONArray sortJsonArray(JSONArray array, String key) throws JSONException {
        List<JSONObject> items = new ArrayList<JSONObject>();
        // getJSONObject throws JSONException when an element is not an object, so one such element
        // fails the whole sort.
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        // Collections.sort is stable, so objects with equal values keep their input order; the
        // result is a new array and the input is left as it was.
        Collections.sort(items, new JsonKeyComparator(key));
        JSONArray sorted = new JSONArray();
        for (JSONObject item : items) {
            sorted.put(item);
        }
        return sorted;
    }

    public static boolean isSamsungDevice() {
        return ASMUtility.isSamsungDevice();
    }

    public static boolean isSupportedSamsungPass(Context context) {
        return ASMUtility.isLoadedSamsungPass();
    }

    public static void Release() {
        // Drops every pending start, so a checkTimeEnd for a step begun before Release logs
        // nothing.
        synchronized (startTimes) {
            startTimes.clear();
        }
    }
}
