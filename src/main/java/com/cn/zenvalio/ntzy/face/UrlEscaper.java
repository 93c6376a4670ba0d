package com.cn.zenvalio.ntzy.face;

import java.nio.charset.StandardCharsets;

public class UrlEscaper {

    /**
     * Percent-encodes (UTF-8) every character listed in unsafeChars, plus '%', control characters
     * and non-ASCII characters; other characters are kept. plusForSpace writes a space as '+'
     * instead of %20; lowerCaseHex writes the hex digits in lower case.
     */
    public static String escape(String s, String unsafeChars, boolean plusForSpace, boolean lowerCaseHex) {
        String hex = lowerCaseHex ? "0123456789abcdef" : "0123456789ABCDEF";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' && plusForSpace) {
                sb.append('+');
            } else if (c == '%' || c < 0x20 || c >= 0x7f || unsafeChars.indexOf(c) >= 0) {
                // A high surrogate is encoded together with the character after it, so a
                // supplementary character becomes its four UTF-8 bytes.
                int end = Character.isHighSurrogate(c) && i + 1 < s.length() ? i + 2 : i + 1;
                for (byte b : s.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
                    // Masking with 0xf removes the sign extension of negative bytes. For example,
                    // "中" gives %E4%B8%AD.
                    sb.append('%').append(hex.charAt((b >> 4) & 0xf)).append(hex.charAt(b & 0xf));
                }
                // Skips the low surrogate that was just encoded.
                i = end - 1;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
