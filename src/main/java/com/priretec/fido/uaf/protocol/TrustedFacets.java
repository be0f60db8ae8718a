/*
 * Wraps the array of trusted facets parsed from JSON and answers whether any of them lists a given
 * facet ID. fromJson turns Gson parse failures into UAFException code -14. decodeString, also
 * reachable as decode, applies a character-wise XOR to its input.
 */
package com.priretec.fido.uaf.protocol;

import com.priretec.fido.uaf.application.SendUAFResponse;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;
import com.dalleria.touchen.onepass.sdk.SignJobHandler;

import com.google.gson.JsonParseException;
import com.priretec.fido.uaf.exception.UAFException;

import java.util.Arrays;

public class TrustedFacets {
	private TrustedFacet[] trustedFacets;
	
	// XOR-decodes a string from the end, alternating keys 5 and 88
	public static String decodeString(String encodeStr) {
		// Walks from the last character back: the last is XORed with 5, the one before with 88,
		// and so on, so parity of length picks the first key; e.g. length 3 uses 5, 88, 5 at
		// indexes 0, 1, 2.
		int nLen = encodeStr.length();
		char[] decodeChar = new char[nLen];
		for (int i = nLen-1; i >=0; i-=2) { 
			decodeChar[i]= (char)(encodeStr.charAt(i) ^ 5);
			if (i-1 < 0) 
				break; 
			decodeChar[i-1] = (char)(encodeStr.charAt(i-1) ^ 88);
		} 
		return new String(decodeChar);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(SendUAFResponse.decodeString("")).append(Arrays.toString(trustedFacets)).append(SignJobHandler.unscrambleString(""));
		return sb.toString();
	}

	public static TrustedFacets fromJson(String json) throws UAFException {
		try {
			return GsonHolder.GSON.fromJson(json, TrustedFacets.class);
		} catch (JsonParseException e) {
			// Only JsonParseException is converted, keeping its message under code -14.
			throw new UAFException(-14, e.getMessage());
		}
	}

	/**
	 * @return the trustedFacets
	 */
	public TrustedFacet[] getTrustedFacets() {
		return trustedFacets;
	}

	/**
	 * @param trustedFacets the trustedFacets to set
	 */
	public void setTrustedFacets(TrustedFacet[] trustedFacets) {
		this.trustedFacets = trustedFacets;
	}
	
	/**
	 * A null array counts as no facets and gives false; otherwise the first facet whose hasId
	 * matches ends the search.
	 */
	public boolean containsId(String FacetID) {
		if (trustedFacets == null)
			return false;
		
		for(int i = 0, size = trustedFacets.length; i < size; i++) {
			if(trustedFacets[i].hasId(FacetID) == true) 
				return true;
		}
		
		return false;
	}

	public String toJson() {
		return GsonHolder.GSON.toJson(this);
	}

	public static String decode(String s) {
		return decodeString(s);
	}
}
