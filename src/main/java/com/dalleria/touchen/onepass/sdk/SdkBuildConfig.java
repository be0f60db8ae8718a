/*
 * Fixed build constants for the SDK: a release, non-debug build of the urasm flavor with logging
 * and secure mode switched on.
 */
package com.dalleria.touchen.onepass.sdk;

public final class SdkBuildConfig {

	public static final String FLAVOR = "urasm";

	public static final boolean DEBUG = false;
	public static final String PACKAGE_NAME = "com.dalleria.touchen.onepass.sdk";
	public static final String BUILD_TYPE = "release";
	public static final String VERSION_NAME = "1.0.35.6";
	public static final String FLAVOR_SUFFIX = "";
	public static final boolean LOG_ENABLED = true;

	public static final boolean SECURE_MODE = true;
}
