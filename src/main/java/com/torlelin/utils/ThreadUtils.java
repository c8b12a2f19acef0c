package com.torlelin.utils;

public class ThreadUtils {

	/**
	 * Sleeps the given milliseconds; an interrupt ends the sleep and stays set on the thread.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
