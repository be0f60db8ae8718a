package com.priretec.fido.util;

public class Base64Wrapper {

    /**
     * Decode the Base64-encoded data in input and return the data in
     * a new byte array.
     *
     * <p>The padding '=' characters at the end are considered optional, but
     * if any are present, there must be the correct number of them.
     *
     * @param   input the data to decode
     *
     * @return  the decoded data
     *
     * @throws  IllegalArgumentException
     *          if the input contains incorrect padding
     */
    public static byte[] decodeUrlSafe(byte[] input) {
        return Base64Core.decode(input, Base64Core.FLAG_URL_SAFE);
    }

	public static byte[] encodeUrlSafe(byte[] input) {

		return Base64Core.encode(input, Base64Core.FLAG_NO_PADDING | Base64Core.FLAG_NO_WRAP | Base64Core.FLAG_URL_SAFE);
	}

	public static byte[] decodeUrlSafeFromString(String input) {

		return Base64Core.decodeString(input, Base64Core.FLAG_URL_SAFE);
	}

	public static String encodeUrlSafeToString(byte[] input) {

		return Base64Core.encodeToString(input, Base64Core.FLAG_NO_PADDING | Base64Core.FLAG_NO_WRAP | Base64Core.FLAG_URL_SAFE);
	}

}
