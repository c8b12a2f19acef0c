/*
 * Sleeps through ThreadUtils.sleep, so an interrupt cuts it short.
 */
package com.torlelin.utils;

public class SleepUtil {

	public static void sleep(long millis) {
		ThreadUtils.sleep(millis);
	}
}
