/*
 * A Gson-mapped status record, the status part of AuthBlock, with state, failCount, maxAttempts
 * and flags, all shorts. parse and toJson convert it to and from pretty-printed JSON keyed by
 * these field names.
 */
package com.priretec.fido.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dalleria.oms.asm.context.LockStatusContext;
import com.dalleria.oms.auth.storage2.KeyInfoColumns;

public class StatusInfo {
	
	private short state;				//state값
	private short failCount;			//failCount값
	private short maxAttempts;		//maxAttempts값
	private short flags;				//Flag
	
	public StatusInfo()
	{
		super();
	}
	
	/**
	 * Malformed JSON raises an Exception whose message comes from KeyInfoColumns.decode; a null or
	 * empty string yields null instead.
	 */
	public static StatusInfo parse(String json) throws Exception
	{
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		try {
			return gson.fromJson(json, StatusInfo.class);
		} catch (JsonSyntaxException e) {
			throw new Exception(KeyInfoColumns.decode(""));
		}
	}
	
	public String toJson() {
		return new GsonBuilder().setPrettyPrinting().create().toJson(this);
	}
	
	/**
	 * Prints the four fields in declaration order, with strings from
	 * LockStatusContext.decodeString and KeyInfoColumns.decode alternating before, between and
	 * after them.
	 */
	@Override
	public String toString() {
		return new StringBuilder().insert(0, LockStatusContext.decodeString("")).
				append(state).append(KeyInfoColumns.decode("")).append(failCount).append(LockStatusContext.decodeString("")).append(maxAttempts)
				.append(KeyInfoColumns.decode("")).append(flags).append(LockStatusContext.decodeString("")).toString();
	}

	public short getState() {
		return state;
	}

	public short getFailCount() {
		return failCount;
	}

	public short getMaxAttempts() {
		return maxAttempts;
	}

	public short getFlags() {
		return flags;
	}

	public void setState(short state) {
		this.state = state;
	}

	public void setFailCount(short failCount) {
		this.failCount = failCount;
	}

	public void setMaxAttempts(short maxAttempts) {
		this.maxAttempts = maxAttempts;
	}

	public void setFlags(short flags) {
		this.flags = flags;
	}
}
