package com.torlelin.utils;

/**
 * On whose behalf a piece of work runs: the thread that asked for it.
 */
public class ExecutionContext {

	private final String threadName;

	private ExecutionContext(String threadName) {
		this.threadName = threadName;
	}

	public static ExecutionContext current() {
		return new ExecutionContext(Thread.currentThread().getName());
	}

	@Override
	public String toString() {
		return threadName;
	}
}
