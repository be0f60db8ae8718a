/*
 * Converts between byte arrays and hexadecimal text. Every encoder wrapper calls toHexString with
 * a fixed case flag and separator flag. fromHexString sends the string's bytes through
 * fromHexBytes.
 */
package com.dalleria.oms.auth.utility.crypto;

public class HexCodec {
	
	public static String toHexString(byte[] data, int forceUpper, int insertSeparator) {
		int dataLen = data.length;
		int blockCount = dataLen / 16;

		StringBuffer sb = new StringBuffer(256);
		// Runs blockCount + 1 passes of up to 16 bytes each. For 20 bytes, blockCount is 1, so
		// there is a 16-byte pass followed by a 4-byte pass.
		for (int block = 0; block <= blockCount; block++) {
			StringBuffer lineSb = new StringBuffer(83);
			int offset = block * 16;
			int len = Math.min(16, dataLen - offset);
			
			for (int idx = 0; idx < len; idx++) {
				int cursor = offset + idx;

				// Extract high nibble (bits 7–4) and low nibble (bits 3–0);
				// both passed to digitChar with base=16.
				char ch1 = ByteUtil.digitChar(data[cursor] >> 4 & 0x0F, 16);
				char ch2 = ByteUtil.digitChar(data[cursor] & 0x0F, 16);

				// forceUpper counts as lower case only when it is exactly 0, while insertSeparator
				// adds separators only when it is exactly 1.
				if (forceUpper == 0) {
					lineSb.append(Character.toLowerCase(ch1));
					lineSb.append(Character.toLowerCase(ch2));
				} else {
					lineSb.append(Character.toUpperCase(ch1));
					lineSb.append(Character.toUpperCase(ch2));
				}
				if (insertSeparator == 1 && !(block == blockCount && idx == len - 1)) {
					lineSb.append(BigIntMath.decode(""));
				}
			}
			sb.append(lineSb.toString());
		}
		return sb.toString();
	}

	public static String toHexUpper(byte[] data) {
		return toHexString(data, 1, 0);
	}

	public static String toHexLower(byte[] data) {
		return toHexString(data, 0, 0);
	}

	public static String toHexLowerSeparated(byte[] data) {
		return toHexString(data, 0, 1);
	}

	public static String toHexUpperSeparated(byte[] data) {
		return toHexString(data, 1, 1);
	}

	public static byte[] fromHexBytes(byte[] src) {
		// An odd length returns null, and an empty input gives an empty array. The characters
		// themselves are never checked.
		if (src.length % 2 == 1) {
			return null;
		}
		byte[] result = new byte[src.length / 2];
		int i = 0;
		while (i < src.length) {
			int nibble1 = src[i];
			if (nibble1 >= 97) {
				nibble1 -= 87;  // a–f
			} else if (nibble1 >= 65) {
				nibble1 -= 55;  // A–F
			} else {
				nibble1 -= 48;  // 0–9
			}
			int nibble2 = src[i + 1];
			if (nibble2 >= 97) {
				nibble2 -= 87;
			} else if (nibble2 >= 65) {
				nibble2 -= 55;
			} else {
				nibble2 -= 48;
			}
			// For the input "7f", '7' (55) minus 48 gives 7 and 'f' (102) minus 87 gives 15, so
			// the byte is (7 << 4) + 15 = 127.
			result[i / 2] = (byte) ((nibble1 << 4) + nibble2);
			i += 2;
		}
		return result;
	}

	public static byte[] fromHexString(String hexStr) {
		// getBytes uses the platform default charset, which encodes the hex digits 0-9, a-f and
		// A-F as their single ASCII bytes.
		return fromHexBytes(hexStr.getBytes());
	}
	
}
