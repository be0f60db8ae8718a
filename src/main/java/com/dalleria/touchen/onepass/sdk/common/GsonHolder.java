package com.dalleria.touchen.onepass.sdk.common;

import com.priretec.gson.Gson;
import com.priretec.gson.GsonBuilder;
import com.priretec.gson.annotations.Expose;

public class GsonHolder {
    @Expose
    public static final Gson GSON = new GsonBuilder().excludeFieldsWithModifiers(16, 128).disableHtmlEscaping().create();
}
