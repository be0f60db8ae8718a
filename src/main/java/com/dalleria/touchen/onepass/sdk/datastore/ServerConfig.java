/*
 * Holds process-wide server settings in static fields: a base URL, separate request paths, a
 * session token and several behaviour flags. Each URL getter joins the current base URL and path
 * at call time, so setting either one changes the next URL produced without any rebuild step. All
 * state is shared by every caller in the process, and the setters simply replace values. Only
 * setBaseUrl does anything more, logging the new value first.
 */
package com.dalleria.touchen.onepass.sdk.datastore;

import com.priretec.fido.uaf.protocol.TrustedFacets;
import com.dalleria.common.logger.OnePassLogger;
import com.dalleria.touchen.onepass.sdk.SignJobHandler;

public class ServerConfig {
	/**
	 * A public mutable result code that this class never reads or changes itself.
	 */
	public static int resultCode = 0;

	// 서버와 통신하기 위한 데이터
	private static String baseUrl = "";
	/**
	 * Stays null until setSessionToken is called.
	 */
	private static String sessionToken = null;

	private static String tokenPath = "/interfToken/processRequest.do";
	private static String uafRequestPath = "/fido/deviceUaf/processUafRequest.do";
	private static String uafResponsePath = "/fido/deviceUaf/processUafResponse.do";
	private static String bizPath = "/interfBiz/processRequest.do";
	private static String deviceBizPath = "/interfDeviceBiz/processRequest.do";

	/**
	 * Changed only through setInitialized; nothing in this class sets it to true.
	 */
	private static boolean initialized = false;
	private static boolean secureFlag = true; // default: true
	private static String serverName = "";
	private static boolean loggable = true;

	private static boolean checkEnabled = true; // default: true
	private static boolean pending = false; // default: false

	/**
	 * The two parts are joined with no separator handling, so a base URL ending in a slash gives a
	 * double slash before the path, and the default empty base URL gives the bare path.
	 */
	public static String getTokenUrl() {
		return new StringBuilder().insert(0, baseUrl).append(tokenPath).toString();
	}

	public static void setInitialized(boolean initialized) {
		ServerConfig.initialized = initialized;
	}

	public static String getUafResponseUrl() {
		return new StringBuilder().insert(0, baseUrl).append(uafResponsePath).toString();
	}

	public static String getDeviceBizUrl() {
		return new StringBuilder().insert(0, baseUrl).append(deviceBizPath).toString();
	}

	/**
	 * Returns only the path, without the base URL, unlike getDeviceBizUrl.
	 */
	public static String getDeviceBizPath() {
		return ServerConfig.deviceBizPath;
	}

	public static String getBizUrl() {
		return new StringBuilder().insert(0, baseUrl).append(bizPath).toString();
	}

	public static String getUafRequestUrl() {
		return new StringBuilder().insert(0, baseUrl).append(uafRequestPath).toString();
	}

	public static String getBaseUrl() {
		return baseUrl;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static String getSessionToken() {
		return sessionToken;
	}

	public static boolean isSecureFlag() {
		return secureFlag;
	}

	public static String getServerName() {
		return serverName;
	}

	public static boolean isLoggable() {
		return loggable;
	}

	public static boolean isPending() {
		return pending;
	}

	public static boolean isCheckEnabled() {
		return checkEnabled;
	}

	/**
	 * The new base URL is logged before it is stored.
	 */
	public static void setBaseUrl(String baseUrl) {
		OnePassLogger.i(TrustedFacets.decode(""), SignJobHandler.decode(""),
				new StringBuilder().insert(0, TrustedFacets.decode("")).append(baseUrl).toString());

		ServerConfig.baseUrl = baseUrl;
	}

	public static void setSessionToken(String sessionToken) {
		ServerConfig.sessionToken = sessionToken;
	}

	public static void setServerName(String serverName) {
		ServerConfig.serverName = serverName;
	}

	/**
	 * Only the path is replaced; getUafRequestUrl picks it up on its next call.
	 */
	public static void setUafRequestPath(String requestPath) {
		ServerConfig.uafRequestPath = requestPath;
	}

	public static void setTokenPath(String tokenPath) {
		ServerConfig.tokenPath = tokenPath;
	}

	public static void setDeviceBizPath(String deviceBizPath) {
		ServerConfig.deviceBizPath = deviceBizPath;
	}

	public static void setUafResponsePath(String responsePath) {
		ServerConfig.uafResponsePath = responsePath;
	}

	public static void setBizPath(String bizPath) {
		ServerConfig.bizPath = bizPath;
	}

	public static void setLoggable(boolean loggable) {
		ServerConfig.loggable = loggable;
	}

	public static void setSecureFlag(boolean secureFlag) {
		ServerConfig.secureFlag = secureFlag;
	}

	public static void setCheckEnabled(boolean checkEnabled) {
		ServerConfig.checkEnabled = checkEnabled;
	}

	public static void setPending(boolean pending) {
		ServerConfig.pending = pending;
	}
}
