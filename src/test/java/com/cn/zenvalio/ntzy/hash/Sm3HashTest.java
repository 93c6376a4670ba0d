package com.cn.zenvalio.ntzy.hash;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HexFormat;

public class Sm3HashTest {
    /** SM3's published vectors: "abc" (one block) and "abcd" x 16 (two blocks after padding); the stream writes at the given offset. */
    @Test
    public void digestMatchesPublishedVectors() {
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0",
                Sm3Hash.toHexDigest("abc".getBytes()));
        StringBuilder s = new StringBuilder();
        // 64 bytes fill one block, so padding spills into a second block.
        for (int i = 0; i < 16; i++) s.append("abcd");
        assertEquals("debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732",
                Sm3Hash.toHexDigest(s.toString().getBytes()));
        Sm3Stream sm3 = new Sm3Stream();
        sm3.update("abc".getBytes(), 0, 3);
        // Four spare bytes ahead of the 32-byte digest; they stay zero only if doFinal writes from
        // the offset.
        byte[] out = new byte[36];
        assertEquals(32, sm3.doFinal(out, 4));
        assertEquals("00000000" + "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", HexFormat.of().formatHex(out));
    }
}
