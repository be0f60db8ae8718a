/*
 * Computes SHA-1 digests incrementally. Input bytes are gathered four at a time into big-endian
 * words, sixteen words fill the schedule, and each full block runs eighty rounds into the five
 * chaining values. finishInto pads the message, writes the 20-byte result and resets, so one
 * instance can hash message after message; digest and digestInto wrap one array in a single call.
 * The state is mutable and unsynchronized, so an instance must not be shared across threads
 * without outside locking.
 */
package com.dalleria.touchen.onepass.sdk.common;

public class Sha1Digest {
    private static final int DIGEST_LENGTH = 20;
    private static final int ROUND1_K = 1518500249;
    private static final int ROUND2_K = 1859775393;
    private static final int ROUND3_K = -1894007588;
    private static final int ROUND4_K = -899497514;
    private int blockWordCount;
    /**
     * Holds a partial word of up to 4 bytes; bufferOffset counts how many of them are filled.
     */
    private byte[] buffer = new byte[4];
    private int bufferOffset = 0;
    /**
     * Counts the message bytes fed so far, which later supply the length field.
     */
    private long byteCount;
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;
    /**
     * Words 0-15 come from input and words 16-79 are expanded in processBlock.
     */
    private int[] schedule = new int[80];

    public Sha1Digest() {
        reset();
    }

    private int choose(int x, int y, int z) {
        return (x & y) | (~x & z);
    }

    private int majority(int x, int y, int z) {
        return (x & y) | (x & z) | (y & z);
    }

    private int parity(int x, int y, int z) {
        return (x ^ y) ^ z;
    }

    private int rotateLeft(int x, int n) {
        return (x << n) | (x >>> (32 - n));
    }

    public void reset() {
        this.byteCount = 0;
        this.bufferOffset = 0;
        int i = 0;
        while (true) {
            byte[] buf = this.buffer;
            if (i >= buf.length) {
                break;
            }
            buf[i] = 0;
            i++;
        }
        // Initial chaining values, restored on every reset so the next message starts fresh.
        this.hashA = 1732584193;
        this.hashB = -271733879;
        this.hashC = -1732584194;
        this.hashD = 271733878;
        this.hashE = -1009589776;
        this.blockWordCount = 0;
        int j = 0;
        while (true) {
            int[] w = this.schedule;
            if (j != w.length) {
                w[j] = 0;
                j++;
            } else {
                return;
            }
        }
    }

    protected void processBlock() {
        for (int t = 16; t <= 79; t++) {
            int[] w = this.schedule;
            w[t] = rotateLeft(((w[t - 3] ^ w[t - 8]) ^ w[t - 14]) ^ w[t - 16], 1);
        }
        int i = 0;
        int A = this.hashA;
        int B = this.hashB;
        int C = this.hashC;
        int D = this.hashD;
        int E = this.hashE;
        // Rounds 0-19 use choose, 20-39 and 60-79 use parity, and 40-59 use majority. Java int
        // overflow gives the required addition modulo 2^32.
        while (i <= 19) {
            int temp = rotateLeft(A, 5) + choose(B, C, D) + E + ROUND1_K + this.schedule[i];
            int rotatedB = rotateLeft(B, 30);
            i++;
            E = D;
            D = C;
            C = rotatedB;
            B = A;
            A = temp;
        }
        for (int t = 20; t <= 39; t++) {
            int temp = rotateLeft(A, 5) + parity(B, C, D) + E + ROUND2_K + this.schedule[t];
            int rotatedB = rotateLeft(B, 30);
            E = D;
            D = C;
            C = rotatedB;
            B = A;
            A = temp;
        }
        for (int t = 40; t <= 59; t++) {
            int temp = rotateLeft(A, 5) + majority(B, C, D) + E + ROUND3_K + this.schedule[t];
            int rotatedB = rotateLeft(B, 30);
            E = D;
            D = C;
            C = rotatedB;
            B = A;
            A = temp;
        }
        for (int t = 60; t <= 79; t++) {
            int temp = rotateLeft(A, 5) + parity(B, C, D) + E + ROUND4_K + this.schedule[t];
            int rotatedB = rotateLeft(B, 30);
            E = D;
            D = C;
            C = rotatedB;
            B = A;
            A = temp;
        }
        // Adds the block result into the chaining values, then clears the schedule so the next
        // block fills from index 0.
        this.hashA += A;
        this.hashB += B;
        this.hashC += C;
        this.hashD += D;
        this.hashE += E;
        this.blockWordCount = 0;
        int j = 0;
        while (true) {
            int[] w = this.schedule;
            if (j != w.length) {
                w[j] = 0;
                j++;
            } else {
                return;
            }
        }
    }

