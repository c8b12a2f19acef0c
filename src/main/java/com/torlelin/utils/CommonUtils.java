/*
 * Small helpers: closing a resource while logging instead of throwing its IOException, and
 * choosing a fallback value.
 */
package com.torlelin.utils;

import java.io.Closeable;
import java.io.IOException;
import java.util.function.Supplier;

public class CommonUtils {

	/**
	 * Closes a non-null closeable; a failure is only logged.
	 */
	public static void closeQuietly(Closeable closeable, LazyLogger log) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				log.errorLazy(() -> "Could not close " + closeable, e);
			}
		}
	}

	public static <T> T orElseGet(T value, Supplier<T> other) {
		// The supplier runs only when the value is null.
		return value != null ? value : other.get();
	}
}
