/*
 * Computes SHA-1 digests incrementally. Bytes collect in a four-byte buffer, and each full
 * big-endian word goes into the 80-word schedule. Every 16th word triggers processBlock, which
 * expands the schedule, runs 80 rounds and adds the result into h0 to h4. digestTo appends the
 * padding and bit length, writes the 20-byte result and calls reset, so one instance can hash one
 * message after another.
 */
package com.dalleria.oms.auth.utility.crypto;

public class Sha1Digest {
    private static final int digestSize = 20;
    private static final int roundConst0 = 1518500249;
    private static final int roundConst1 = 1859775393;
    private static final int roundConst2 = -1894007588;
    private static final int roundConst3 = -899497514;
    /**
     * Counts every byte fed in, including padding; padMessage reads it before adding any padding.
     */
    private long byteCount;
    private int h0;
    private int h1;
    private int h2;
    private int h3;
    private int h4;
    /**
     * Next free slot in schedule; it stays in 0..15 between blocks.
     */
    private int wordIndex;
    private int[] schedule = new int[80];
    private byte[] buffer = new byte[4];
    private int bufferOffset = 0;

    public Sha1Digest() {
        reset();
    }

    private int rotateLeft(int value, int bits) {
        return (value >>> (32 - bits)) | (value << bits);
    }

    private int choose(int x, int y, int z) {
        return (x & y) | ((~x) & z);
    }

    private int majority(int x, int y, int z) {
        // Sets each bit where at least two of x, y and z are set.
        return (x | y) & z | y & x;
    }

    private int parity(int x, int y, int z) {
        return x ^ y ^ z;
    }

    /**
     * Bytes fed earlier through update are hashed together with data, since nothing resets before
     * the final padding.
     */
    public byte[] digest(byte[] data) {
        byte[] out = new byte[digestSize];
        update(data, 0, data.length);
        digestTo(out, 0);
        return out;
    }

    /**
     * out must have room for 20 bytes from index 0.
     */
    public void digestInto(byte[] out, byte[] data) {
        update(data, 0, data.length);
        digestTo(out, 0);
    }

    public int digestTo(byte[] out, int offset) {
        padMessage();
        writeInt(h0, out, offset);
        writeInt(h1, out, offset + 4);
        writeInt(h2, out, offset + 8);
        writeInt(h3, out, offset + 12);
        writeInt(h4, out, offset + 16);
        reset();
        return digestSize;
    }

    /**
     * Captures the bit length before the 0x80 marker and the zero bytes change byteCount, then
     * pads only to the next word boundary. The words up to 14 are already zero because
     * processBlock and reset clear the schedule. Example: an empty message gives word 0 as
     * 0x80000000, zeros in words 1 to 13 and length 0 in words 14 and 15.
     */
    public void padMessage() {
        long length = byteCount << 3;
        update((byte) -128);
        while (bufferOffset != 0) {
            update((byte) 0);
        }
        writeLength(length);
        processBlock();
    }

    public void reset() {
        byteCount = 0;
        bufferOffset = 0;
        int i = 0;
        while (true) {
            byte[] buf = buffer;
            if (i >= buf.length) {
                break;
            }
            buf[i] = 0;
            i++;
        }
        // Loads the standard SHA-1 initial chaining values.
        h0 = 1732584193;
        h1 = -271733879;
        h2 = -1732584194;
        h3 = 271733878;
        h4 = -1009589776;
        wordIndex = 0;
        int j = 0;
        while (true) {
            int[] words = schedule;
            if (j != words.length) {
                words[j] = 0;
                j++;
            } else {
                return;
            }
        }
    }

    protected void processBlock() {
        int i = 16;
        while (i <= 79) {
            int[] words = schedule;
            // Expands the 16 message words to 80, each the one-bit left rotation of an XOR of four
            // earlier words.
            words[i] = rotateLeft(((words[i - 3] ^ words[i - 8]) ^ words[i - 14]) ^ words[i - 16], 1);
            i++;
        }
        int a = h0;
        int b = h1;
        int c = h2;
        int d = h3;
        int e = h4;
        int t = 0;
        while (t <= 19) {
            int temp = e + roundConst0 + choose(b, c, d) + this.schedule[t] + rotateLeft(a, 5);
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = temp;
            t++;
        }
        while (t <= 39) {
            int temp = e + roundConst1 + parity(b, c, d) + this.schedule[t] + rotateLeft(a, 5);
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = temp;
            t++;
        }
        while (t <= 59) {
            int temp = e + roundConst2 + majority(b, c, d) + this.schedule[t] + rotateLeft(a, 5);
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = temp;
            t++;
        }
        while (t <= 79) {
            int temp = e + roundConst3 + parity(b, c, d) + this.schedule[t] + rotateLeft(a, 5);
            e = d;
            d = c;
            c = rotateLeft(b, 30);
            b = a;
            a = temp;
            t++;
        }
        this.h0 += a;
        this.h1 += b;
        this.h2 += c;
        this.h3 += d;
        this.h4 += e;
        // Clearing the schedule after each block makes unwritten words count as zero padding in
        // writeLength.
        this.wordIndex = 0;
        int k = 0;
        while (true) {
            int[] words = this.schedule;
            if (k != words.length) {
                words[k] = 0;
                k++;
            } else {
                return;
            }
        }
    }

    protected void processWord(byte[] data, int offset) {
        int[] words = this.schedule;
        int index = this.wordIndex;
        this.wordIndex = index + 1;
        words[index] = ((((data[offset] & 255) << 24) | ((data[offset + 1] & 255) << 16)) | ((data[offset + 2] & 255) << 8)) | (data[offset + 3] & 255);
        if (this.wordIndex == 16) {
            processBlock();
        }
    }

    private void writeInt(int value, byte[] out, int offset) {
        out[offset] = (byte) (value >>> 24);
        out[offset + 1] = (byte) (value >>> 16);
        out[offset + 2] = (byte) (value >>> 8);
        out[offset + 3] = (byte) value;
    }

    protected void writeLength(long length) {
        // With 15 words already used, the 64-bit length cannot fit, so this block is processed
        // first and the length goes into an otherwise empty block.
        if (this.wordIndex > 14) {
            processBlock();
        }
        this.schedule[14] = (int) (length >>> 32);
        this.schedule[15] = (int) length;
    }

    public void update(byte b) {
        byte[] buf = this.buffer;
        int pos = this.bufferOffset;
        this.bufferOffset = pos + 1;
        buf[pos] = b;
        if (this.bufferOffset == buf.length) {
            processWord(buf, 0);
            this.bufferOffset = 0;
        }
        this.byteCount++;
    }

    public void update(byte[] data, int offset, int len) {
        int pos = offset;
        int remaining = len;
        while (true) {
            int pending = this.bufferOffset;
            if (pending == 0 || remaining <= 0) {
                // Once the buffer is empty, whole words go straight to processWord, and byteCount
                // is added here because this path bypasses update(byte). The test is strictly
                // greater than 4, so a final exact four bytes take the byte path. Example: ten
                // aligned bytes give two direct words and two buffered bytes.
                while (remaining > this.buffer.length) {
                    processWord(data, pos);
                    pos += this.buffer.length;
                    remaining -= this.buffer.length;
                    this.byteCount += (long) this.buffer.length;
                }
                while (remaining > 0) {
                    update(data[pos]);
                    pos++;
                    remaining--;
                }
                return;
            }
            // Feeds single bytes until the buffer is word-aligned again.
            update(data[pos]);
            pos++;
            remaining--;
        }
    }
}
