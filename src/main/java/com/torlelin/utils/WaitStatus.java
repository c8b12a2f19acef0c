package com.torlelin.utils;

/**
 * How an {@link OutputHandler#await} ended.
 */
public enum WaitStatus {
	/** The listener accepted a line; the result is that line. */
	ACCEPTED,
	/** The output ended; the result is the whole output. */
	END_OF_OUTPUT,
	/** The process failed; the result is the Throwable. */
	EXCEPTION,
	/** Time ran out; the result is the output so far. */
	TIMEOUT
}
