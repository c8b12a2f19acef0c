package com.torlelin.utils;

import org.apache.commons.lang3.StringUtils;

public class TextUtils {

	/**
	 * The text padded with spaces on the right to the given width; a longer text is kept whole.
	 */
	public static String pad(String text, int width) {
		return StringUtils.rightPad(String.valueOf(text), width);
	}
}
