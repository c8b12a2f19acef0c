package com.torlelin.utils;

/**
 * Measures the milliseconds since it was started or last restarted.
 */
public class ElapsedTimer {

	private volatile long startTime = System.currentTimeMillis();

	public void start() {
		startTime = System.currentTimeMillis();
	}

	public void restart() {
		start();
	}

	public long getTime() {
		return System.currentTimeMillis() - startTime;
	}
}
