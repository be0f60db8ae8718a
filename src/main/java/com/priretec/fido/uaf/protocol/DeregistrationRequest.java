/*
 * Builds a deregistration message from an OperationHeader whose op is "Dereg" and an array of
 * DeregisterAuthenticator entries. On the wire the request sits inside a one-element JSON array,
 * which toJson10 adds and fromJson2 removes.
 */
package com.priretec.fido.uaf.protocol;

import com.priretec.fido.uaf.exception.InvalidException;
import com.priretec.fido.uaf.util.ObjectCheck;
import com.dalleria.touchen.onepass.sdk.common.GsonHolder;
import com.google.gson.Gson;

public class DeregistrationRequest implements UAFObject {

	private OperationHeader header;
	private DeregisterAuthenticator[] authenticators;

	public void setOperation(String operation) {
		header.setAppID(operation);
	}

	public DeregisterAuthenticator[] getAuthenticators() {
		return authenticators;
	}

	/**
	 * Writes into the existing array, so the array must first be sized by the int constructor or
	 * supplied through setAuthenticators. The index must be below that size.
	 */
	public void setAuthenticatorAt(DeregisterAuthenticator authenticator, int index) {
		this.authenticators[index] = authenticator;
	}

	/**
	 * Requires a non-null header, delegates to header.validate, then requires a non-null
	 * authenticators array; the individual entries are not validated here.
	 */
	@Override
	public void validate() throws InvalidException {

		ObjectCheck objectCheck = new ObjectCheck(getClass().getName());

		objectCheck.setObj(header);
		objectCheck.checkNotNull();
		header.validate();

		objectCheck.setObj(this.authenticators);
		objectCheck.checkNotNull();
	}

	public DeregistrationRequest(int numRegisters) {
		this.header = new OperationHeader();
		this.header.setOp("Dereg");
		authenticators = new DeregisterAuthenticator[numRegisters];
	}

	/**
	 * Leaves authenticators null until setAuthenticators or fromJson2 assigns it.
	 */
	public DeregistrationRequest() {
		this.header = new OperationHeader();
		this.header.setOp("Dereg");
	}

	@Override
	public String toJson10() {
		DeregistrationRequest[] requests = new DeregistrationRequest[1];
		requests[0] = this;
		return GsonHolder.GSON.toJson(requests);
	}

	@Override
	public void fromJson2(String json) {

		Gson gson = GsonHolder.GSON;
		// Only element 0 of the parsed array is used, and any further elements are ignored.
		DeregistrationRequest[] requests = gson.fromJson(json, DeregistrationRequest[].class);
		DeregistrationRequest request = requests[0];
		
		header = request.getHeader();
		authenticators = request.getAuthenticators();
	}

	public OperationHeader getHeader() {
		return header;
	}

	public void setHeader(OperationHeader header) {
		this.header = header;
	}

	public void setAuthenticators(DeregisterAuthenticator[] authenticators) {
		this.authenticators = authenticators;
	}
}
