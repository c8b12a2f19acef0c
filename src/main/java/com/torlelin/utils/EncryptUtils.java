package com.torlelin.utils;

import java.nio.charset.StandardCharsets;

public class EncryptUtils {

	/**
	 * The UTF-8 bytes of the text as lower-case hex, two digits a byte, so any text travels as
	 * plain ASCII. Null gives null.
	 */
	public static String toHex3(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
