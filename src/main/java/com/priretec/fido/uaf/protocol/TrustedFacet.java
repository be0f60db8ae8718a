/*
 * Represents one trusted facet entry: a version and a list of facet IDs, with lookup by exact ID.
 * fromJson returns a new instance parsed with GsonHolder.GSON and leaves this one untouched, while
 * toJson serializes this one.
 */
package com.priretec.fido.uaf.protocol;

import com.priretec.fido.uaf.auth.crypto.SignatureVerifier;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;

public class TrustedFacet {

	private String[] ids;
	private Version version;
	
	public TrustedFacet fromJson(String jsonString) {
		return GsonHolder.GSON.fromJson(jsonString, TrustedFacet.class);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(SignatureVerifier.decodeString("")).append(version).append(SignatureVerifier.decodeString("")).append(ids).append(SignatureVerifier.decodeString(""));
		return sb.toString();
	}

	/**
	 * @return the ids
	 */
	public String[] getIds() {
		return ids;
	}

	/**
	 * @return the version
	 */
	public Version getVersion() {
		return version;
	}

	/**
	 * @param ids the ids to set
	 */
	public void setIds(String[] ids) {
		this.ids = ids;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(Version version) {
		this.version = version;
	}
	
	public String toJson() {
		return GsonHolder.GSON.toJson(this);
	}
	
	/**
	 * Linear scan with String.equals that returns at the first match; ids must be non-null, and a
	 * null search_id never matches.
	 */
	public boolean hasId(String search_id) {
		for( int i = 0; i < ids.length; i++) {
			if (ids[i].equals(search_id))
				return true;
		}
		return false;
	}
}
