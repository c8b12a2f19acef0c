package com.torlelin.utils;

/**
 * A process command as one line, for logs.
 */
public class ProcessFormatter {

	public static String format(ProcessBuilder builder) {
		return String.join(" ", builder.command());
	}
}
