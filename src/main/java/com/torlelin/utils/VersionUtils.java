package com.torlelin.utils;

/**
 * Dotted versions ("11.3.1"), compared part by part as numbers; a missing part counts as 0 and the
 * digits that start a part are its number ("3b" is 3).
 */
public class VersionUtils {

	/** 1 when v1 is later than v2, -1 when earlier, 0 when equal. */
	public static int compare(String v1, String v2) {
		String[] p1 = v1.trim().split("\\.");
		String[] p2 = v2.trim().split("\\.");
		for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
			int c = Integer.compare(part(p1, i), part(p2, i));
			if (c != 0) {
				return c;
			}
		}
		return 0;
	}

	/** True when version is minimum or later; false when version is null. */
	public static boolean isAtLeast(String version, String minimum) {
		return version != null && compare(version, minimum) >= 0;
	}

	private static int part(String[] parts, int i) {
		String digits = i < parts.length ? parts[i].replaceAll("^(\\d*).*", "$1") : "";
		return digits.isEmpty() ? 0 : Integer.parseInt(digits);
	}
}
