/*
 * One checker is made per class name and reused: setObj swaps the value under test, each check
 * reads that current value, and every failure carries the class name into the exception message.
 */
package com.priretec.fido.uaf.util;

import com.priretec.fido.uaf.exception.InvalidException;

import java.lang.reflect.Array;
import java.util.Collection;

/**
 * Checks one value of a UAF protocol object at a time: set it with setObj, then call the checks.
 * Each failed check throws an InvalidException naming the checked class:
 * -9 missing, -10 empty, -11 length out of range, -12 unexpected value, -13 malformed.
 */
public class ObjectCheck {
	private final String className;
	private Object obj;

	public ObjectCheck(String className) {
		this.className = className;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	public void checkNotNull() throws InvalidException {
		if (obj == null) {
			throw new InvalidException(-9, className);
		}
	}

	public void checkNotEmpty() throws InvalidException {
		// A null value fails inside length with -9, not -10, so the empty check also covers a
		// missing value.
		if (length() == 0) {
			throw new InvalidException(-10, className);
		}
	}

	public void checkMaxLength(int max) throws InvalidException {
		if (length() > max) {
			throw new InvalidException(-11, className);
		}
	}

	public void checkMinLength(int min) throws InvalidException {
		if (length() < min) {
			throw new InvalidException(-11, className);
		}
	}

	public void checkEquals(String expected) throws InvalidException {
		// Compares the value's toString, so Integer 5 passes checkEquals("5").
		if (obj == null || !obj.toString().equals(expected)) {
			throw new InvalidException(-12, className);
		}
	}

	/** An AAID is a vendor and a model, four hex digits each, joined by '#'. */
	public void checkPairFormat(String value) throws InvalidException {
		// matches needs the whole string to fit: "1A2B#00FF" passes, while "1A2B#00FF0" and
		// "1A2B-00FF" fail.
		if (value == null || !value.matches("[0-9A-Fa-f]{4}#[0-9A-Fa-f]{4}")) {
			throw new InvalidException(-13, className);
		}
	}

	private int length() throws InvalidException {
		checkNotNull();
		if (obj instanceof CharSequence) {
			return ((CharSequence) obj).length();
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).size();
		}
		if (obj.getClass().isArray()) {
			return Array.getLength(obj);
		}
		// Any other type is measured by its text, so Integer 12345 has length 5.
		return obj.toString().length();
	}
}
