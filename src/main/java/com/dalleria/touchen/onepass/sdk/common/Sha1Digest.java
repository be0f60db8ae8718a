package com.dalleria.touchen.onepass.sdk.common;

public class Sha1Digest {
    private static final int DIGEST_LENGTH = 20;
    private static final int ROUND1_K = 1518500249;
    private static final int ROUND2_K = 1859775393;
    private static final int ROUND3_K = -1894007588;
    private static final int ROUND4_K = -899497514;
    private int blockWordCount;
    private byte[] buffer = new byte[4];
    private int bufferOffset = 0;
    private long byteCount;
    private int hashA;
    private int hashB;
    private int hashC;
    private int hashD;
    private int hashE;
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
            byte[] bArr = this.buffer;
            if (i >= bArr.length) {
                break;
            }
            bArr[i] = 0;
            i++;
        }
        this.hashA = 1732584193;
        this.hashB = -271733879;
        this.hashC = -1732584194;
        this.hashD = 271733878;
        this.hashE = -1009589776;
        this.blockWordCount = 0;
        int i2 = 0;
        while (true) {
            int[] iArr = this.schedule;
            if (i2 != iArr.length) {
                iArr[i2] = 0;
                i2++;
            } else {
                return;
            }
        }
    }

    protected void processBlock() {
        for (int t = 16; t <= 79; t++) {
            int[] iArr = this.schedule;
            iArr[t] = rotateLeft(((iArr[t - 3] ^ iArr[t - 8]) ^ iArr[t - 14]) ^ iArr[t - 16], 1);
        }
        int i = 0;
        int A = this.hashA;
        int B = this.hashB;
        int C = this.hashC;
        int D = this.hashD;
        int E = this.hashE;
        while (i <= 19) {
            int temp = rotateLeft(A, 5) + choose(B, C, D) + E + ROUND1_K + this.schedule[i];
            int B2 = rotateLeft(B, 30);
            i++;
            E = D;
            D = C;
            C = B2;
            B = A;
            A = temp;
        }
        for (int i2 = 20; i2 <= 39; i2++) {
            int temp2 = rotateLeft(A, 5) + parity(B, C, D) + E + ROUND2_K + this.schedule[i2];
            int B3 = rotateLeft(B, 30);
            E = D;
            D = C;
            C = B3;
            B = A;
            A = temp2;
        }
        for (int i3 = 40; i3 <= 59; i3++) {
            int temp3 = rotateLeft(A, 5) + majority(B, C, D) + E + ROUND3_K + this.schedule[i3];
            int B4 = rotateLeft(B, 30);
            E = D;
            D = C;
            C = B4;
            B = A;
            A = temp3;
        }
        for (int i4 = 60; i4 <= 79; i4++) {
            int temp4 = rotateLeft(A, 5) + parity(B, C, D) + E + ROUND4_K + this.schedule[i4];
            int B5 = rotateLeft(B, 30);
            E = D;
            D = C;
            C = B5;
            B = A;
            A = temp4;
        }
        this.hashA += A;
        this.hashB += B;
        this.hashC += C;
        this.hashD += D;
        this.hashE += E;
        this.blockWordCount = 0;
        int i5 = 0;
        while (true) {
            int[] iArr2 = this.schedule;
            if (i5 != iArr2.length) {
                iArr2[i5] = 0;
                i5++;
            } else {
                return;
            }
        }
    }

    protected void processWord(byte[] in, int inOff) {
        int[] iArr = this.schedule;
        int i = this.blockWordCount;
        this.blockWordCount = i + 1;
        iArr[i] = (in[inOff] << 24) | ((in[inOff + 1] & 255) << 16) | ((in[inOff + 2] & 255) << 8) | (in[inOff + 3] & 255);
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
        if (this.blockWordCount > 14) {
            processBlock();
        }
        int[] iArr = this.schedule;
        iArr[14] = (int) (bitLength >>> 32);
        iArr[15] = (int) bitLength;
    }

    public int finishInto(byte[] output, int outOff) {
        padMessage();
        encodeInt(this.hashA, output, outOff);
        encodeInt(this.hashB, output, outOff + 4);
        encodeInt(this.hashC, output, outOff + 8);
        encodeInt(this.hashD, output, outOff + 12);
        encodeInt(this.hashE, output, outOff + 16);
        reset();
        return 20;
    }

    public void updateByte(byte input) {
        byte[] bArr = this.buffer;
        int i = this.bufferOffset;
        this.bufferOffset = i + 1;
        bArr[i] = input;
        if (this.bufferOffset == bArr.length) {
            processWord(bArr, 0);
            this.bufferOffset = 0;
        }
        this.byteCount++;
    }

    public void updateBytes(byte[] in, int inOff, int len) {
        while (this.bufferOffset != 0 && len > 0) {
            updateByte(in[inOff]);
            len--;
            inOff++;
        }
        while (len > this.buffer.length) {
            processWord(in, inOff);
            byte[] bArr = this.buffer;
            inOff += bArr.length;
            len -= bArr.length;
            this.byteCount += (long) bArr.length;
        }
        while (len > 0) {
            updateByte(in[inOff]);
            len--;
            inOff++;
        }
    }

    public void padMessage() {
        long bitLength = this.byteCount << 3;
        updateByte(Byte.MIN_VALUE);
        while (this.bufferOffset != 0) {
            updateByte((byte) 0);
        }
        processLength(bitLength);
        processBlock();
    }

    public byte[] digest(byte[] data) {
        byte[] digest = new byte[20];
        updateBytes(data, 0, data.length);
        finishInto(digest, 0);
        return digest;
    }

    public void digestInto(byte[] output, byte[] data) {
        updateBytes(data, 0, data.length);
        finishInto(output, 0);
    }
}
