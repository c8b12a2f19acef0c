package com.torlelin.utils;

public class ValueUtils {

	/** The value, or the default when the value is null. */
	public static <T> T orDefault(T value, T defaultValue) {
		return value != null ? value : defaultValue;
	}

	/** The text as an int; the default when it is null or not a number. */
	public static int toInt(String text, int defaultValue) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}
}
