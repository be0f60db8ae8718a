/*
 * An empty marker type shared by request context classes, such as the certificate-update and
 * version contexts.
 */
package com.dalleria.touchen.onepass.sdk.context;

public interface RequestContext {}
