package com.cn.zenvalio.ntzy.crypto;

/**
 * Cipher上下文
 *
 */
public class CipherContext {

    /**算法版本，默认1*/
    public int version = 1;

    /**开关，默认启动（true）**/
    public boolean enabled = true;

    /**运算用的32个long值**/
    public long[] state = new long[32];
}
