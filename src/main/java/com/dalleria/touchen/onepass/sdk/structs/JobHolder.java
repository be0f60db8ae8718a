/*
 * Wraps a single private AppendJob reference and has no members that read or set it.
 */
package com.dalleria.touchen.onepass.sdk.structs;

public class JobHolder {
    private AppendJob job;
}
