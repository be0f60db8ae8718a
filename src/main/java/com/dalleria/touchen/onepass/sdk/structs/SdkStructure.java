package com.dalleria.touchen.onepass.sdk.structs;

/**
 * Marker interface for the SDK's data structures.
 */
public interface SdkStructure {
}
