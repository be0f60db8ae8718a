/*
 * Collects arbitrary objects as Gson trees in one array and renders the whole context through
 * GsonHolder.GSON, either as JSON text or as URL-safe Base64 of that text.
 */
package com.dalleria.touchen.onepass.sdk.context;

import com.priretec.fido.util.Base64Wrapper;
import com.google.gson.JsonArray;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class CustomCmdsContext implements RequestContext {
    private JsonArray customCmds = null;

    public CustomCmdsContext() {
        this.customCmds = new JsonArray();
    }

    /**
     * Null arguments are ignored, so this method never adds a JSON null element.
     */
    public void addCommand(Object obj) {
        if (obj != null) {
            this.customCmds.add(GsonHolder.GSON.toJsonTree(obj));
        }
    }

    public JsonArray getCustomCmds() {
        return this.customCmds;
    }

    public void setCustomCmds(JsonArray customCmds) {
        this.customCmds = customCmds;
    }

    public String toJSON() {
        return GsonHolder.GSON.toJson(this);
    }

    /**
     * Encodes the bytes of toJSON's text in the platform default charset.
     */
    public String toJSONB64() {
        return Base64Wrapper.encodeUrlSafeToString(toJSON().getBytes());
    }
}
