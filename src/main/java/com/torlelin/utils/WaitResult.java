package com.torlelin.utils;

/**
 * The status an {@link OutputHandler#await} ended with and its result (see {@link WaitStatus}).
 */
public class WaitResult {
	private final WaitStatus status;
	public final Object result;

	public WaitResult(WaitStatus status, Object result) {
		this.status = status;
		this.result = result;
	}

	public WaitStatus getStatus() {
		return status;
	}
}
