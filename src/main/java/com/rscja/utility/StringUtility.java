/*
 * Static helpers that hold no state: conversions between hex text, bit text and bytes, and a check
 * for digits only.
 */
package com.rscja.utility;

/**
 * String and byte helpers of the device classes.
 */
public class StringUtility {
	/**
	 * Log-tag prefix. Device classes append their own names to it.
	 */
	public static final String TAG = "DeviceAPI_";

	/**
	 * @return true for a non-empty string of the digits 0-9 only
	 */
	public static boolean isDecimal(String str) {
		if (str == null || str.length() == 0) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Two hex digits a byte: "0A1F" gives 0x0A, 0x1F.
	 */
	public static byte[] hexString2Bytes(String hex) {
		// An odd trailing character is ignored, so "ABC" gives the single byte 0xAB; a character
		// that is not hex makes parseInt throw NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * A string of 0 and 1, most significant bit first: "10000000" gives 0x80.
	 */
	public static byte BitToByte(String bits) {
		// "10000000" parses to 128 and the cast wraps it to -128. With more than eight bits, only
		// the low eight are kept.
		return (byte) Integer.parseInt(bits, 2);
	}

	/**
	 * @return the first n bytes as hex text, two upper-case digits a byte
	 */
	public static String bytes2HexString2(byte[] bytes, int n) {
		StringBuilder sBuilder = new StringBuilder();
		// n must not exceed bytes.length. The & 0xFF mask keeps a negative byte as two digits,
		// "80" and not "FFFFFF80".
		for (int i = 0; i < n; i++) {
			sBuilder.append(String.format("%02X", bytes[i] & 0xFF));
		}
		return sBuilder.toString();
	}
}
