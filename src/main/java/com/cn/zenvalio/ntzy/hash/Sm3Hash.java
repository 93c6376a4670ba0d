/*
 * Implements the SM3 hash steps that Sm3Stream drives: padMessage appends the single 1 bit, zero
 * padding and the big-endian bit length, and compress runs 64 rounds over one 64-byte block
 * against a 32-byte chaining value. Bytes are read and written as big-endian 32-bit words, and
 * word additions rely on Java int overflow to wrap modulo 2^32. toHexDigest hashes a whole array
 * at once through a fresh Sm3Stream.
 */
package com.cn.zenvalio.ntzy.hash;

import com.cn.zenvalio.ntzy.crypto.HexUtil;

public class Sm3Hash {

    /**
     * Starting chaining value of 32 bytes; Sm3Stream clones it because each compression result is
     * copied into its state array, which would otherwise overwrite this shared array.
     */
    public static final byte[] INITIAL_STATE = new byte[]{0x73, (byte) 0x80, 0x16, 0x6f, 0x49, 0x14, (byte) 0xb2, (byte) 0xb9,
            0x17, 0x24, 0x42, (byte) 0xd7, (byte) 0xda, (byte) 0x8a, 0x06, 0x00, (byte) 0xa9, 0x6f, 0x30, (byte) 0xbc,
            0x16, 0x31, 0x38, (byte) 0xaa, (byte) 0xe3, (byte) 0x8d, (byte) 0xee, 0x4d, (byte) 0xb0, (byte) 0xfb, 0x0e, 0x4e};
    /**
     * The first 16 rounds use one constant and rounds 16 to 63 the other, matching the switch in
     * ff and gg.
     */
    private static int[] ROUND_CONSTANTS = new int[64];

    static {
        for (int i = 0; i < 16; i++) {
            ROUND_CONSTANTS[i] = (int) 0x79CC4519L;
        }
        for (int i = 16; i < 64; i++) {
            ROUND_CONSTANTS[i] = (int) 0x7A879D8AL;
        }
    }

    private static byte[] intToBytesLE(int i) {
        return new byte[]{(byte) i, (byte) (i >> 8), (byte) (i >> 16), (byte) (i >> 24)};
    }

