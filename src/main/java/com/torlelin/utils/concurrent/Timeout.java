/*
 * Holds a waiting time as plain milliseconds, made from milliseconds or whole days; days(1) holds
 * 86400000, which toString prints as "86400000 ms".
 */
package com.torlelin.utils.concurrent;

import java.util.concurrent.TimeUnit;

/**
 * A length of time to wait, in milliseconds.
 */
public final class Timeout {
	private final long millis;

	private Timeout(long millis) {
		this.millis = millis;
	}

	public static Timeout of(long millis) {
		return new Timeout(millis);
	}

	public static Timeout days(long days) {
		return new Timeout(TimeUnit.DAYS.toMillis(days));
	}

	public long toMillis() {
		return millis;
	}

	@Override
	public String toString() {
		return millis + " ms";
	}
}
