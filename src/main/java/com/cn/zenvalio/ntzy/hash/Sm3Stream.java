/*
 * Hashes input that arrives in pieces. update gathers bytes in a 64-byte buffer and compresses
 * each full block into state through Sm3Hash.compress, counting the blocks. doFinal pads what is
 * left with Sm3Hash.padMessage and writes the 32-byte digest. Nothing is reset afterwards, so each
 * instance takes any number of update calls followed by one doFinal.
 */
package com.cn.zenvalio.ntzy.hash;

public class Sm3Stream {
    private byte[] buffer;

    private int bufferLength;

    private byte[] state;

    private int blockCount;

    public Sm3Stream() {
        buffer = new byte[64];
        state = Sm3Hash.INITIAL_STATE.clone();
        blockCount = 0;
    }

    private void compressBuffer() {
        byte[] block = new byte[64];

        for (int pos = 0; pos < buffer.length; pos += block.length) {
            System.arraycopy(buffer, pos, block, 0, block.length);
            compressBlock(block);
        }

        bufferLength = 0;
    }

    /**
     * out needs 32 bytes from outOff; the return value is the digest length.
     */
    public int doFinal(byte[] out, int outOff) {
        byte[] digest = finalizeDigest();

        System.arraycopy(digest, 0, out, outOff, digest.length);

        return 32;
    }

    /**
     * A chunk that exactly fills the buffer stays uncompressed until the next update or until
     * finalizeDigest pads it, and the loop uses > for the same reason. Example: with 10 bytes
     * buffered, 150 more give 54 to fill and compress the buffer, 64 compressed in the loop, and
     * 32 left buffered.
     */
    public void update(byte[] in, int off, int len) {
        int remaining = buffer.length - bufferLength;

        if (remaining < len) {
            System.arraycopy(in, off, buffer, bufferLength, remaining);

            off += remaining;
            len -= remaining;

            compressBuffer();

            while (len > buffer.length) {
                System.arraycopy(in, off, buffer, 0, buffer.length);
                off += buffer.length;
                len -= buffer.length;
                compressBuffer();
            }
        }

        System.arraycopy(in, off, buffer, bufferLength, len);

        bufferLength += len;
    }

    private void compressBlock(byte[] block) {
        byte[] newState = Sm3Hash.compress(state, block);

        System.arraycopy(newState, 0, state, 0, state.length);

        blockCount += 1;
    }

    private byte[] finalizeDigest() {
        byte[] block = new byte[64];
        byte[] lastBlock = new byte[bufferLength];
        System.arraycopy(buffer, 0, lastBlock, 0, lastBlock.length);

        byte[] padded = Sm3Hash.padMessage(lastBlock, blockCount);

        for (int pos = 0; pos < padded.length; pos += block.length) {
            System.arraycopy(padded, pos, block, 0, block.length);
            compressBlock(block);
        }

        return state;
    }
}
