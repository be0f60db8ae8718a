/*
 * Holds two short values that Gson maps to and from JSON, with a no-argument constructor for
 * reflection and a two-argument one for direct use.
 */
package com.priretec.fido.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dalleria.oms.asm.context.LockStatusContext;
import com.dalleria.oms.auth.storage2.KeyInfoColumns;

public class ShortPair {
	private short first;
	private short second;

	/**
	 * Leaves both fields at zero, which is what a JSON object missing either key produces.
	 */
	public ShortPair() {
	}

	/**
	 * Null or empty input gives null; malformed JSON becomes an Exception carrying a message from
	 * KeyInfoColumns.decodeString.
	 */
	public static ShortPair parse(String json) throws Exception {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		try {
			return gson.fromJson(json, ShortPair.class);
		} catch (JsonSyntaxException e) {
			throw new Exception(KeyInfoColumns.decodeString(""));
		}
	}

	public short getSecond() {
		return second;
	}

	@Override
	public String toString() {
		// Prints first and then second between decoded labels.
		return LockStatusContext.decodeString("") + this.first + KeyInfoColumns.decodeString("") + this.second
				+ LockStatusContext.decodeString("");
	}

	public ShortPair(short first, short second) {
		this.first = first;
		this.second = second;
	}

	public void setFirst(short first) {
		this.first = first;
	}

	public short getFirst() {
		return this.first;
	}

	public void setSecond(short second) {
		this.second = second;
	}

	/**
	 * Both fields are primitives, so both keys are always written, even when zero.
	 */
	public String toJson() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}
}
