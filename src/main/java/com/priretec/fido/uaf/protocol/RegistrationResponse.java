/*
 * Models a UAF registration response holding a "Reg" header, an fcParams string and a growable
 * list of registration assertions. Like the request, it is written as a one-element JSON array and
 * fromJson2 unwraps element 0 into this instance. Assertions are added singly or from an array and
 * read back as the live list or as a copied array. getFcParamsHash digests the fcParams text, and
 * validate() needs a header, non-empty fcParams and at least one assertion, each validated in
 * turn.
 */
package com.priretec.fido.uaf.protocol;

import com.priretec.fido.uaf.application.Authenticator;
import com.priretec.fido.uaf.auth.common.AuthException;
import com.priretec.fido.uaf.auth.crypto.CryptoHelper;
import com.priretec.fido.uaf.exception.InvalidException;
import com.priretec.fido.uaf.util.ObjectCheck;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;
import com.dalleria.common.logger.OnePassLogger;

import java.util.ArrayList;

public class RegistrationResponse implements UAFObject {
	private OperationHeader header;
	private String fcParams;
	private ArrayList<AuthenticatorRegistrationAssertion> assertions;
	
	private static final String CLASS_NAME = "RegistrationResponse";
	
	public RegistrationResponse() {
		header = new OperationHeader();
		header.setOp("Reg");
		// The list is created here so the add methods and validate() can use it without a null
		// check.
		assertions = new ArrayList<AuthenticatorRegistrationAssertion>();
	}

	public void setHeaderAppID(String appID) {
		this.header.setAppID(appID);
	}
	
	public String getFcParams() {
		return fcParams;
	}
	
	@Override
	public String toJson10() {
		RegistrationResponse[] array = { this };
		return GsonHolder.GSON.toJson(array);
	}
	
	public void setFcParams(String fcParams) {
		this.fcParams = fcParams;
	}
	
	@Override
	public void fromJson2(String json) {
		RegistrationResponse[] array = GsonHolder.GSON.fromJson(json, RegistrationResponse[].class);
		RegistrationResponse response = array[0];
		this.header = response.getHeader();
		this.fcParams = response.getFcParams();
		this.assertions = response.getAssertions();
	}
	
	public AuthenticatorRegistrationAssertion[] getAssertionArray() {
		// Builds a new array sized to the list, so changing the array leaves the response
		// unchanged; getAssertions instead returns the list itself.
		return assertions.toArray(new AuthenticatorRegistrationAssertion[assertions.size()]);
	}
	
	public ArrayList<AuthenticatorRegistrationAssertion> getAssertions() {
		return assertions;
	}
	
	/**
	 * Appends in array order and keeps duplicates; a null array throws NullPointerException at
	 * assertions.length.
	 */
	public void addAssertions(AuthenticatorRegistrationAssertion[] assertions) {
		for(int i = 0; i < assertions.length; i++) {
			this.assertions.add(assertions[i]);
		}
	}
	
	public void addAssertion(AuthenticatorRegistrationAssertion assertion) {
		this.assertions.add(assertion);
	}
	
	public OperationHeader getHeader() {
		return header;
	}
	
	public void setHeader(OperationHeader header) {
		this.header = header;
	}
	
	/**
	 * Hashes the fcParams text's bytes in the platform default charset; fcParams must be set, and
	 * an AuthException is logged and yields null, so callers must handle null.
	 */
	public byte[] getFcParamsHash() {
		try {
			return CryptoHelper.computeHash(fcParams.getBytes());
		} catch (AuthException e) {
			OnePassLogger.e(CLASS_NAME, Authenticator.decodeString(""), e.getMessage());
		}
		return null;
	}
	
	@Override
	public void validate() throws InvalidException {
		ObjectCheck checker = new ObjectCheck(getClass().getName());
		checker.setObj(header);
		checker.checkNotNull();
		header.validate();
		
		checker.setObj(fcParams);
		checker.checkNotNull();
		checker.checkNotEmpty();
		
		// An empty list fails with code -10 before any assertion is checked.
		if(assertions.size() == 0) {
			throw new InvalidException(-10, getClass().getName());
		}
		
		// Assertions are validated in list order and the first failure propagates out.
		for(int i = 0; i < assertions.size(); i++) {
			assertions.get(i).validate();
		}
	}
}
