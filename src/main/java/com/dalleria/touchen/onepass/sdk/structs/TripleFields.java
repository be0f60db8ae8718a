/*
 * Three public string fields that default to empty and carry no behaviour.
 */
package com.dalleria.touchen.onepass.sdk.structs;

public class TripleFields {
    public String first = "";
    public String second = "";
    public String third = "";
}
