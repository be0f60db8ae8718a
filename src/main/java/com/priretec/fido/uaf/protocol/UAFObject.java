/*
 * Contract shared by protocol messages: serialize to JSON, load JSON into this instance, and
 * validate fields.
 */
package com.priretec.fido.uaf.protocol;

import com.priretec.fido.uaf.exception.InvalidException;

public interface UAFObject {
	public String toJson10();
	public void validate() throws InvalidException;
	public void fromJson2(String json) throws InvalidException;
}
