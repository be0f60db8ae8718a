/*
 * Holds one shared set of values for an authentication session, such as user and auth identifiers,
 * ticket, message, app label, UI typefaces, a list helper, a config registry, counters, flags and
 * a map of int codes. Every field and method is static, so all callers read and write the same
 * copy, with no synchronization around it. Several setters log through OnePassLogger before and
 * after assigning, while the rest assign silently. Nothing enforces an order of calls: getters
 * return null, false or the field defaults until the matching setter runs, apart from the fallback
 * in getAppLabel and the sentinels in getCode.
 */
package com.dalleria.touchen.onepass.sdk.datastore;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;

import com.priretec.fido.uaf.application.Authenticator;
import com.priretec.fido.uaf.auth.crypto.SignatureVerifier;
import com.dalleria.common.context.data.AdditionalInfoContext;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.callback.IOnePassAsmListUIHelper;
import com.dalleria.touchen.onepass.sdk.common.RaonUtil;
import com.dalleria.touchen.onepass.sdk.structs.AuthGroupRegistry;

import java.util.HashMap;
import java.util.Map;

public class OPDataManager {
	private static final String TAG = "OPDataManager";
	private static AuthGroupRegistry config;				//config class 전역
	private static IOnePassAsmListUIHelper listHelper;
	/**
	 * Created on the first putCode call, so it stays null until a code is stored. The values are
	 * typed Object, but putCode only puts boxed ints, which is what the cast in getCode relies on.
	 */
	private static Map<String, Object> codes;
	private static String message;
	private static String userName;
	private static String authId;
	private static String name;
	private static String bizKey;
	private static String appLabel;
	private static String url;
	/**
	 * Starts at 30 and is replaced by setTimeout; no method here checks the range or the unit.
	 */
	private static int timeout = 30;
	/**
	 * Starts at 1, like stage, and maxRetries starts at 10. These stay in force until their
	 * setters are called.
	 */
	private static int mode = 1;
	/**
	 * Starts at 0. setAttempts stores any int as given, and getAttempts maps non-positive values
	 * to 0.
	 */
	private static int attempts;
	private static int maxRetries = 10;
	private static int stage = 1;
	private static int state;
	private static String[] items;
	private static String[] values;
	private static String[] keys;
	private static Typeface typeface;
	private static Typeface boldTypeface;
	/**
	 * Starts true, so isEnabled reports true until setEnabled(false) is called.
	 */
	private static boolean enabled = true;
	private static boolean cancelled;
	private static boolean ready;
	private static int count;
	private static Bundle bundle;
	private static boolean flag;
	private static byte[] data;
	private static String ticket;
	private static String charset = "UTF-8";
	private static AdditionalInfoContext additionalInfo;
	private static boolean closeOnFinish;

	public static String getMessage() {
		return message;
	}

	/**
	 * While no label is stored, this looks up a resource id through RaonUtil.getResourceID and
	 * returns that string from the Context. The result is not cached, so each call repeats the
	 * lookup. Once setAppLabel stores a non-null value, that value wins, and setAppLabel(null)
	 * brings the fallback back.
	 */
	public static String getAppLabel(Context context) {
		if(appLabel == null) {
			return context.getString(RaonUtil.getResourceID(Authenticator.decode(""), SignatureVerifier.decode(""), context));
		}

		return appLabel;
	}

	public static void setUserName(String name) {
		// Logs the incoming name before the assignment and writes a second debug entry after it.
		// The other logging setters follow the same pattern of logging before and after.
		OnePassLogger.i(TAG, Authenticator.decode(""), SignatureVerifier.decode("") + name);

		userName = name;
		OnePassLogger.d(TAG, Authenticator.decode(""), SignatureVerifier.decode(""));
	}

	public static void setTicket(String tk) {
		OnePassLogger.d(TAG, Authenticator.decode(""), SignatureVerifier.decode(""));
		OnePassLogger.i(TAG, Authenticator.decode(""), SignatureVerifier.decode("") + tk);

		ticket = tk;
		OnePassLogger.d(TAG, Authenticator.decode(""), SignatureVerifier.decode(""));
	}

	public static String getAuthId() {
		OnePassLogger.i(TAG, Authenticator.decode(""), SignatureVerifier.decode("") + authId);

		return authId;
	}

