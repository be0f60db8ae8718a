/*
 * Binds a user name to a challenge with an HMAC so the pair can be checked later.
 * computeKeyedValue keys the HMAC of userName followed by challenge with the given secret, and
 * matches recomputes it the same way and compares. Both setters change the input, so a stored
 * keyed value matches only while the same pair and secret are used.
 */
package com.priretec.fido.uaf.protocol;

import com.priretec.fido.client.asm.protocol.StatusCode;
import com.priretec.fido.uaf.auth.common.AuthException;
import com.priretec.fido.uaf.auth.crypto.CryptoHelper;
import com.priretec.fido.uaf.metadata.MetadataTOCJwt;
import com.dalleria.common.logger.OnePassLogger;

public class ServerData {
	String userName;
	String challenge;
	private static final String CLASS_NAME = "ServerData";
	
	public ServerData(String userName, String challenge) {
		this.userName = userName;
		this.challenge = challenge;
	}
	
	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	public String computeKeyedValue(String hmacSecret) {
		StringBuilder sb = new StringBuilder();
		// The two strings are joined with no separator, e.g. "alice" and "x9Q" give "alicex9Q";
		// StringBuilder appends a null field as "null".
		sb.append(userName).append(challenge);

		String data = sb.toString();
		String keyedValue = null;
		try {
			// Stays null, and null is returned, when CryptoHelper throws AuthException.
			keyedValue = CryptoHelper.computeHmac(data, hmacSecret);
		} catch (AuthException e) {
			OnePassLogger.e(CLASS_NAME, MetadataTOCJwt.decodeString(""), e.getMessage());
		}
		return keyedValue;
	}
	
	public boolean matches(String keyedValue, String hmacSecret) {
		StringBuilder sb = new StringBuilder();
		sb.append(userName).append(challenge);
		
		String data = sb.toString();
		String actualKeyedValue = null;
		
		try {
			actualKeyedValue = CryptoHelper.computeHmac(data, hmacSecret);
		} catch (AuthException e) {
			OnePassLogger.e(CLASS_NAME, StatusCode.decodeString(""), e.getMessage());
		}
		
		// A failed HMAC gives false, and so does a null keyedValue because equals(null) is false;
		// only an exact string match returns true.
		if(actualKeyedValue == null) {
			return false;
		} else if(actualKeyedValue.equals(keyedValue)) {
			return true;
		} else {
			return false;
		}
	}
	
	public void setChallenge(String challenge) {
		this.challenge = challenge;
	}
}
