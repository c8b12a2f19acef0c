package com.torlelin.utils;

/**
 * Tells the operating system from the "os.name" system property.
 */
public class OsDetector {

	private static String osName() {
		return System.getProperty("os.name", "").toLowerCase();
	}

	public static boolean isWindows() {
		return osName().startsWith("windows");
	}

	public static boolean isOsx() {
		return osName().startsWith("mac");
	}
}
