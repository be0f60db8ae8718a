/*
 * Produces a deterministic byte stream. Each 20-byte block hashes the hex-digit form of a 16-bit
 * counter, a fixed six-byte suffix and the key, and the counter advances once per block. Equal key
 * and starting counter give equal output. The static asciiMode flag, shared by all instances,
 * replaces the stream with ASCII '0' bytes.
 */
package com.dalleria.touchen.onepass.sdk.common;

public class KeyStream {

	public int blockSize = 20;
	public static boolean asciiMode = false;
	public byte[] key = {};
	public byte[] block = new byte[20];
	public short counter = 0;

	public KeyStream() {
	}

	public KeyStream(short counter) {
		this.counter = counter;
	}

	public byte[] generateBytes(int len) {
		if (asciiMode) {
			byte[] out = new byte[len];
			for (int i = 0; i < len; i++) {
				out[i] = 0x30;
			}
			return out;
		}
		else {
			byte[] out = new byte[len];
			int n = 0, m;
			// Whole blocks are taken while more than one block remains, then a final partial or
			// full block. For len 45 that means 20, 20 and 5 bytes from three refills; len 0 uses
			// no refill.
			while ((m = len - n) > blockSize) {
				refillBlock();
				System.arraycopy(block, 0, out, n, blockSize);
				n += blockSize;
			}
			if (m > 0) {
				refillBlock();
				System.arraycopy(block, 0, out, n, m);
			}
			return out;
		}
	}

	void refillBlock() {

		final byte[] seed=
				{
						(byte) (counter >> 12 & 0x0F),
						(byte) (counter >> 8 & 0x0F),
						(byte) (counter >> 4 & 0x0F),
						(byte) (counter & 0x0F),

						(byte) 0x0E, (byte) 0x02, (byte) 0x05, (byte) 0x0A, (byte) 0x0C, (byte) 0x0D
				};
		// Each nibble becomes an uppercase hex digit: 0 to 9 add 0x30 and 10 to 15 add 0x37, so
		// counter 0x1A2B gives '1', 'A', '2', 'B'.
		seed[0] += (seed[0] < 10) ? 0x30 : 0x37;
		seed[1] += (seed[1] < 10) ? 0x30 : 0x37;
		seed[2] += (seed[2] < 10) ? 0x30 : 0x37;
		seed[3] += (seed[3] < 10) ? 0x30 : 0x37;

		Sha1Digest sha1Digest = new Sha1Digest();

		sha1Digest.updateBytes( seed, 0, seed.length);
		sha1Digest.updateBytes(key,0,key.length);
		sha1Digest.finishInto(this.block,0);
		// The counter is a short, so after 32767 it wraps to -32768, and the nibble masks then
		// yield "8000".
		counter++;
		return;
	}
}
