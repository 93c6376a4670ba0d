package com.cn.zenvalio.ntzy.crypto;

/**
 * Cipher上下文
 *
 */
public class CipherContext {

    /**模式，1为加密（默认）*/
    public int mode = 1;

    /**是否PKCS#7填充，默认填充（true）**/
    public boolean padding = true;

    /**32个轮密钥**/
    public long[] roundKeys = new long[32];
}
