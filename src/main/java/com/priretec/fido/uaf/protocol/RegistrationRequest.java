/*
 * Models a UAF registration request: an operation header preset to "Reg", a challenge, a username
 * and a policy. It is written as a JSON array holding one request, so toJson10 wraps this object
 * and fromJson2 takes element 0 and copies its fields in. setChallenge stores URL-safe Base64 text
 * and generates random bytes when given null. validate() checks the header recursively, then the
 * challenge and username lengths, and that a policy is set.
 */
package com.priretec.fido.uaf.protocol;

import com.priretec.fido.uaf.application.Authenticator;
import com.priretec.fido.uaf.auth.common.AuthException;
import com.priretec.fido.uaf.auth.crypto.CryptoHelper;
import com.priretec.fido.uaf.exception.InvalidException;
import com.priretec.fido.util.Base64Wrapper;
import com.priretec.fido.uaf.util.ObjectCheck;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;
import com.dalleria.common.logger.OnePassLogger;

public class RegistrationRequest implements UAFObject {
	/**
	 * Bounds used by validate(): username at most 128, challenge between 8 and 64, applied to the
	 * stored Base64 text rather than the raw bytes.
	 */
	private final int userNameSize = 128;
	private final int challengeMaxSize = 64;
	private final int challengeMinSize = 8;
	private OperationHeader header;
	private String challenge;
	private String username;
	private Policy policy;
		
	private static final String CLASS_NAME = "RegistrationRequest";
	
	/**
	 * Each new request gets its own header with op "Reg"; setHeader replaces that header entirely.
	 */
	public RegistrationRequest() {
		header = new OperationHeader();
		header.setOp("Reg");
	}
	
	public String getChallenge() {
		return challenge;
	}
	
	public String getUsername() {
		return username;
	}
	
	@Override
	public String toJson10() {
		RegistrationRequest[] array = { this };
		return GsonHolder.GSON.toJson(array);
	}
	
	public void setUsername(String username) {
		this.username = username;
	}
	
	public void setHeaderAppID(String appID) {
		this.header.setAppID(appID);
	}
	
	@Override
	public void fromJson2(String json) {
		RegistrationRequest[] array = GsonHolder.GSON.fromJson(json, RegistrationRequest[].class);
		// An empty JSON array makes this index throw ArrayIndexOutOfBoundsException; elements
		// after the first are ignored.
		RegistrationRequest request = array[0];
		this.header = request.getHeader();
		this.username = request.getUsername();
		this.challenge = request.getChallenge();
		this.policy = request.getPolicy();
	}
	
	@Override
	public void validate() throws InvalidException {
		ObjectCheck checker = new ObjectCheck(getClass().getName());
		checker.setObj(header);
		checker.checkNotNull();
		// header is passed to the null check before header.validate(), which dereferences it and
		// also validates the version.
		header.validate();
		
		checker.setObj(challenge);
		checker.checkNotNull();
		checker.checkNotEmpty();
		checker.checkMaxLength(challengeMaxSize);
		checker.checkMinLength(challengeMinSize);
		
		checker.setObj(username);
		checker.checkNotNull();
		checker.checkNotEmpty();
		checker.checkMaxLength(userNameSize);
		
		checker.setObj(policy);
		checker.checkNotNull();
	}
	
	public OperationHeader getHeader() {
		return header;
	}
	
	public void setHeader(OperationHeader header) {
		this.header = header;
	}
	
	/**
	 * Takes raw bytes but stores their URL-safe Base64 text, so getChallenge returns encoded text,
	 * not the bytes passed in.
	 */
	public void setChallenge(byte[] challenge) {
		if(challenge == null) {
			// no challenge given: generate a random 32-byte one
			byte[] randomBytes = new byte[Operation.ChallengeSize];
			try {
				// CryptoHelper fills the buffer in place; an AuthException is logged and not
				// rethrown, so this setter never throws for it.
				CryptoHelper.generateRandomBytes(randomBytes);
			} catch (AuthException e) {
				OnePassLogger.e(CLASS_NAME, Authenticator.decodeString(""), e.getMessage());
			}
			this.challenge = Base64Wrapper.encodeUrlSafeToString(randomBytes);
		} else {
			this.challenge = Base64Wrapper.encodeUrlSafeToString(challenge);
		}
		
	}
	
	public Policy getPolicy() {
		return policy;
	}
	
	public void setPolicy(Policy policy) {
		this.policy = policy;
	}
}