    private static byte[] reverseBytes(byte[] a) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < r.length; i++) {
            r[i] = a[r.length - i - 1];
        }
        return r;
    }

    /**
     * Rotates the whole array left by i bits, for i from 1 to 7, as one circular big-endian bit
     * string: each byte keeps its shifted-up low bits plus the top i bits of the next byte, and
     * the last byte wraps to the first. Example, i = 4 on {0x12, 0x34}: r[0] = 0x20 | 0x03 = 0x23
     * and r[1] = 0x40 | 0x01 = 0x41.
     */
    private static byte[] shiftBytesLeft(byte[] a, int i) {
        byte[] r = new byte[a.length];
        for (int j = 0; j < r.length; j++) {
            r[j] = (byte) (((byte) ((a[j] & 0xFF) << i)) | ((byte) ((a[(j + 1) % r.length] & 0xFF) >> (8 - i))));
        }
        return r;
    }

    private static byte[] rotateBytes(byte[] a, int n) {
        byte[] r = new byte[a.length];
        System.arraycopy(a, n, r, 0, r.length - n);
        System.arraycopy(a, 0, r, r.length - n, n);
        return r;
    }

    private static int readIntLE(byte[] a) {
        return (a[0] & 0xFF) << 0 | (a[1] & 0xFF) << 8 | (a[2] & 0xFF) << 16 | (a[3] & 0xFF) << 24;
    }

    private static byte[] toBytes(int a) {
        return reverseBytes(intToBytesLE(a));
    }

    /**
     * The length must be a multiple of four: 32 bytes give 8 words, 64 give 16.
     */
    private static int[] bytesToWords(byte[] a) {
        int[] r = new int[a.length / 4];
        byte[] t = new byte[4];
        for (int i = 0; i < a.length; i += 4) {
            System.arraycopy(a, i, t, 0, 4);
            r[i / 4] = bytesToWord(t);
        }
        return r;
    }

    private static byte[] longToBytesLE(long a) {
        byte[] r = new byte[8];
        for (int i = 0; i < 8; i++) {
            r[i] = (byte) (0xFF & (a >> (i * 8)));
        }
        return r;
    }

    private static int parity(int x, int y, int z) {
        return x ^ y ^ z;
    }

    private static int majority(int x, int y, int z) {
        return x & y | x & z | y & z;
    }

    private static int xorThree(int x, int y, int z) {
        return x ^ y ^ z;
    }

    private static int choose(int x, int y, int z) {
        return y & x | ~x & z;
    }

    private static int permuteP0(int x) {
        return x ^ rotateLeftByBytes(x, 9) ^ rotateLeftByBytes(x, 17);
    }

    private static int permuteP1(int x) {
        return x ^ rotateLeftByBytes(x, 15) ^ rotateLeftByBytes(x, 23);
    }

    private static int gg(int x, int y, int z, int j) {
        return j >= 0 && j <= 15 ? xorThree(x, y, z) : choose(x, y, z);
    }

    private static int ff(int x, int y, int z, int j) {
        return j >= 0 && j <= 15 ? parity(x, y, z) : majority(x, y, z);
    }
    /**
     * Rotates a left by n bits through its big-endian bytes, whole bytes first and then the
     * leftover bits. Example: n = 12 is one byte rotation then a 4-bit shift, and n = 32 reduces
     * to 0 and returns a unchanged.
     */
    private static int rotateLeftByBytes(int a, int n) {
        n %= 32;
        byte[] raw = toBytes(a);
        int byteRotations = n / 8;
        int bitsToRotate = n % 8;

        if (byteRotations > 0) {
            raw = rotateBytes(raw, byteRotations);
        }
        if (bitsToRotate > 0) {
            raw = shiftBytesLeft(raw, bitsToRotate);
        }
        return bytesToWord(raw);
    }

    private static int bytesToWord(byte[] bs) {
        return readIntLE(reverseBytes(bs));
    }

    private static byte[] wordsToBytes(int[] a) {
        byte[] r = new byte[a.length * 4];
        for (int i = 0; i < a.length; i++) {
            System.arraycopy(toBytes(a[i]), 0, r, i * 4, 4);
        }
        return r;
    }

    /**
     * vi is the 8-word chaining value and bi the 16-word block; after 64 rounds the registers are
     * XORed with vi to give the next chaining value. Each old value is moved on before a and e are
     * overwritten.
     */
    private static int[] compressBlock(int[] vi, int[] bi) {
        int a = vi[0];
        int b = vi[1];
        int c = vi[2];
        int d = vi[3];
        int e = vi[4];
        int f = vi[5];
        int g = vi[6];
        int h = vi[7];

        int[][] ww = expandMessage(bi);
        int[] w = ww[0];
        int[] wp = ww[1];

        for (int j = 0; j < 64; j++) {
            int a12 = rotateLeftByBytes(a, 12);
            int ss1 = rotateLeftByBytes(a12 + e + rotateLeftByBytes(ROUND_CONSTANTS[j], (j % 32)), 7);
            int ss2 = ss1 ^ a12;

            int tt1 = ff(a, b, c, j) + d + ss2 + wp[j];
            int tt2 = gg(e, f, g, j) + h + ss1 + w[j];

            d = c;
            c = rotateLeftByBytes(b, 9);
            b = a;
            a = tt1;
            h = g;
            g = rotateLeftByBytes(f, 19);
            f = e;
            e = permuteP0(tt2);
        }

        return new int[]{
                a ^ vi[0], b ^ vi[1], c ^ vi[2], d ^ vi[3],
                e ^ vi[4], f ^ vi[5], g ^ vi[6], h ^ vi[7]};
    }

    /**
     * Extends the 16 block words to 68 words w, then builds 64 words wp with wp[j] = w[j] ^ w[j +
     * 4]. compressBlock adds wp[j] into tt1 and w[j] into tt2.
     */
    private static int[][] expandMessage(int[] bi) {
        int[] w = new int[68];
        int[] wp = new int[64];

        for (int j = 0; j < bi.length; j++) {
            w[j] = bi[j];
        }

        for (int j = 16; j < 68; j++) {
            w[j] = permuteP1(w[j - 16] ^ w[j - 9] ^ rotateLeftByBytes(w[j - 3], 15)) ^ rotateLeftByBytes(w[j - 13], 7)
                    ^ w[j - 6];
        }

        for (int j = 0; j < 64; j++) {
            wp[j] = w[j] ^ w[j + 4];
        }

        return new int[][]{w, wp};
    }

    /**
     * V must hold 32 bytes and B 64; the result is a new 32-byte array.
     */
    public static byte[] compress(byte[] V, byte[] B) {
        return wordsToBytes(compressBlock(bytesToWords(V), bytesToWords(B)));
    }

    /**
     * B is the unprocessed tail and count the number of 64-byte blocks already compressed, so the
     * length field covers the whole message in bits. k becomes the padding size in bits, which
     * makes tail, pad and 8 length bytes a multiple of 64 bytes. Example: a 56-byte tail gives
     * 449, k = -1, so k = 960 - 449 + 1 = 512, a 64-byte pad and 128 bytes in all; an empty tail
     * gives k = 448 and a single block.
     */
    public static byte[] padMessage(byte[] B, int count) {
        int k = 448 - (B.length * 8 + 1) % 512;
        if (k < 0) {
            k = 960 - (B.length * 8 + 1) % 512;
        }
        k += 1;

        byte[] pad = new byte[k / 8];
        pad[0] = (byte) 0x80;
        long lenBlock = B.length * 8 + count * 512;

        byte[] ret = new byte[B.length + pad.length + 8];
        int pos = 0;
        System.arraycopy(B, 0, ret, pos, B.length);
        pos += B.length;
        System.arraycopy(pad, 0, ret, pos, pad.length);
        pos += pad.length;
        byte[] ml = reverseBytes(longToBytesLE(lenBlock));
        System.arraycopy(ml, 0, ret, pos, ml.length);
        return ret;
    }

    public static String toHexDigest(byte[] data) {
        return HexUtil.bytesToHex(digestBytes(data));
    }

    private static byte[] digestBytes(byte[] data) {
        Sm3Stream sm3 = new Sm3Stream();
        sm3.update(data, 0, data.length);
        byte[] sm3Dig = new byte[32];
        sm3.doFinal(sm3Dig, 0);
        return sm3Dig;
    }

}
