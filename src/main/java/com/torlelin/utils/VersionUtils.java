package com.torlelin.utils;

public class VersionUtils {

	/**
	 * Compares dotted versions number by number, a missing number counting as 0: 1 when v1 is
	 * newer, -1 when older, 0 when equal. "2.10" is newer than "2.9".
	 */
	public static int compare(String v1, String v2) {
		String[] a = v1.trim().split("\\.");
		String[] b = v2.trim().split("\\.");
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) {
				return x > y ? 1 : -1;
			}
		}
		return 0;
	}
}
