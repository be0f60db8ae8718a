/*
 * Holds a UAF protocol version as major and minor numbers, defaulting to 1.0. The fields are boxed
 * Short, which lets validate() tell a missing number (code -9) from any version other than 1.0
 * (code -12). JSON conversion builds a private pretty-printing Gson rather than using the shared
 * GsonHolder instance.
 */
package com.priretec.fido.uaf.protocol;

import com.priretec.fido.uaf.exception.InvalidException;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class Version implements UAFObject {
	private Short major;
	private Short minor;

	public static boolean isDefaultVersion(Version version) {
		// Unboxes both fields, so a Version whose major or minor is null throws
		// NullPointerException here.
		if(version.major == 1 && version.minor == 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean isSameVersion(Version anotherVersion) {
		// getMajor() returns a primitive short, so != unboxes this.major and compares numbers, not
		// Short references.
		if(this.major != anotherVersion.getMajor())
			return false;
		if(this.minor != anotherVersion.getMinor())
			return false;
		return true;
	}
	
	/**
	 * @return the minor
	 */
	public short getMinor() {
		return minor;
	}

	/**
	 * @return the major
	 */
	public short getMajor() {
		return major;
	}

	/**
	 * @param minor the minor to set
	 */
	public void setMinor(short minor) {
		this.minor = minor;
	}

	public Version() {
		major = 1;
		minor = 0;
	}

	public Version(int major, int minor) {
		// The casts keep only the low 16 bits, so 65537 becomes 1 and 40000 becomes -25536.
		this.major = (short) major;
		this.minor = (short) minor;
	}

	/**
	 * @param major the major to set
	 */
	public void setMajor(short major) {
		this.major = major;
	}
	
	@Override
	public String toJson10() {
		GsonBuilder builder = new GsonBuilder();
		builder.setPrettyPrinting();
		Gson gson = builder.create();
		return gson.toJson(this);
	}
	
	@Override
	public void fromJson2(String json) {
		GsonBuilder builder = new GsonBuilder();
		builder.setPrettyPrinting();
		Gson gson = builder.create();
		Version version = gson.fromJson(json, getClass());
		// Copies through the primitive getters, which unbox the parsed values.
		this.major = version.getMajor();
		this.minor = version.getMinor();
	}

	@Override
	public void validate() throws InvalidException {
		if(major == null || minor == null) {
			throw new InvalidException(-9, getClass().getName());
		}

		if(major != 1 || minor != 0) {
			throw new InvalidException(-12, getClass().getName());
		}
	}
	
}
