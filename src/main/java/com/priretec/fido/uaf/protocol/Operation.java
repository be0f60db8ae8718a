/*
 * Declares the operation names and the challenge size as constants, and provides a character XOR
 * transform with two aliases that call it directly.
 */
package com.priretec.fido.uaf.protocol;

public class Operation {
	public static final String Reg = "Reg";
	public static final String Auth = "Auth";
	public static final String Dereg = "Dereg";
	public static final int ChallengeSize = 32;

	// from the last character backwards, characters alternate between XOR keys 0x0d and 0x4a
	public static String decodeXor(String data) {

		// For a length of 3, indices 2 and 0 are XORed with 13 and index 1 with 74. The break ends
		// the loop after index 0 when the length is odd.
		int data_len = data.length();
		char[] chars = new char[data_len];
		data_len -= 1;
		char c1, c2;

		while (data_len >= 0) {
			c1 = data.charAt(data_len);
			chars[data_len] = (char) (c1 ^ 13);
			data_len -= 1;
			if (data_len < 0) {
				break;
			}
			c2 = data.charAt(data_len);
			chars[data_len] = (char) (c2 ^ 74);
			data_len -= 1;
		}

		return new String(chars);
	}

	public static String unscramble(String s) {
		return decodeXor(s);
	}

	public static String decode(String s) {
		return decodeXor(s);
	}
}
