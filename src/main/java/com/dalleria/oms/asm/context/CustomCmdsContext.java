/*
 * Accumulates arbitrary command objects as Gson trees in one JsonArray and serializes the context,
 * whose only field is that array, as JSON or Base64url JSON.
 */
package com.dalleria.oms.asm.context;

import com.google.gson.JsonArray;
import com.priretec.fido.util.Base64Wrapper;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class CustomCmdsContext {
	private JsonArray customCmds = null;
	
	public CustomCmdsContext() {
		super();
		this.customCmds = new JsonArray();
	}

	/**
	 * Null commands are ignored. Every other object is converted to a tree when it is added, so
	 * later changes to that object do not show up in the array.
	 */
	public void addCommand(Object objCmd) {
		if (objCmd != null)
			this.customCmds.add(GsonHolder.GSON.toJsonTree(objCmd));
	}

	public JsonArray getCustomCmds() {
		return customCmds;
	}

	public void setCustomCmds(JsonArray customCmds) {
		this.customCmds = customCmds;
	}
	
	public String toJSON() {
		return GsonHolder.GSON.toJson(this);
	}
	
	public String toJSONB64() {
		return Base64Wrapper.encodeUrlSafeToString(toJSON().getBytes());
	}
}
