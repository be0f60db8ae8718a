/*
 * Thin wrappers over Base64Core with fixed flags, plus xorDecode, which XORs characters
 * alternately with two keys working back from the end.
 */
package com.priretec.fido.util;

public class Base64Helper {
	
	public static String xorDecode(String base64)
	{
		int len = base64.length();
		char[] buf = new char[len];
		int k1 = 0x2c;
		int k2 = 0x13;

		// Walking back from the last index, positions alternate between k1 and k2; for length 3,
		// indexes 2 and 0 use k1 and index 1 uses k2.
		for (int i = len - 1; i >= 0; i--)
		{
			buf[i] = (char) (base64.charAt(i) ^ k1);

			if (i == 0)
			{
				break;
			}

			i--;

			buf[i] = (char) (base64.charAt(i) ^ k2);
		}

		return new String(buf);
	}

	public static byte[] encodeNoWrap(byte[] input)
	{
		return Base64Core.encode(input, Base64Core.FLAG_NO_WRAP);
	}

	public static byte[] decodeBase64(byte[] input)
	{
		return Base64Core.decode(input, Base64Core.FLAG_DEFAULT);
	}

	public static byte[] decodeBase64FromString(String input)
	{
		return Base64Core.decodeString(input, Base64Core.FLAG_DEFAULT);
	}

	public static String encodeNoWrapToString(byte[] input)
	{
		return Base64Core.encodeToString(input, Base64Core.FLAG_NO_WRAP);
	}
}
