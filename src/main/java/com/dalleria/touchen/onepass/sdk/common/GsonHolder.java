/*
 * Holds one shared Gson that skips final and transient fields and leaves HTML characters
 * unescaped.
 */
package com.dalleria.touchen.onepass.sdk.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;

import java.lang.reflect.Modifier;

public class GsonHolder {
    @Expose
    public static final Gson GSON = new GsonBuilder().excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT).disableHtmlEscaping().create();
}
