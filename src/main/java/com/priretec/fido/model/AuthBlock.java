/*
 * A Gson-mapped record that pairs an integer index with a MeasurementData key, a StatusInfo and a
 * CounterInfo. parse fills the fields by reflection from a JSON string, and toJson writes them
 * back pretty-printed, so the private field names are the JSON keys and renaming one changes the
 * format.
 */
package com.priretec.fido.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dalleria.oms.asm.context.LockStatusContext;
import com.dalleria.oms.auth.utility.crypto.TlvParser3;

public class AuthBlock {
	
	private int index;						//인덱스
	private MeasurementData key;
	private StatusInfo status;				//Status정보
	private CounterInfo counter;				//Counter정보

	public AuthBlock()
	{
		super();
	}
	
	/**
	 * A null or empty json yields null from Gson rather than an exception; malformed JSON becomes
	 * an Exception whose message comes from TlvParser3.decode.
	 */
	public static AuthBlock parse(String json) throws Exception
	{
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		try {
			return gson.fromJson(json, AuthBlock.class);
		} catch (JsonSyntaxException e) {
			throw new Exception(TlvParser3.decode(""));
		}
	}
	
	public String toJson() {
		return new GsonBuilder().setPrettyPrinting().create().toJson(this);
	}
	
	@Override
	public String toString() {
		// Prints index, status, key, then counter, which is not declaration order, with strings
		// from LockStatusContext.decodeString and TlvParser3.decode alternating between them;
		// nested objects print through their own toString.
		return new StringBuilder().insert(0, LockStatusContext.decodeString("")).
				append(index).append(TlvParser3.decode("")).append(status)
				.append(LockStatusContext.decodeString("")).append(key).append(TlvParser3.decode(""))
				.append(counter).append(LockStatusContext.decodeString("")).toString();
	}

	public MeasurementData getKey() {
		return key;
	}

	public StatusInfo getStatus() {
		return status;
	}

	public CounterInfo getCounter() {
		return counter;
	}

	public int getIndex() {
		return index;
	}

	public void setKey(MeasurementData key) {
		this.key = key;
	}

	public void setStatus(StatusInfo status) {
		this.status = status;
	}

	public void setCounter(CounterInfo counter) {
		this.counter = counter;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
