/*
 * Encrypts an ID number's UTF-8 bytes with Sm4Cipher in encrypt mode with padding, using the hex
 * key field decoded by HexUtil, and returns the ciphertext as lowercase hex.
 */
package com.cn.zenvalio.ntzy.crypto;

/**
 * 身份证号加密：用十六进制密钥加密，输出十六进制字符串.
 */
public class IdCardEncryptor {

    /** 加密模式 */
    private static final int ENCRYPT = 1;
    /** 使用PKCS#7填充 */
    private static final boolean PADDING = true;
    /** 十六进制密钥 */
    public String key = "";

    public String encrypt(String idNumber) {
        try {
            CipherContext context = new CipherContext();

            context.padding = PADDING;

            context.mode = ENCRYPT;

            // 密钥转化为字节数组
            byte[] keyBytes = HexUtil.hexToBytes(key);

            Sm4Cipher cipher = new Sm4Cipher();

            // 按照context初始化，keyBytes是密钥
            cipher.init(context, keyBytes);

            // 传入context，加密身份证号的UTF-8字节
            byte[] cipherTextBytes = cipher.crypt(context, idNumber.getBytes("UTF-8"));

            // 通过HexUtil.bytesToHex方法将加密后的字节数组转换为16进制字符串，将其进行输出
            return HexUtil.bytesToHex(cipherTextBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any exception is printed and yields null, so callers must handle a null result.
        return null;
    }

}
