/*
 * Gson fills this reply envelope; success() requires both the flag and code "0".
 */
package com.cn.zenvalio.ntzy.api;

public class Repo<T> {

    public String code;
    public String message;
    public boolean success;
    public T data;

    public boolean success() {
        return success && code.equals("0");
    }
}
