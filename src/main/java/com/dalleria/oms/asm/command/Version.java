package com.dalleria.oms.asm.command;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.dalleria.oms.asm.context.LocalFailCountContext;

public class Version {
	private short major;
	private short minor;
	
	public Version(){
		
	}
	
    /**
	 * 
	 * Parse Version from JSON
	 * 
	 * @param jsonStr
	 * @return Version object
	 * @throws Exception when failed to parsing JSON
	 */
	public static Version fromJSON(String jsonStr) throws Exception {
		Gson gson = new GsonBuilder().create();
		try {
			return gson.fromJson(jsonStr, Version.class);
		} catch(JsonSyntaxException exc) {
			throw new Exception(Extension.decodeString(""));
		}
	}
	
	public short getMajor() {
		return major;
	}

	public String toString() {
		return LocalFailCountContext.decodeString("") + major + Extension.decodeString("") + minor + LocalFailCountContext.decodeString("");
	}

	/**
	 * 
	 * @param major The major version
	 * @param minor  The minor version
	 */
	public Version(short major, short minor) {
	    this.major = major;
        this.minor = minor;
    }
	
	public void setMinor(short minor) {
		this.minor = minor;
	}

	public String toJSON() {
		Gson gson = new GsonBuilder().create();
		return gson.toJson(this);
	}
	
	public short getMinor() {
		return minor;
	}
	
	public void setMajor(short major) {
		this.major = major;
	}
	
	/**
	 * 
	 * Generate pretty-printed JSON from this Version
	 * 
	 * @return JSON string
	 */
	public String toPrettyJSON() {
		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson gson = gsonBuilder.setPrettyPrinting().create();
		return gson.toJson(this);
	}
}
