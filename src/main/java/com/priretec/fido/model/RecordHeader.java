/*
 * Carries a header of byte codes, two ints and an array of ShortTriple items, read from and
 * written to pretty-printed JSON by Gson. Primitive fields default to zero when the JSON omits
 * them, and Gson builds each item from a nested JSON object.
 */
package com.priretec.fido.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dalleria.oms.asm.store.StoreCodec;
import com.dalleria.oms.bioserver.context.RequestContext;

import java.util.Arrays;

public class RecordHeader {
	private byte typeCode;
	private byte subCode;
	private byte level;
	private byte mode;
	private int count;
	private byte flags;
	private int size;
	/**
	 * Null after parse if the JSON has no items key; count and size are stored on their own, and
	 * nothing here keeps count equal to items.length.
	 */
	private ShortTriple[] items;

	/**
	 * Null or empty input gives null; malformed JSON becomes an Exception whose message comes from
	 * RequestContext.decode.
	 */
	public static RecordHeader parse(String json) throws Exception {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		try {
			return gson.fromJson(json, RecordHeader.class);
		} catch (JsonSyntaxException e) {
			throw new Exception(RequestContext.decode(""));
		}
	}

	public byte getMode() {
		return this.mode;
	}

	public byte getFlags() {
		return this.flags;
	}

	public byte getSubCode() {
		return this.subCode;
	}

	public byte getTypeCode() {
		return this.typeCode;
	}

	@Override
	public String toString() {
		// Arrays.toString prints "null" for a missing array and otherwise calls each ShortTriple's
		// toString, so item text follows that class's format.
		return StoreCodec.decodeString("") + this.size + RequestContext.decode("") + this.count
				+ StoreCodec.decodeString("") + this.mode
				+ RequestContext.decode("") + this.level
				+ StoreCodec.decodeString("") + this.subCode
				+ RequestContext.decode("") + this.flags
				+ StoreCodec.decodeString("") + this.typeCode
				+ RequestContext.decode("") + Arrays.toString(this.items)
				+ StoreCodec.decodeString("");
	}

	public void setFlags(byte flags) {
		this.flags = flags;
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	public int getSize() {
		return this.size;
	}

	public void setLevel(byte level) {
		this.level = level;
	}

	public void setSubCode(byte subCode) {
		this.subCode = subCode;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public byte getLevel() {
		return this.level;
	}

	public void setTypeCode(byte typeCode) {
		this.typeCode = typeCode;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Returns the stored array itself, so a caller's changes to its elements show in this header.
	 */
	public ShortTriple[] getItems() {
		return this.items;
	}

	public void setItems(ShortTriple[] items) {
		this.items = items;
	}

	public int getCount() {
		return this.count;
	}

	/**
	 * Gson skips a null items array by default, while all primitive fields are always written,
	 * zeros included.
	 */
	public String toJson() {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		return gson.toJson(this);
	}
}
