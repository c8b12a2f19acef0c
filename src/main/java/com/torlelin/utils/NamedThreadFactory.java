package com.torlelin.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes daemon threads named by a prefix and a running number: "prefix-1", "prefix-2"...
 */
public class NamedThreadFactory implements ThreadFactory {

	private final String prefix;
	private final AtomicInteger count = new AtomicInteger();

	public NamedThreadFactory(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable r) {
		Thread thread = new Thread(r, prefix + count.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}
}