    protected void processWord(byte[] in, int inOff) {
        int[] w = this.schedule;
        int i = this.blockWordCount;
        this.blockWordCount = i + 1;
        // Builds a big-endian word, so bytes 0x80 0x01 0x02 0x03 give 0x80010203. Sign extension
        // of the first byte is shifted out by the 24-bit shift, and the other bytes are masked
        // with 255.
        w[i] = (in[inOff] << 24) | ((in[inOff + 1] & 255) << 16) | ((in[inOff + 2] & 255) << 8) | (in[inOff + 3] & 255);
        if (this.blockWordCount == 16) {
            processBlock();
        }
    }

    private void encodeInt(int v, byte[] out, int outOff) {
        out[outOff] = (byte) (v >>> 24);
        out[outOff + 1] = (byte) (v >>> 16);
        out[outOff + 2] = (byte) (v >>> 8);
        out[outOff + 3] = (byte) v;
    }

    protected void processLength(long bitLength) {
        // With 15 words stored there is no room for the two length words, so that block is
        // processed first and the length goes into a fresh, zeroed block.
        if (this.blockWordCount > 14) {
            processBlock();
        }
        int[] w = this.schedule;
        w[14] = (int) (bitLength >>> 32);
        w[15] = (int) bitLength;
    }

    /**
     * Writes 20 bytes at outOff, so output needs room up to outOff + 20; returns that count.
     */
    public int finishInto(byte[] output, int outOff) {
        padMessage();
        encodeInt(this.hashA, output, outOff);
        encodeInt(this.hashB, output, outOff + 4);
        encodeInt(this.hashC, output, outOff + 8);
        encodeInt(this.hashD, output, outOff + 12);
        encodeInt(this.hashE, output, outOff + 16);
        reset();
        return DIGEST_LENGTH;
    }

    public void updateByte(byte input) {
        byte[] buf = this.buffer;
        int i = this.bufferOffset;
        this.bufferOffset = i + 1;
        buf[i] = input;
        if (this.bufferOffset == buf.length) {
            processWord(buf, 0);
            this.bufferOffset = 0;
        }
        this.byteCount++;
    }

    public void updateBytes(byte[] in, int inOff, int len) {
        // Completes any partial word byte by byte so that the whole-word copying below starts
        // word-aligned.
        while (this.bufferOffset != 0 && len > 0) {
            updateByte(in[inOff]);
            len--;
            inOff++;
        }
        // The strict greater-than leaves the last 1 to 4 bytes for updateByte. For example, 11
        // bytes with an empty buffer send two words directly and buffer the remaining 3.
        while (len > this.buffer.length) {
            processWord(in, inOff);
            byte[] buf = this.buffer;
            inOff += buf.length;
            len -= buf.length;
            this.byteCount += buf.length;
        }
        while (len > 0) {
            updateByte(in[inOff]);
            len--;
            inOff++;
        }
    }

    public void padMessage() {
        // The length is captured before padding, since updateByte keeps counting the padding
        // bytes.
        long bitLength = this.byteCount << 3;
        // Byte.MIN_VALUE is 0x80, the single set bit that starts padding; zeros then complete the
        // current word.
        updateByte(Byte.MIN_VALUE);
        while (this.bufferOffset != 0) {
            updateByte((byte) 0);
        }
        processLength(bitLength);
        processBlock();
    }

    /**
     * Bytes fed earlier through the update methods are included in the result, and the instance is
     * reset afterwards.
     */
    public byte[] digest(byte[] data) {
        byte[] digest = new byte[DIGEST_LENGTH];
        updateBytes(data, 0, data.length);
        finishInto(digest, 0);
        return digest;
    }

    public void digestInto(byte[] output, byte[] data) {
        updateBytes(data, 0, data.length);
        finishInto(output, 0);
    }
}
