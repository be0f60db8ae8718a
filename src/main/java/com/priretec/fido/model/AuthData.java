package com.priretec.fido.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dalleria.oms.asm.FieldSeparators;
import com.dalleria.oms.auth.utility.crypto.TlvParser;

import java.util.Arrays;

public class AuthData {
	
	private String message;					//메시지
	private String userName;				//사용자명
	private short mode;					//모드flag
	private ShortPair[] keys;
	private String deviceId;				//디바이스ID
	private short level;						//레벨
	private short count;						//갯수
	private short[] codes;					//Short 배열
	/**
	 * In JSON this is an array of arrays of AuthBlock objects; the Arrays.toString call in
	 * toString goes one level deep, so each row prints as an array reference rather than as its
	 * blocks.
	 */
	private AuthBlock[][] blocks;				//Block 배열
	private short keyLength;
	private short flags;						//flag
	private int timeout;
	private boolean enabled;				
	private short version;					//version
	private String token;					//token
	private RecordHeader[] entries;		//RecordHeader배열
	private String[] names;
	private String url;
	
	/**
	 * A null or empty json yields null from Gson instead of throwing; malformed JSON becomes an
	 * Exception whose message comes from TlvParser.xorDecode.
	 */
	public static AuthData parse(String json) throws Exception
	{
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		try {
			return gson.fromJson(json, AuthData.class);
		} catch (JsonSyntaxException e) {
			throw new Exception(TlvParser.xorDecode(""));
		}
	}
	
	public String toJson() {
		return new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create().toJson(this);
	}
	
	public AuthData()
	{
		super();
	}
	
	public String getDeviceId(){
		return deviceId;
	}

	public short getMode() {
		return mode;
	}

	public short getKeyLength() {
		return keyLength;
	}

	public short getFlags() {
		return flags;
	}

	public int getTimeout() {
		return timeout;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public short getVersion() {
		return version;
	}

	public String getToken() {
		return token;
	}

	public RecordHeader[] getEntries() {
		return entries;
	}

	public String[] getNames() {
		return names;
	}

	public String getUrl() {
		return url;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public AuthBlock[][] getBlocks() {
		return blocks;
	}

	public short getLevel() {
		return level;
	}

	public short[] getCodes() {
		return codes;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Lists every field in declaration order. It starts with a string from FieldSeparators.decode,
	 * and after each field the next string alternates between TlvParser.xorDecode and
	 * FieldSeparators.decode; arrays go through Arrays.toString, which prints "null" for a null
	 * array.
	 */
	@Override
	public String toString() {
		return new StringBuilder().insert(0, FieldSeparators.decode(""))
				.append(message).append(TlvParser.xorDecode("")).append(userName).append(FieldSeparators.decode("")).append(mode).
				append(TlvParser.xorDecode("")).append(Arrays.toString(keys)).append(FieldSeparators.decode("")).append(deviceId).append(TlvParser.xorDecode(""))
				.append(level).append(FieldSeparators.decode("")).append(count).append(TlvParser.xorDecode("")).append(Arrays.toString(codes)).append(FieldSeparators.decode("")).append(Arrays
				.toString(blocks)).
				append(TlvParser.xorDecode("")).append(keyLength).append(FieldSeparators.decode("")).append(flags).append(TlvParser.xorDecode("")).append(timeout).append(FieldSeparators.decode(""))
				.append(enabled).append(TlvParser.xorDecode("")).append(version).append(FieldSeparators.decode("")).append(token).append(TlvParser.xorDecode("")).append(Arrays.toString(entries))
				.append(FieldSeparators.decode("")).append(Arrays.toString(names)).append(TlvParser.xorDecode("")).append(url).append(FieldSeparators.decode("")).toString();
	}

	public void setBlocks(AuthBlock[][] blocks) {
		this.blocks = blocks;
	}

	public void setLevel(short level) {
		this.level = level;
	}

	public void setCodes(short[] codes) {
		this.codes = codes;
	}

	public short getCount() {
		return count;
	}

	public void setCount(short count) {
		this.count = count;
	}

	public ShortPair[] getKeys() {
		return keys;
	}

	public void setKeys(ShortPair[] keys) {
		this.keys = keys;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setMode(short mode) {
		this.mode = mode;
	}

	public void setKeyLength(short keyLength) {
		this.keyLength = keyLength;
	}

	public void setFlags(short flags) {
		this.flags = flags;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setVersion(short version) {
		this.version = version;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setEntries(RecordHeader[] entries) {
		this.entries = entries;
	}

	public void setNames(String[] names) {
		this.names = names;
	}

	public void setUrl(String url){
		this.url = url;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
	
	
}