	public static String getName() {
		OnePassLogger.i(TAG, Authenticator.decode(""), SignatureVerifier.decode("") + name);

		return name;
	}

	public static String getUserName() {
		OnePassLogger.i(TAG, Authenticator.decode(""), SignatureVerifier.decode("") + userName);

		return userName;
	}

	public static void setAuthId(String id) {
		OnePassLogger.d(TAG, Authenticator.decode(""), SignatureVerifier.decode(""));
		OnePassLogger.i(TAG, Authenticator.decode(""), SignatureVerifier.decode("") + id);

		authId = id;
		OnePassLogger.d(TAG, Authenticator.decode(""), SignatureVerifier.decode(""));
	}

	public static void setName(String username) {
		OnePassLogger.d(TAG, Authenticator.decode(""), SignatureVerifier.decode(""));
		OnePassLogger.i(TAG, Authenticator.decode(""), SignatureVerifier.decode("") + username);

		name = username;
		OnePassLogger.d(TAG, Authenticator.decode(""), SignatureVerifier.decode(""));
	}

	public static void setAppLabel(String label) {
		OnePassLogger.d(TAG, Authenticator.decode(""), SignatureVerifier.decode(""));
		OnePassLogger.i(TAG, Authenticator.decode(""), SignatureVerifier.decode("") + label);

		appLabel = label;
		OnePassLogger.d(TAG, Authenticator.decode(""), SignatureVerifier.decode(""));
	}

	/**
	 * Delegates on every call and stores nothing, so the result is not kept in this class.
	 */
	public static String getDeviceId(Context context) {
		return RaonUtil.getDeviceID(context);
	}

	public static void setUrl(String url) {
		OPDataManager.url = url;
	}

	public static void setTimeout(int timeout) {
		OPDataManager.timeout = timeout;
	}

	/**
	 * Writes the stored ticket to the info log on every read, the same way the getters for authId,
	 * name, userName and mode do.
	 */
	public static String getTicket() {
		OnePassLogger.i(TAG, Authenticator.decode(""), SignatureVerifier.decode("") + ticket);

		return ticket;
	}

	public static void setMessage(String customMessage) {
		OnePassLogger.d(TAG, Authenticator.decode(""), SignatureVerifier.decode(""));
		OnePassLogger.i(TAG, Authenticator.decode(""), SignatureVerifier.decode("") + customMessage);

		message = customMessage;
		OnePassLogger.d(TAG, Authenticator.decode(""), SignatureVerifier.decode(""));
	}

	public static int getTimeout() {
		return timeout;
	}

	public static void setBizKey(String key) {
		bizKey = key;
	}

	public static int getMode() {
		OnePassLogger.i(TAG, Authenticator.decode(""), SignatureVerifier.decode("") + mode);

		return mode;
	}

	public static void setCount(int count) {
		OPDataManager.count = count;
	}

	public static void setMode(int mode) {
		OnePassLogger.d(TAG, Authenticator.decode(""), SignatureVerifier.decode(""));
		OnePassLogger.i(TAG, Authenticator.decode(""), SignatureVerifier.decode("") + mode);

		OPDataManager.mode = mode;
		OnePassLogger.d(TAG, Authenticator.decode(""), SignatureVerifier.decode(""));
	}

	public static int getCount() {
		return count;
	}

	public static void setBoldTypeface(Typeface boldTypeface) {
		OPDataManager.boldTypeface = boldTypeface;
	}

