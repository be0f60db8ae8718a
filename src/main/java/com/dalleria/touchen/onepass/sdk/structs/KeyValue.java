/*
 * A mutable key and value string pair. Both fields start as null until their setters are called.
 */
package com.dalleria.touchen.onepass.sdk.structs;

public class KeyValue {
    private String key;
    private String value;

    public String getKey() {
        return this.key;
    }

    public String getValue() {
        return this.value;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
