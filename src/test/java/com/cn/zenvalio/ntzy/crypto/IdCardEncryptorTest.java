/*
 * Checks SM4 encryption at two levels. First, Sm4Cipher is driven through a CipherContext; its
 * first output block is compared with a fixed hex value, and its whole output must decrypt back
 * under Bouncy Castle's SM4 engine. Second, IdCardEncryptor's hex output for an ID number must be
 * lowercase and decrypt to the same number under its key.
 */
package com.cn.zenvalio.ntzy.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PKCS7Padding;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class IdCardEncryptorTest {
    private static final String VECTOR = "0123456789abcdeffedcba9876543210";
    private static final String KEY = "00112233445566778899AABBCCDDEEFF";

    /** SM4 ECB PKCS#7: the published vector, a served SM4 engine decrypts it back, null gives null. */
    @Test
    public void encryptsIdWithSm4() throws Exception {
        CipherContext context = new CipherContext();
        Sm4Cipher cipher = new Sm4Cipher();
        // The same hex string serves as both the key and the plaintext.
        cipher.init(context, HexUtil.hexToBytes(VECTOR));
        byte[] out = cipher.crypt(context, HexUtil.hexToBytes(VECTOR));
        assertEquals("681edf34d206965e86b3e94f536e4246", HexUtil.bytesToHex(Arrays.copyOf(out, 16)));
        // a whole block is followed by a whole padding block
        assertEquals(VECTOR, HexUtil.bytesToHex(decrypt(VECTOR, out)));

        IdCardEncryptor encryptor = new IdCardEncryptor();
        encryptor.key = KEY;
        String hex = encryptor.encrypt("11010119900307451X");
        assertEquals(hex.toLowerCase(), hex);
        assertEquals("11010119900307451X", new String(decrypt(KEY, HexUtil.hexToBytes(hex)), StandardCharsets.UTF_8));
        assertNull(encryptor.encrypt(null));
    }

    /**
     * getOutputSize only gives an upper bound. n counts the bytes actually written once doFinal
     * strips the padding, so 32 bytes in give 16 bytes back.
     */
    private static byte[] decrypt(String key, byte[] data) throws Exception {
        PaddedBufferedBlockCipher sm4 = new PaddedBufferedBlockCipher(new SM4Engine(), new PKCS7Padding());
        sm4.init(false, new KeyParameter(HexUtil.hexToBytes(key)));
        byte[] out = new byte[sm4.getOutputSize(data.length)];
        int n = sm4.processBytes(data, 0, data.length, out, 0);
        n += sm4.doFinal(out, n);
        return Arrays.copyOf(out, n);
    }
}
