/*
 * A Gson-mapped counter record, the counter part of AuthBlock, holding a long timestamp and a
 * retry count with its maximum as shorts. parse and toJson convert it to and from pretty-printed
 * JSON keyed by the field names.
 */
package com.priretec.fido.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dalleria.oms.asm.context.FailAuthContext;
import com.dalleria.oms.auth.storage2.ImageHeaderColumns;

public class CounterInfo {
	
	private long timestamp;					//timestamp		
	private short retryCount;				//retryCount값
	private short maxRetry;					//maxRetry값

	public CounterInfo()
	{
		super();
	}
	
	/**
	 * Malformed JSON raises an Exception whose message comes from ImageHeaderColumns.decode; a
	 * null or empty string yields null instead.
	 */
	public static CounterInfo parse(String json) throws Exception
	{
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		try {
			return gson.fromJson(json, CounterInfo.class);
		} catch (JsonSyntaxException e) {
			throw new Exception(ImageHeaderColumns.decode(""));
		}
	}
	
	public String toJson() {
		return new GsonBuilder().setPrettyPrinting().create().toJson(this);
	}
	
	/**
	 * Prints timestamp, then maxRetry, then retryCount, which is not declaration order, with
	 * strings from FailAuthContext.decodeString and ImageHeaderColumns.decode alternating before,
	 * between and after them.
	 */
	@Override
	public String toString() {
		return new StringBuilder().insert(0, FailAuthContext.decodeString("")).append(timestamp).
				append(ImageHeaderColumns.decode("")).append(maxRetry).append(FailAuthContext.decodeString("")).append(retryCount).
				append(ImageHeaderColumns.decode("")).toString();
	}

	public short getMaxRetry() {
		return maxRetry;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setMaxRetry(short maxRetry) {
		this.maxRetry = maxRetry;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public short getRetryCount() {
		return retryCount;
	}

	public void setRetryCount(short retryCount) {
		this.retryCount = retryCount;
	}
}
