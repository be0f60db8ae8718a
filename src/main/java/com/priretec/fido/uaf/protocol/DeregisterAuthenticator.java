/*
 * Names one authenticator registration to remove, by aaid and keyID. Gson serializes it with those
 * field names, and validate checks both fields before use.
 */
package com.priretec.fido.uaf.protocol;

import com.priretec.fido.uaf.exception.InvalidException;
import com.priretec.fido.uaf.util.ObjectCheck;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;
import com.google.gson.Gson;

public class DeregisterAuthenticator implements UAFObject {

	public String aaid;
	public String keyID;
	private final int aaidMaxSize = 9;
	private final int keyIDMaxSize = 2048;
	private final int keyIDMinSize = 32;

	public String getAaid() {
		return aaid;
	}

	public String getKeyID() {
		return keyID;
	}

	@Override
	public String toJson10() {
		return GsonHolder.GSON.toJson(this);
	}

	public void setAaid(String aaid) {
		this.aaid = aaid;
	}

	public void setKeyID(String keyID) {
		this.keyID = keyID;
	}

	@Override
	public void fromJson2(String json) {

		Gson gson = GsonHolder.GSON;
		DeregisterAuthenticator da = gson.fromJson(json, this.getClass());

		aaid = da.getAaid();
		keyID = da.getKeyID();
	}

	/**
	 * Checks aaid first, then keyID. aaid must be non-null, non-empty, at most 9 characters long
	 * and pass checkPairFormat. keyID must be non-null, non-empty and between 32 and 2048
	 * characters long.
	 */
	@Override
	public void validate() throws InvalidException {

		ObjectCheck objectCheck = new ObjectCheck(getClass().getName());

		objectCheck.setObj(aaid);
		objectCheck.checkNotNull();
		objectCheck.checkNotEmpty();
		objectCheck.checkMaxLength(aaidMaxSize);
		objectCheck.checkPairFormat(aaid);

		objectCheck.setObj(keyID);
		objectCheck.checkNotNull();
		objectCheck.checkNotEmpty();
		objectCheck.checkMaxLength(keyIDMaxSize);
		objectCheck.checkMinLength(keyIDMinSize);
	}
}
