package com.cn.zenvalio.ntzy.face;

/**
 * 把接口返回的 JSON 文本解析成结果对象.
 */
public interface ResponseParser<T> {
    /**
     * Runs on the network thread. A FaceException thrown here reaches the listener's onError.
     */
    T parse(String json) throws FaceException;
}
