/*
 * Turns any object into its text form, giving an empty string for null.
 */
package com.cn.zenvalio.ntzy.hash;

public class ObjectStrings {

    public static String toStringOrEmpty(Object obj) {
        if (null == obj)
            return "";
        return obj.toString();
    }

}