	public static void setCancelled(boolean cancelled) {
		OPDataManager.cancelled = cancelled;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static Typeface getTypeface() {
		return typeface;
	}

	public static AuthGroupRegistry getConfig() {
		return config;
	}

	public static void setMaxRetries(int maxRetries) {
		OPDataManager.maxRetries = maxRetries;
	}

	public static void setEnabled(boolean enabled) {
		OPDataManager.enabled = enabled;
	}

	public static String getUrl() {
		return url;
	}

	/**
	 * The string concatenation calls the registry's toString for the log line, and a null config
	 * logs as "null". The new config replaces the old one for every caller.
	 */
	public static void setConfig(AuthGroupRegistry config) {
		OnePassLogger.d(TAG, Authenticator.decode(""), SignatureVerifier.decode(""));
		OnePassLogger.i(TAG, Authenticator.decode(""), SignatureVerifier.decode("") + config);

		OPDataManager.config = config;
		OnePassLogger.d(TAG, Authenticator.decode(""), SignatureVerifier.decode(""));
	}

	public static boolean isReady() {
		return ready;
	}

	public static String[] getItems() {
		return items;
	}

	public static String[] getValues() {
		return values;
	}

	public static String getBizKey() {
		return bizKey;
	}

	public static void setKeys(String[] keys) {
		OPDataManager.keys = keys;
	}

	public static boolean isCancelled() {
		return cancelled;
	}

	public static void setStage(int stage) {
		OPDataManager.stage = stage;
	}

	public static int getMaxRetries() {
		return maxRetries;
	}

	/**
	 * Clamps only on read. For example, setAttempts(-3) makes this return 0, while setAttempts(2)
	 * makes it return 2.
	 */
	public static int getAttempts(Context context) {
		if(attempts <= 0) {
			return 0;
		}

		return attempts;
	}

	public static void setReady(boolean ready) {
		OPDataManager.ready = ready;
	}

	/**
	 * Unlike the other logging setters, this writes no debug entry after the assignment.
	 */
	public static void setAttempts(int attempts) {
		OnePassLogger.d(TAG, Authenticator.decode(""), SignatureVerifier.decode(""));
		OnePassLogger.i(TAG, Authenticator.decode(""), SignatureVerifier.decode("") + attempts);

		OPDataManager.attempts = attempts;
	}

	public static void setItems(String[] items) {
		OPDataManager.items = items;
	}

	public static void setTypeface(Typeface typeface) {
		OPDataManager.typeface = typeface;
	}

	public static Typeface getBoldTypeface() {
		return boldTypeface;
	}

	/**
	 * Keeps the caller's array reference as given, so later changes the caller makes to the array
	 * show up through getData. setItems, setValues and setKeys work the same way.
	 */
	public static void setData(byte[] data) {
		OPDataManager.data = data;
	}

	public static byte[] getData() {
		return data;
	}

	/**
	 * Creates the map lazily on the first call. A repeated key overwrites the earlier code, and
	 * the int is autoboxed to an Integer.
	 */
	public static void putCode(String key, int value) {
		if(codes == null) {
			codes = new HashMap<String, Object>();
		}

		codes.put(key, value);
	}

	// -1: nothing stored yet, -2: key not stored
	public static int getCode(String key) {
		if(codes == null) {
			return -1;
		}

		if(!codes.containsKey(key)) {
			return -2;
		}

		// Unboxes the stored Integer. A code that was itself stored as -1 or -2 looks the same to
		// callers as the two sentinels above. For example, putCode("x", -2) followed by
		// getCode("x") returns -2.
		return (Integer) codes.get(key);
	}

	public static void setAdditionalInfo(AdditionalInfoContext additionalInfo) {
		OPDataManager.additionalInfo = additionalInfo;
	}

	public static AdditionalInfoContext getAdditionalInfo() {
		return additionalInfo;
	}

	/**
	 * Stores the Bundle reference as given, and getBundle returns that same object. Any caller can
	 * replace it with a later call.
	 */
	public static void setBundle(Bundle bundle) {
		OPDataManager.bundle = bundle;
	}

	public static Bundle getBundle() {
		return bundle;
	}

	/**
	 * Only stored and returned here; what a true value triggers is up to the callers that read
	 * isCloseOnFinish.
	 */
	public static void setCloseOnFinish(boolean closeOnFinish) {
		OPDataManager.closeOnFinish = closeOnFinish;
	}

	public static boolean isCloseOnFinish() {
		return closeOnFinish;
	}

	public static void setValues(String[] values) {
		OPDataManager.values = values;
	}

	public static int getStage() {
		return stage;
	}

	public static String[] getKeys() {
		return keys;
	}

	/**
	 * Replaces the single shared helper, so the most recent caller's helper is the one
	 * getListHelper returns to everyone.
	 */
	public static void setListHelper(IOnePassAsmListUIHelper listHelper) {
		OPDataManager.listHelper = listHelper;
	}

	public static IOnePassAsmListUIHelper getListHelper() {
		return listHelper;
	}
}
