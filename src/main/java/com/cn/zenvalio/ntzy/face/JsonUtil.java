/*
 * Turns a request parameter map into the text of one JSON object, using org.json's JSONObject.
 */
package com.cn.zenvalio.ntzy.face;

import org.json.JSONObject;

import java.util.Map;

public class JsonUtil {

    /**
     * 把参数表写成一个 JSON 对象的文本.
     */
    public static String toJson(Map<String, Object> params) {
        return new JSONObject(params).toString();
    }
}
