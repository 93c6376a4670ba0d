package com.cn.zenvalio.ntzy.crypto;

/**
 * 身份证号加密：用十六进制密钥加密，输出十六进制字符串.
 */
public class IdCardEncryptor {

    /** 设置算法的版本为1 */
    private static final int VERSION_ONE = 1;
    /** 设置算法启用 */
    private static final boolean ENABLED = true;
    /** 十六进制密钥 */
    public String key = "";

    public boolean alternate = false;

    /**
     * Returns lowercase hex of the encrypted UTF-8 bytes of idNumber. Any exception, including a
     * null idNumber, is printed and null is returned.
     */
    public String encrypt(String idNumber) {
        try {
            CipherContext context = new CipherContext();

            context.enabled = ENABLED;

            context.version = VERSION_ONE;

            // 密钥转化为字节数组
            byte[] keyBytes = alternate ? HexUtil.hexToBytes(key) : HexUtil.hexToBytes(key);

            SqtCipher sqtCipher = new SqtCipher();

            // 按照context初始化，keyBytes是密钥
            sqtCipher.init(context, keyBytes);

            // 传入context，加密身份证号的UTF-8字节
            byte[] cipherTextBytes = sqtCipher.crypt(context, idNumber.getBytes("UTF-8"));

            // 通过HexUtil.bytesToHex方法将加密后的字节数组转换为16进制字符串，将其进行输出
            return HexUtil.bytesToHex(cipherTextBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception was caught.
        return null;
    }

}
