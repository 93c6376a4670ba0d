/*
 * Converts between hexadecimal strings and byte arrays. hexToBytes accepts either letter case and
 * returns null on null or empty input, while bytesToHex emits lowercase pairs and rejects null.
 */
package com.cn.zenvalio.ntzy.crypto;

/**
 * 16进制字符串（十六进制字符串）和二进制byte array的转换
 *
 */
public class HexUtil {

	/**
	 * 十六进制字符串转换成byte array
	 */
	public static byte[] hexToBytes(String hexString) {
		if (null == hexString || hexString.equals("")) {
			return null;
		}
		hexString = hexString.toUpperCase();
		// Two characters make one byte, so an odd trailing character is dropped, e.g. "ABC" yields
		// one byte.
		int length = hexString.length() / 2;
		char[] hexChars = hexString.toCharArray();
		byte[] b = new byte[length];
		for (int i = 0; i < length; i++) {
			int pos = i * 2;
			int p = charToNibble(hexChars[pos]);
			int c = charToNibble(hexChars[pos + 1]);
			// The high nibble is shifted left four bits, e.g. "3F" gives 3<<4 | 15 = 63.
			b[i] = (byte) (p << 4 | c);
		}
		return b;
	}

	/**
	 * 十六进制字符转换成byte
	 */
	public static byte charToNibble(char c) {
		return (byte) "0123456789ABCDEF".indexOf(c);
	}

	/**
	 * byte array 转换成十六进制字符串
	 */
	public static String bytesToHex(byte[] b) {
		// Returns hex String representation of byte b array
		if (b == null) {
			throw new IllegalArgumentException("Argument b ( byte array ) is null! ");
		}
		String hs = "";
		String stmp = "";
		for (int n = 0; n < b.length; n++) {
			stmp = Integer.toHexString(b[n] & 0xff);
			if (stmp.length() == 1) {
				hs += ("0" + stmp);
			} else {
				hs += stmp;
			}
		}
		return hs.toLowerCase();
	}
}
