/*
 * Holds three short values that Gson maps to and from JSON; RecordHeader keeps an array of these
 * as its items, so their JSON shape and toString text also appear inside a header.
 */
package com.priretec.fido.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dalleria.oms.asm.context.LocalFailCountContext;
import com.dalleria.oms.asm.store.StoreTextCodec;

public class ShortTriple {
	private short first;
	private short second;
	private short third;

	/**
	 * Leaves all three fields at zero for keys missing from parsed JSON.
	 */
	public ShortTriple() {
	}

	/**
	 * Null or empty input gives null; malformed JSON becomes an Exception with a message from
	 * StoreTextCodec.decodeString.
	 */
	public static ShortTriple parse(String json) throws Exception {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		try {
			return gson.fromJson(json, ShortTriple.class);
		} catch (JsonSyntaxException e) {
			throw new Exception(StoreTextCodec.decodeString(""));
		}
	}

	public short getFirst() {
		return this.first;
	}

	public short getThird() {
		return this.third;
	}

	@Override
	public String toString() {
		// Prints first, second, third in that order; RecordHeader.toString shows each item in this
		// format through Arrays.toString.
		return LocalFailCountContext.decodeString("") + this.first + StoreTextCodec.decodeString("")
				+ this.second + LocalFailCountContext.decodeString("")
				+ this.third + StoreTextCodec.decodeString("");
	}

	public ShortTriple(short first, short second, short third) {
		this.first = first;
		this.second = second;
		this.third = third;
	}

	public void setSecond(short second) {
		this.second = second;
	}

	public short getSecond() {
		return this.second;
	}

	public void setThird(short third) {
		this.third = third;
	}

	public void setFirst(short first) {
		this.first = first;
	}

	/**
	 * All three primitive fields are always written, zeros included.
	 */
	public String toJson() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}
}
