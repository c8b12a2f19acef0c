package com.torlelin.utils;

public class ValueUtils {

	/**
	 * The value, or the default when the value is null.
	 */
	public static <T> T orDefault(T value, T defaultValue) {
		return value != null ? value : defaultValue;
	}
}
